/*
 * Links a video list adapter to a selection toolbar view. It registers itself as the adapter's
 * selection listener, keeps its own list of selected files with one entry per id, and shows that
 * list's size in a count label. Toolbar buttons either pass through to the adapter (cancel, select
 * above/all/below) or act on the list (delete, share, add to playlist). startSelectMode and
 * endSelectMode show and hide the toolbar, and endSelectMode also empties the list, so work that
 * outlives a click runs on a copy.
 */
package com.brideto.app.multiSelect

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.interfaces.BaseSelectConnectorVideo
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.DeleteTaskListener
import com.brideto.app.interfaces.MyListener
import com.brideto.app.tabVideo.adapters.VideosAdapter
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * activity is cast to Activity for delete and share and to AppCompatActivity for the playlist
 * dialog; with a null selectView no button is wired and no count is shown.
 */
class SelectConnector(var activity: Context, var videosAdapter: VideosAdapter?, var selectView: View?): BaseSelectConnectorVideo, MultiSelectPlaylistListener  {

    /**
     * Selected files in the order added, with no two entries sharing an id.
     */
    val list = arrayListOf<ModelGenericFile>()
    var tvCount: TextView?= null

    init {
        videosAdapter?.selectListener = this
        val btn_cancel : View? = selectView?.findViewById(R.id.btn_cancel)
        btn_cancel?.setOnClickListener {
            videosAdapter?.deSelectAll()
        }

        val btn_options: View? = selectView?.findViewById(R.id.btn_options)
        btn_options?.setOnClickListener {
            val popupMenu = PopupMenu(activity, it)
            popupMenu.inflate(R.menu.select_popup)
            popupMenu.show()
            popupMenu.setOnMenuItemClickListener { mi ->
                when(mi.itemId){
                    R.id.item_select_above -> {videosAdapter?.selectAbove()}
                    R.id.item_select_all -> {videosAdapter?.selectAll()}
                    R.id.item_select_below -> {videosAdapter?.selectBelow()}
                }
                // Returning true marks the click as handled, even for an item id not matched
                // above.
                true
            }
        }

        selectView?.findViewById<View>(R.id.btn_delete)?.setOnClickListener {
            // Copy of the selection, since endSelectMode clears the list
            val tempList = arrayListOf<ModelGenericFile>()
            tempList.addAll(list)
            VionUtils.deleteVideos(activity as Activity, tempList, object : DeleteTaskListener{
                override fun onDeletionSuccess(context: Context, message: String?) {
                    VionUtils.showToast(activity,"success")
                }

                override fun onDeletionProcess(
                    context: Context,
                    deletedFileCount: Int,
                    totalFileCount: Int
                ) {
                    VionUtils.showToast(activity,"Deleted $deletedFileCount")
                }

                override fun onDeletionFailed(context: Context, err: String?) {
                    VionUtils.showToast(activity,"Operation failed")
                }

            })

            // Both run as soon as deleteVideos returns, not from its callbacks.
            videosAdapter?.deSelectAll()
            endSelectMode()
        }

        val btn_add_to_playlist: View? = selectView?.findViewById(R.id.btn_add_to_playlist)
        btn_add_to_playlist?.setOnClickListener {
            try {
                // The dialog gets this object as its MultiSelectPlaylistListener, which is the
                // interface addToPlaylist belongs to.
                MultiSelectPlaylistsDialogVideo(this)
                    .show((activity as AppCompatActivity).supportFragmentManager, "")
            } catch (e: Throwable) {
                // Any failure, such as activity not being an AppCompatActivity, is only printed,
                // and no dialog appears.
                e.printStackTrace()
            }
        }

        selectView?.findViewById<View>(R.id.btn_share)?.setOnClickListener {

            // Unlike delete, this passes the live list rather than a copy.
            VionUtils.shareFiles(activity as Activity, list)
        }

        // Stays null if selectView or the view id is missing, which turns updateCount into a
        // no-op.
        tvCount = selectView?.findViewById(R.id.tv_count)
    }

    override fun addToPlaylist(playlistId: Int) {
        VionUtils.showToast(activity,playlistId.toString())
        // The selection is copied here, as the main thread may clear the list meanwhile.
        val items = ArrayList(list)
        // The insert runs on the IO dispatcher, and each callback switches to Main to show its
        // toast; every launch uses a new standalone scope.
        CoroutineScope(Dispatchers.IO).launch {
            VionDatabase.getInstance(activity).DAO.insertVideosToPlaylist(playlistId, items, object : MyListener{
                override fun onSuccess() {
                    CoroutineScope(Dispatchers.Main).launch {
                        VionUtils.showToast(activity,"Operation successful")
                    }
                }

                override fun onFailure() {
                    CoroutineScope(Dispatchers.Main).launch {
                        VionUtils.showToast(activity,"Operation failed")
                    }
                }
            })
        }
    }

    override fun addItem(modelGenericFile: ModelGenericFile) {
        // The scan checks every entry without stopping early. Example: with ids [3, 5], adding 5
        // leaves the size at 2, but the count is still refreshed.
        var found = false
        for (item in list){
            if (item.id == modelGenericFile.id) {
                found = true
            }
        }
        if (!found) list.add(modelGenericFile)
        updateCount()
    }

    fun updateCount() {
        tvCount?.text = list.size.toString()
    }

    override fun removeItem(modelGenericFile: ModelGenericFile) {
        // index ends at the last matching position; since addItem keeps ids unique, there is at
        // most one. Removing an id that is absent changes nothing.
        var index = -1
        list.forEachIndexed { position, item ->
            if (item.id == modelGenericFile.id){
                index = position
            }
        }
        if (index != -1){
            list.removeAt(index)
        }
        updateCount()
    }

    override fun removeAll() {
        list.clear()
        updateCount()
    }

    override fun startSelectMode() {
        selectView?.visibility =  View.VISIBLE
    }

    override fun endSelectMode() {
        // The selection and its count are cleared before the toolbar is hidden.
        removeAll()
        selectView?.visibility =  View.GONE
    }
}
