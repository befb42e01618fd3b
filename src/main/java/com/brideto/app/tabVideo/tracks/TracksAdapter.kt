/*
 * The caller fills the list with setList, sets the tap callback and, with setDialog, the
 * TracksFrag to close, then hands the adapter to that fragment. A tap runs the callback and then
 * dismisses that dialog. No method of this class reads media.
 */
package com.brideto.app.tabVideo.tracks

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

/**
 * One row per LibVLC track, used for audio, video and subtitle tracks alike. A tap reports the
 * track and its id, which LibVLC's track setters take, then closes the dialog.
 */
class TracksAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var media: IMedia? = null
    private var list: Array<MediaPlayer.TrackDescription>? = null
    private var clickListener: ((MediaPlayer.TrackDescription, Int) -> Unit)? = null
    private var dialog: TracksFrag? = null

    fun setList(list: Array<MediaPlayer.TrackDescription>?) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setClickListener(l: (MediaPlayer.TrackDescription, Int) -> Unit) {
        clickListener = l
    }

    fun setDialog(d: TracksFrag) {
        dialog = d
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.screens_item_file, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // getItemCount gives 0 while list is null, so rows are bound only after setList passed an
        // array.
        val track = list!![position]
        (holder.itemView as TextView).text = track.name
        holder.itemView.setOnClickListener {
            // The callback runs before dismiss, while the dialog is still shown.
            clickListener?.invoke(track, track.id)
            dialog?.dismiss()
        }
    }

    override fun getItemCount(): Int = list?.size ?: 0
}
