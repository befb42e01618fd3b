/*
 * Inflates one properties row for a RecyclerView and keeps its three views, each looked up once
 * per holder.
 */
package com.brideto.app.core

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R

/**
 * View holder for one properties row: a title, its value, and a separator line.
 */
class VHProperties(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var tvTitle: TextView = itemView.findViewById(R.id.tv_title)
    var tvSubtitle: TextView = itemView.findViewById(R.id.tv_subtitle)
    var vSeparator: View = itemView.findViewById(R.id.v_separator)

    companion object {
        // Lets Java callers write VHProperties.getInstance(parent).
        @JvmStatic
        fun getInstance(parent: ViewGroup): VHProperties {
            // attachToRoot is false because RecyclerView adds the view itself; the parent still
            // supplies its layout params.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_properties, parent, false)
            return VHProperties(view)
        }
    }
}
