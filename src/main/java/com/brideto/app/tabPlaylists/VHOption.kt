/*
 * Holds the icon and name views of one playlist option row and fills them from a PlayListOption.
 * getInstance inflates the row, and bind is called for each option shown.
 */
package com.brideto.app.tabPlaylists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.models.PlayListOption

class VHOption(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Nullable, so bind leaves the icon unset when the inflated layout has no iv_logo view.
     */
    var ivLogo: ImageView? = null
    var tvName: TextView
    var rootView: View

    init {

        ivLogo = itemView.findViewById(R.id.iv_logo)
        tvName = itemView.findViewById(com.dalvolix.mzplayer.R.id.tv_name)
        rootView = itemView.findViewById(R.id.root_view)
    }

    companion object {
        @JvmStatic
        fun getInstance(parent: ViewGroup): VHOption {
            // Passing parent with attachToRoot false gives the row the parent's layout params
            // while leaving the RecyclerView to attach it.
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_option, parent, false)
            return VHOption(itemView)
        }
    }

    fun bind(option: PlayListOption) {

        // option.icon is used as a drawable resource id.
        ivLogo?.setImageResource(option.icon)
        tvName.text = option.name

    }
}
