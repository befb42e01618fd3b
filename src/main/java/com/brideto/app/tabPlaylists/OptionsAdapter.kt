/*
 * Recycler adapter for the fixed list of built-in playlist options. Each row is bound through
 * VHOption, and a click is routed to the OptionChosenCallback method that matches the row's
 * position.
 */
package com.brideto.app.tabPlaylists

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.core.models.PlayListOption
import com.brideto.app.interfaces.OptionChosenCallback

class OptionsAdapter(
    var context: Context,
    var callback: OptionChosenCallback?
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced as a whole by changeList, never edited in place.
     */
    var list: ArrayList<PlayListOption> = ArrayList()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        return VHOption.getInstance(parent)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val model= list.get(position)
        if(holder is VHOption){

            holder.bind(model)
            holder.rootView.setOnClickListener {
                // Positions must match the order in which the caller added the options: 0 all, 1
                // favourites, 2 recently added, 3 most played, 4 never played. Any other position
                // does nothing.
                when(position){
                    0-> callback?.onAllClick()
                    1-> callback?.onFavouriteClick()
                    2-> callback?.onRecentlyAddedClick()
                    3-> callback?.onMostPlayedClick()
                    4-> callback?.onNeverPlayedClick()
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun changeList(list: ArrayList<PlayListOption>) {
        this.list=list
        // A full refresh is used because the whole list reference is swapped, not individual rows.
        this.notifyDataSetChanged()
    }

}
