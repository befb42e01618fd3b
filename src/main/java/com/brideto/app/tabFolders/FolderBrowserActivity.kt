/*
 * Shows the media files of a single folder as a list. onCreate reads the folder path, display name
 * and generic file type from the launching intent. It attaches a VideosAdapter to the recycler
 * view, wires a SelectConnector to that adapter and the select-mode layout, then calls
 * refreshList. refreshList queries the database for that folder on an IO coroutine and passes the
 * result to the adapter on the main thread.
 */
package com.brideto.app.tabFolders

import android.os.Bundle
import android.view.View

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FolderBrowserActivity : MediaBaseActivity() {
    lateinit var recyclerView: RecyclerView

    var videosAdapter: VideosAdapter? = null
    var folderName: String? = null
    var folderPath: String? = null
    var genericType: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder_browser)
        setSupportActionBar(findViewById<View>(com.dalvolix.mzplayer.R.id.toolbar) as Toolbar?)
        // refreshList at the end of onCreate depends on this value; when the intent carries no
        // path, no query runs and the list stays empty.
        folderPath = intent.getStringExtra(CONTRACT.FOLDER_PATH)
        folderName = intent.getStringExtra(CONTRACT.FOLDER_NAME)
        genericType = intent.getStringExtra(CONTRACT.GENERIC_FILE_TYPE)
        recyclerView = findViewById<View>(com.dalvolix.mzplayer.R.id.recycler_view_folder_browser) as RecyclerView
        videosAdapter = VideosAdapter(this)
        SelectConnector(this, videosAdapter, findViewById(R.id.layout_select_mode))
        recyclerView.setAdapter(videosAdapter)
        if (folderName != null) {
            // The title is replaced only when a name was passed; otherwise the activity keeps its
            // default title.
            title = folderName
        }
        refreshList()
    }

    override fun refreshList() {
        super.refreshList()
        // A local copy lets the null check smart-cast to a non-null String inside the coroutine,
        // since the mutable field itself cannot be smart-cast.
        val folderPath = folderPath
        if (folderPath != null) {
            // The database query runs on the IO dispatcher in a new scope created on each call.
            CoroutineScope(Dispatchers.IO).launch {
                // A null generic type is passed to the DAO as an empty string.
                val videos: List<ModelGenericFile> = VionDatabase.getInstance(this@FolderBrowserActivity).DAO.getFolderFiles(folderPath, genericType ?: "")
                try {
                    // The adapter is a UI object, so the list handoff switches back to the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        videosAdapter?.changeList(videos as ArrayList<ModelGenericFile>)
                    }
                } catch (e: Exception) {
                    // Failures while updating the list are ignored
                }
            }
        }
    }
}
