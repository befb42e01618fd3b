/*
 * Holds the views of one folder row and forwards its clicks to a ClickListener. getInstance
 * inflates the row, and setOnClickListener has to be called before any tap reaches the listener.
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

class VHVideoFolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var rootView: View
    var ivLogo: ImageView
    var tvName: TextView
    var tvIcon: TextView
    /**
     * Typed as a plain View since only a click handler is attached to it.
     */
    var btnMore: View

    init {
        rootView = itemView.findViewById(R.id.root_view)
        ivLogo = itemView.findViewById(R.id.iv_logo)
        tvName = itemView.findViewById(com.dalvolix.mzplayer.R.id.tv_name)
        tvIcon = itemView.findViewById(R.id.tv_icon)
        btnMore = itemView.findViewById(R.id.btn_more)
    }

    /**
     * Returns this typed as VHVideoFolder so creation can chain. Each handler reads
     * adapterPosition when it fires, not when it is bound.
     */
    fun setOnClickListener(listener: ClickListener): VHVideoFolder {
        rootView.setOnClickListener { view ->
            listener.onClick(
                adapterPosition,
                view
            )
        }
        rootView.setOnLongClickListener { view ->
            listener.onLongClick(adapterPosition, view)
            // true marks the long press as handled, so no click fires after it.
            true
        }
        btnMore.setOnClickListener { view ->
            listener.onMoreClick(
                adapterPosition,
                view
            )
        }
        return this
    }

    companion object {
        /**
         * Inflates the music folder row layout without attaching it, since the RecyclerView adds
         * the view itself.
         */
        @JvmStatic
        fun getInstance(parent: ViewGroup): VHVideoFolder =
            VHVideoFolder(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_music_folder,
                    parent,
                    false
                )
            )
    }
}
