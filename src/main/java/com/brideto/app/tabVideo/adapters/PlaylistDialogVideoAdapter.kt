/*
 * Adapter that lists playlists in a dialog and works in one of two modes, chosen per bind by
 * whether a checker is set. With a checker, each row shows a checkbox whose state the checker
 * supplies and whose changes it receives. Without one, the checkbox is hidden, and tapping a row
 * passes that playlist's id to the listener and closes the dialog. Rows come from the list given
 * to setList, which replaces the current one and redraws every row.
 */
package com.brideto.app.tabVideo.adapters

import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.core.VHPlaylistDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.interfaces.ShouldCheckListener
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistListener

class PlaylistDialogVideoAdapter(
    var checker: ShouldCheckListener? = null,
    var dialog: DialogFragment? = null,
    var listener: MultiSelectPlaylistListener? = null
) :
    RecyclerView.Adapter<VHPlaylistDialog>() {
    private var list: ArrayList<ModelPlaylist>? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHPlaylistDialog {
        return VHPlaylistDialog.getInstance(parent)
    }

    override fun onBindViewHolder(holder: VHPlaylistDialog, position: Int) {
        val item = list?.get(position)
        holder.tvName.text = item?.name
        if (checker != null) {
            // The old listener is removed first, so setting isChecked on a reused holder does not
            // report a change for the playlist it showed before.
            holder.checkBox.setOnCheckedChangeListener(null)
            holder.checkBox.isChecked = checker?.shouldCheck(item!!.id)!!
            holder.checkBox.setOnCheckedChangeListener { _, isChecked ->
                checker?.checkChanged(isChecked, item!!.id)
            }
        } else {
            holder.checkBox.visibility = View.GONE
            holder.rootView.setOnClickListener {
                listener?.addToPlaylist(item!!.id)
                dialog?.dismiss()
            }
        }
    }

    override fun getItemCount(): Int {
        // A list that was never set counts as zero rows, because the failing !! is caught and
        // turned into 0.
        return try {
            list!!.size
        } catch (ignore: Exception) {
            0
        }
    }

    fun setList(list: ArrayList<ModelPlaylist>?) {
        VionUtils.log("dialog list received is null? ${list == null}")
        this.list = list
        notifyDataSetChanged()
    }
}
