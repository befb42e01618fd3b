/*
 * Dialog that lists playlists. Tapping one passes its id to the listener given at construction. A
 * button closes the dialog and opens playlist creation. The adapter is built in a field
 * initializer, so it takes the listener passed to the constructor, and this dialog is what it
 * dismisses. After the view is created, the playlists LiveData and the playlist items are fetched
 * on an IO coroutine. The LiveData is then observed on Main, and each emission goes to the
 * adapter.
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
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem
import com.brideto.app.tabVideo.adapters.PlaylistDialogVideoAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MultiSelectPlaylistsDialogVideo(
    // Null only when the fragment manager recreates the dialog, which then closes.
    var onPlaylistClickListener: MultiSelectPlaylistListener? = null
) : DialogFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (onPlaylistClickListener == null) return dismiss()
        val title = SpannableString("Playlists")
        // The span covers the 9 characters of "Playlists", doubling the title's text size.
        title.setSpan(RelativeSizeSpan(2f), 0, 9, 0)
        view.findViewById<TextView>(R.id.tv_title).text = title
        recyclerView = view.findViewById(R.id.recycler_view_properties)
        recyclerView?.adapter = videoAdapter
        // Queries run off the main thread. The LiveData observer must be registered on Main, hence
        // the switch back. Context and owner are read now, as the dialog may be closed before the
        // queries return.
        val context = requireContext()
        val owner = viewLifecycleOwner
        CoroutineScope(Dispatchers.IO).launch {
            val playlistsLive = VionDatabase.getInstance(context).DAO.playlists
            playlistsItems = VionDatabase.getInstance(context).DAO.getPlaylistItem()
            withContext(Dispatchers.Main) {
                playlistsLive.observe(owner, {
                    // The cast needs the emitted list to be an ArrayList, as setList accepts only
                    // that type. Each emission replaces the adapter's rows.
                    videoAdapter?.setList(it as ArrayList<ModelPlaylist>)
                })
            }
        }
        view.findViewById<View?>(R.id.btn_create_playlist)?.setOnClickListener {
            // The dialog closes before the creation dialog opens. The context was captured above,
            // so it can still be used after dismissal.
            dismiss()
            VionUtils.showCreateVideoPlaylistDialog(context)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_playlists, container, false)
    }

    var playlistsItems: List<ModelPlaylistItem>? = null
    /**
     * Created with no checker, so rows are tapped rather than checked, and their checkboxes stay
     * hidden.
     */
    var videoAdapter: PlaylistDialogVideoAdapter? = PlaylistDialogVideoAdapter(dialog = this, listener = onPlaylistClickListener)
    var recyclerView: RecyclerView? = null
}
