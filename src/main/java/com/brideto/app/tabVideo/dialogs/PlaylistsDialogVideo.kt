/*
 * Shows a dialog listing every playlist, with a check for each, so that one video can be added to
 * or removed from playlists. Playlists come from the database as LiveData and go to the adapter.
 * The adapter asks this class, as its ShouldCheckListener, whether each row is checked, and
 * reports toggles back. Checks are answered from a snapshot of playlist-item rows taken once per
 * view creation. Toggles write straight to the database on the IO dispatcher and do not update
 * that snapshot.
 */
package com.brideto.app.tabVideo.dialogs

import android.os.Bundle
import android.text.SpannableString
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem
import com.brideto.app.interfaces.ShouldCheckListener
import com.brideto.app.tabVideo.adapters.PlaylistDialogVideoAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlaylistsDialogVideo : DialogFragment,ShouldCheckListener {
    /**
     * Stores the video id and file that every check lookup and every toggle refers to.
     */
    constructor(videoId: Int, modelGenericFile: ModelGenericFile){
        this.videoId = videoId
        this.modelGenericFile = modelGenericFile
    }

    // Used by the fragment manager to recreate the dialog, which then has no file and closes.
    constructor()

        var videoId: Int = 0
        lateinit var modelGenericFile: ModelGenericFile




    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without a file nothing can be shown, so the dialog closes before any view lookups.
        if (!::modelGenericFile.isInitialized) return dismiss()
        // "Playlists" takes characters 0–8, so the span ending at 9 stops just before the newline
        // and the file name.
        val title="Playlists\n${modelGenericFile.name}"
        val spannableTitle = SpannableString(title)
        // Enlarge the "Playlists" heading above the file name
        spannableTitle.setSpan(RelativeSizeSpan(2f), 0, 9, 0)
        view.findViewById<TextView>(R.id.tv_title).setText(spannableTitle)
        recyclerView = view.findViewById(R.id.recycler_view_properties)
        recyclerView?.adapter = videoAdapter
        // The database is read on the IO dispatcher, but LiveData.observe must be called on the
        // main thread, hence the switch before observing. Context and owner are read now, as the
        // dialog may be closed before the queries return.
        val context = requireContext()
        val owner = viewLifecycleOwner
        CoroutineScope(Dispatchers.IO).launch {
            val playlistLiveData = VionDatabase.getInstance(context).DAO.playlists
            // The items are loaded before the switch to Main, so playlistsItems is already set
            // when the adapter first gets a list and starts calling shouldCheck.
            playlistsItems = VionDatabase.getInstance(context).DAO.getPlaylistItem()
            withContext(Dispatchers.Main) {
                playlistLiveData.observe(owner) {
                    // Each emission replaces the adapter's whole list.
                    videoAdapter?.setList(it as ArrayList<ModelPlaylist>)
                }
            }
        }
        view.findViewById<View>(R.id.btn_create_playlist)?.setOnClickListener {
            // The context captured above is used here, since the dialog is already dismissed when
            // the create dialog opens.
            dismiss()
            VionUtils.showCreateVideoPlaylistDialog(context)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.dialog_playlists, container, false)


        return view
    }

    var recyclerView: RecyclerView?=null
    /**
     * Created with the dialog itself as listener, so row binding and toggles call back into this
     * class.
     */
    var videoAdapter: PlaylistDialogVideoAdapter? = PlaylistDialogVideoAdapter(this)
    /**
     * Stays as loaded in onViewCreated; inserts and deletes from checkChanged are not reflected in
     * it.
     */
    var playlistsItems: List<ModelPlaylistItem>?=null

    override fun shouldCheck(playlistId: Int): Boolean {
        return shouldCheck(playlistId, videoId, playlistsItems!!)
    }

    override fun checkChanged(checked: Boolean, playlistId: Int) {
        val context = requireContext()
        if (checked){
            // Links this video to the chosen playlist, keeping the file's type.
            val item = ModelPlaylistItem(0,videoId,playlistId,modelGenericFile.type)
            CoroutineScope(Dispatchers.IO).launch {
                VionDatabase.getInstance(context).DAO.insertVideoToPlaylist(item)
            }
        }else{
            CoroutineScope(Dispatchers.IO).launch {
                VionDatabase.getInstance(context).DAO.
                deleteGenericFileFromPlaylist(playlistId,videoId)
            }
        }

    }

    // True if the given video is already in the given playlist
    private fun shouldCheck(playlistId: Int, videoId: Int, itemsList: List<ModelPlaylistItem>): Boolean {

        // Linear scan that skips rows with a null playlist or file id; for example, a row with
        // playlist 3 and file 7 matches only playlistId 3 with videoId 7.
        for (item in itemsList){
            val id = item.playlistId
            if (id == null)continue
            else if (id != playlistId){
                continue
            }else{
                val fileId = item.genericFileId
                if (fileId == null)continue
                else if (fileId != videoId)continue
                return true
            }
        }
        return false
    }

}
