/*
 * Lists the media files of one playlist, with swipe-to-refresh and multi-select. The playlist id,
 * title and type come from the launching intent. refresh() queries the database on an IO
 * coroutine, then on the main thread sorts the rows, hands them to the adapter, stops the spinner
 * and toggles the empty hint.
 */
package com.brideto.app.tabVideo

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VideoPlaylistActivity : MediaBaseActivity(), SwipeRefreshLayout.OnRefreshListener{
    lateinit var recyclerView : RecyclerView

    /**
     * Stays -1 when the intent carries no id, and the query then runs with -1.
     */
    var playlistId = -1

    /**
     * Built when the activity is constructed. The same instance feeds both the RecyclerView and
     * SelectConnector, so a selection acts on the list that is shown.
     */
    val adapter = VideosAdapter(this)
    /**
     * onCreate overwrites this default with the intent extra, which may be null. refresh() then
     * queries with an empty string instead.
     */
    var genericType: String? = CONTRACT.GENERIC_TYPE_VIDEO

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_playlist)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = intent.getStringExtra(CONTRACT.EXTRA_PLAYLIST_NAME)

        recyclerView = findViewById(com.dalvolix.mzplayer.R.id.recycler_view)
        recyclerView.adapter = adapter

        playlistId = intent.getIntExtra(CONTRACT.PLAYLIST_ID_KEY, -1)

        // The type has to be known before the first load reads it
        genericType = intent.getStringExtra(CONTRACT.GENERIC_FILE_TYPE)

        refresh()

        // The listener is attached after the first load has started. Each pull calls refresh()
        // again.
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).setOnRefreshListener(this)

        SelectConnector(this, adapter, findViewById(R.id.layout_select_mode))

    }

    private fun refresh() {
        CoroutineScope(Dispatchers.IO).launch {
            val videos = VionDatabase.getInstance(applicationContext)
                .DAO.getPlaylistGenericFiles(playlistId, genericType ?:"")


            withContext(Dispatchers.Main) {

                // The sort runs on the main thread, after the IO-dispatcher query has returned.
                val sortedList = VionUtils.sortVideos(this@VideoPlaylistActivity, videos as ArrayList<ModelGenericFile>)

                adapter.changeList(sortedList)

                findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false

                // A size of 0 shows the empty hint, and any larger size hides it.
                if (sortedList.size < 1)
                    findViewById<TextView>(R.id.tv_empty_list_hint).visibility = View.VISIBLE
                else
                    findViewById<TextView>(R.id.tv_empty_list_hint).visibility = View.GONE
            }
        }
    }

    /**
     * Each pull launches an independent load. If two overlap, whichever finishes last sets the
     * list.
     */
    override fun onRefresh() {
        refresh()
    }
}
