/*
 * Shows name/value rows in a RecyclerView, where each non-null entry fills the title and subtitle
 * and each null entry becomes a separator line. setList swaps the whole list and redraws.
 * onBindViewHolder sets every view's visibility on each bind because recycled holders may carry
 * the other row state.
 */
package com.brideto.app.core

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.core.models.ModelProperties

class PropertiesAdapter : RecyclerView.Adapter<VHProperties>() {
    private var list: ArrayList<ModelProperties?>? = null

    /**
     * Holds the caller's list by reference; later changes to it appear only after another notify.
     */
    fun setList(list: ArrayList<ModelProperties?>?) {
        VionUtils.log("list recieved properties ${list?.size}")
        this.list = list
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return try {
            // A null list throws inside the try and is reported as zero items.
            list?.size!!
        } catch (e: Exception) {
            0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VHProperties {
        return VHProperties.getInstance(parent)
    }

    override fun onBindViewHolder(holder: VHProperties, position: Int) {
        list?.get(position)?.let {
            holder.tvTitle.text = it.title
            holder.tvSubtitle.text = it.subtitle
            holder.tvTitle.visibility = View.VISIBLE
            holder.tvSubtitle.visibility = View.VISIBLE
            holder.vSeparator.visibility = View.GONE
        } ?: kotlin.run {
            holder.tvTitle.visibility = View.GONE
            holder.tvSubtitle.visibility = View.GONE
            holder.vSeparator.visibility = View.VISIBLE
        }

    }


}
