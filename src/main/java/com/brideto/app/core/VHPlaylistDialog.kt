/*
 * Holds the row views of a playlist list item, found once per holder, and inflates that row for a
 * RecyclerView parent.
 */
package com.brideto.app.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R

class VHPlaylistDialog(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var rootView: View = itemView.findViewById(R.id.root_view)
    var tvName: TextView = itemView.findViewById(R.id.tv_name)
    var checkBox: CheckBox = itemView.findViewById(R.id.checkbox)

    companion object {
        @JvmStatic
        fun getInstance(parent: ViewGroup): VHPlaylistDialog {
            // Inflated against the parent for its layout params but not attached, since
            // RecyclerView attaches rows itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_playlist, parent, false)
            return VHPlaylistDialog(view)
        }
    }
}
