/*
 * Shows the media files picked by one of the built-in playlist options. onCreate reads the title,
 * generic type and option type from the launching intent. It then attaches a VideosAdapter to the
 * recycler view, hands it to a SelectConnector with the select-mode layout, and calls
 * refreshFiles. refreshFiles subscribes to the LiveData that getQuery picks from the database DAO.
 * Each emission replaces the adapter's list, so the screen follows database changes while the
 * activity is alive.
 */
package com.brideto.app.tabPlaylists

import android.content.Context
import android.os.Bundle
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter

class OptionBrowserActivity : MediaBaseActivity() {

    var videosAdapter: VideosAdapter? = null
    /**
     * Filter passed to every DAO query; it stays an empty string when the intent has no generic
     * type extra.
     */
    private var genericType: String = ""
    /**
     * Selects the DAO query in getQuery; it stays -1 when the extra is missing, which falls to the
     * else branch.
     */
    var optionType: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder_browser)
        setSupportActionBar(findViewById(R.id.toolbar))
        setTitle(intent.getStringExtra(CONTRACT.OPTION_TITLE_KEY))
        genericType = intent.getStringExtra(CONTRACT.OPTION_GENERIC_TYPE) ?: ""
        optionType = intent.getIntExtra(CONTRACT.OPTION_TYPE_KEY,-1)
        videosAdapter = VideosAdapter(this)
        SelectConnector(this, videosAdapter, findViewById(R.id.layout_select_mode))
        val rvFolderBrowser = findViewById<RecyclerView>(R.id.recycler_view_folder_browser)
        rvFolderBrowser.adapter = videosAdapter
        // Must run after optionType and genericType are read from the intent, because getQuery
        // uses both.
        refreshFiles()
    }

    private fun refreshFiles() {
        val query = getQuery(this, optionType, genericType)
        try {
           // The activity is the lifecycle owner, so updates arrive only while it is started, and
           // the observer is removed when it is destroyed.
           query.observe(this) { list: List<ModelGenericFile?>? ->
                videosAdapter?.changeList(list as ArrayList<ModelGenericFile>)
            }
        }catch (e:Throwable){
            e.printStackTrace()
        }
    }

    private fun getQuery(context: Context, optionType: Int, genericType: String)
    : LiveData<List<ModelGenericFile>> {
        VionUtils.log("optiontype $optionType genericType $genericType")
        // Maps each CONTRACT option to a DAO query filtered by genericType. Any other value, such
        // as the default -1, gets a new MutableLiveData with no value. That LiveData never emits,
        // so the list stays empty.
        return when(optionType){
            CONTRACT.OPTION_ALL-> VionDatabase.getInstance(context)
                .DAO.getAll(genericType)
            CONTRACT.OPTION_FAVOURITE-> VionDatabase.getInstance(context)
                .DAO.getFavourite(genericType)
            CONTRACT.OPTION_RECENTLY_ADDED->VionDatabase.getInstance(context)
                .DAO.getRecentlyAdded(genericType)
            CONTRACT.OPTION_MOST_PLAYED->VionDatabase.getInstance(context)
                .DAO.getMostPlayed(genericType)
            CONTRACT.OPTION_NOT_PLAYED->VionDatabase.getInstance(context)
                .DAO.getNotPlayed(genericType)
            else ->MutableLiveData()
        }
    }

}
