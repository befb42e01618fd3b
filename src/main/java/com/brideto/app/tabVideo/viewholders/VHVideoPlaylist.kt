/*
 * getInstance inflates the row layout against the parent without attaching it, as RecyclerView
 * needs. The constructor looks up each view once, so binding code reuses the same references for
 * every row it binds.
 */
package com.brideto.app.tabVideo.viewholders

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R

/**
 * View holder for one playlist row: its name, its item count and a more button.
 */
class VHVideoPlaylist(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var rootView: View = itemView.findViewById(R.id.root_view)
    var tvName: TextView = itemView.findViewById(R.id.tv_name)
    var tvCount: TextView = itemView.findViewById(R.id.tv_count)
    var btnMore: View = itemView.findViewById(R.id.btn_more)

    companion object {
        // Lets Java callers write VHVideoPlaylist.getInstance(parent) without naming Companion.
        @JvmStatic
        fun getInstance(parent: ViewGroup): VHVideoPlaylist =
            VHVideoPlaylist(
                LayoutInflater.from(parent.context).inflate(
                    R.layout.item_video_playlist,
                    parent,
                    false
                )
            )
    }
}
