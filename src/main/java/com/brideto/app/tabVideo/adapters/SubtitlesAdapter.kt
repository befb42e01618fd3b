/*
 * setList swaps in the whole result list and redraws every row. Each row's tap passes its item to
 * the listener from setClickListener, read at tap time, so a listener set later still receives
 * taps on rows already bound.
 */
package com.brideto.app.tabVideo.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.masterwok.opensubtitlesandroid.models.OpenSubtitleItem
import com.brideto.app.R

/**
 * One row per online subtitle search result, showing its file name.
 */
class SubtitlesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface ClickListener {
        fun onClicked(openSubtitleItem: OpenSubtitleItem?)
    }

    /**
     * Items may be null; such a row shows no text and still reports null when tapped.
     */
    private var list: List<OpenSubtitleItem?> = emptyList()
    private var clickListener: ClickListener? = null

    fun setList(list: List<OpenSubtitleItem?>) {
        this.list = list
        notifyDataSetChanged()
    }

    fun setClickListener(l: ClickListener) {
        clickListener = l
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.screens_item_file, parent, false)
        ) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        (holder.itemView as TextView).text = item?.subFileName
        // A tap before any listener is set does nothing.
        holder.itemView.setOnClickListener { clickListener?.onClicked(item) }
    }

    override fun getItemCount(): Int = list.size
}
