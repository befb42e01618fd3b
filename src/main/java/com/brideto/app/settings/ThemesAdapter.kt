/*
 * RecyclerView adapter that shows the theme list and keeps the tapped item as the only selected
 * one. Binding paints each row's name, name color, background and selection marker. A tap clears
 * every flag, marks that item, reports its theme id to the listener and redraws all rows.
 */
package com.brideto.app.settings

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class ThemesAdapter(
    val list: ArrayList<ModelTheme>,
    val themeSelectedListener: ThemeSelectedListener
) :
    RecyclerView.Adapter<VHTheme>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHTheme {
        return VHTheme.newInstance(parent)
    }

    override fun onBindViewHolder(holder: VHTheme, position: Int) {
        val item = list[position]
        // name
        holder.tvName.text = list[position].themeName
        holder.tvName.setTextColor(item.overlayColor)
        // background
        holder.ivTheme.setBackgroundResource(list[position].themeBackground)
        // selected
        if (item.isSelected) {
            holder.vSelected.visibility = View.VISIBLE
        } else {
            holder.vSelected.visibility = View.GONE
        }
        // The click handler is set on each bind and captures the item for this position.
        holder.itemView.setOnClickListener {
            deSelectAll()
            item.isSelected = true
            themeSelectedListener.onThemeSelected(item.themeInt)
            // A full refresh is needed because the row that was selected before must lose its
            // marker too.
            notifyDataSetChanged()
        }
    }

    fun deSelectAll() {
        list.forEach {
            it.isSelected = false
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
