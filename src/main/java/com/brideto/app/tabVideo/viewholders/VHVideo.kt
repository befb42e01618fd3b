/*
 * Holds the views of one video row or grid cell and routes its taps to a ClickListener.
 * getInstance inflates the list or grid layout, and the init block caches each child view.
 * setOnClickListener wires the row click, the long click and the more button, passing the holder's
 * position at tap time.
 */
package com.brideto.app.tabVideo.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.interfaces.ClickListener
import com.nasibhaider.roundimageview.RoundCornersImageView

class VHVideo(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var rootView: View
    /**
     * Nullable because it comes from the rounded image view's inner imageView rather than from a
     * layout lookup.
     */
    var ivLogo: ImageView?
    var ivRound: RoundCornersImageView
    var tvName: TextView
    var tvWidthSize: TextView
    var tvDate: TextView
    var tvDuration: TextView
    var tvFolder: TextView
    var btnMore: ImageView
    var vSelected: View
    var tvNewLabel: TextView

    init {
        rootView = itemView.findViewById(R.id.root_view)
        ivRound = itemView.findViewById(R.id.iv_logo)
        ivLogo = ivRound.imageView
        tvName = itemView.findViewById(com.dalvolix.mzplayer.R.id.tv_name)
        tvWidthSize = itemView.findViewById(R.id.tv_width_n_size)
        tvDate = itemView.findViewById(R.id.tv_date)
        tvDuration = itemView.findViewById(R.id.tv_duration)
        tvFolder = itemView.findViewById(R.id.tv_folder)
        btnMore = itemView.findViewById(R.id.btn_more)
        vSelected = itemView.findViewById(R.id.v_selected)
        tvNewLabel = itemView.findViewById(R.id.tv_new_label)
    }

    /**
     * Returns the generic ViewHolder type so the call can be chained where a ViewHolder is
     * expected. adapterPosition is read when the tap happens, so rows that have moved report their
     * current position.
     */
    fun setOnClickListener(listener: ClickListener): RecyclerView.ViewHolder {
        rootView.setOnLongClickListener { view ->
            listener.onLongClick(adapterPosition, view)
            // Returning true consumes the long press, so no plain click follows it.
            true
        }
        rootView.setOnClickListener { view -> listener.onClick(adapterPosition, view) }
        btnMore.setOnClickListener { view -> listener.onMoreClick(adapterPosition, view) }
        return this
    }

    companion object {
        /**
         * isList true picks item_video_list and false picks item_video_grid. attachToRoot is false
         * because the RecyclerView attaches the view itself.
         */
        @JvmStatic
        fun getInstance(parent: ViewGroup, isList: Boolean): VHVideo =
            VHVideo(
                LayoutInflater.from(parent.context).inflate(
                    if (isList) R.layout.item_video_list else R.layout.item_video_grid,
                    parent,
                    false
                )
            )
    }
}
