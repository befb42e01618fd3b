/*
 * Lists video playlists in a RecyclerView and wires each row to open or delete its playlist. Each
 * bind sets the row's name at once, then asks the database on an IO coroutine for the item count
 * of that playlist and genericType. The count comes back through a listener and is written to the
 * row on the main thread. Tapping the row starts VideoPlaylistActivity with the playlist id, type
 * and name as extras. changeList swaps in a new list and redraws every row.
 */
package com.brideto.app.tabPlaylists

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.interfaces.CountSuccessListener
import com.brideto.app.tabVideo.VideoPlaylistActivity
import com.brideto.app.tabVideo.viewholders.VHVideoPlaylist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoPlaylistsAdapter(
    var context: Context,
    var genericType: String
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Read by getItemCount and onBindViewHolder, and replaced as a whole by changeList.
     */
    var list = ArrayList<ModelPlaylist>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return VHVideoPlaylist.getInstance(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = list[position]
        if (holder is VHVideoPlaylist) {

            holder.tvName.text = model.name

            // Count the playlist's items in the background, then show the result on the main thread
            CoroutineScope(Dispatchers.IO).launch {
                VionDatabase.getInstance(context).DAO.getCountInPlaylist(
                    model.id,
                    genericType,
                    object : CountSuccessListener {
                        override fun onSuccess(count: Int) {
                            CoroutineScope(Dispatchers.Main).launch {
                                // With count 3 and genericType "video", this shows "3 videos".
                                // A row recycled for another playlist meanwhile is left alone.
                                if (holder.adapterPosition == position) holder.tvCount.text = "$count ${genericType}s"
                            }
                        }

                    })

            }
            // Listeners are set again on every bind, so a recycled row acts on the playlist it now
            // shows, captured in model.
            holder.rootView.setOnClickListener {
                val intent = Intent(context, VideoPlaylistActivity::class.java)
                intent.putExtra(CONTRACT.PLAYLIST_ID_KEY, model.id)
                intent.putExtra(CONTRACT.GENERIC_FILE_TYPE, genericType)
                intent.putExtra(CONTRACT.EXTRA_PLAYLIST_NAME, model.name)
                context.startActivity(intent)
            }

            holder.btnMore.setOnClickListener {
                // The adapter's context must be an Activity, or this cast throws when the button
                // is tapped.
                VionUtils.deleteVideoPlaylist(context as Activity, model)
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    fun changeList(list: ArrayList<ModelPlaylist>) {
        // Keeps the caller's list object rather than a copy, so later changes to it show only
        // after the next notify.
        this.list = list
        // Rebinding every row starts a fresh count query for each visible row.
        this.notifyDataSetChanged()
    }

}
