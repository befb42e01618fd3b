/*
 * View holder for one theme row that looks up the preview image, selection marker and name label
 * once, when it is created. The constructor is private, so instances come only from newInstance.
 * That method inflates the row layout with attachToRoot false, because RecyclerView attaches the
 * view itself.
 */
package com.brideto.app.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R

class VHTheme private constructor(
    itemView: View
) : RecyclerView.ViewHolder(itemView) {
    val ivTheme: ImageView = itemView.findViewById(R.id.iv_theme)
    val vSelected: View = itemView.findViewById(R.id.v_selected)
    val tvName: TextView = itemView.findViewById(R.id.tv_name)

    companion object {
        fun newInstance(parent: ViewGroup): VHTheme = parent.run {
            val view =
                LayoutInflater.from(context).inflate(R.layout.item_theme, this, false)
            return VHTheme(
                view
            )
        }

    }
}
