package com.brideto.app.tabVideo

import android.content.BroadcastReceiver
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.luseen.spacenavigation.SpaceNavigationView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.SortDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter

import five.star.me.FiveStarMe

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoActivity : MediaBaseActivity() {

    /**
     * Stays null until onCreate creates it; refreshList's coroutine reaches it only through a safe
     * call.
     */
    var adapter: VideosAdapter? = null
    var receiver: BroadcastReceiver? = null

    // Inflate the menu
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.video_music_menu, menu)

        // Set the icon based on the current list type
        if (VionUtils.getListType(this)) {
            // The icon follows the stored list type and is chosen again each time
            // invalidateOptionsMenu rebuilds the menu.
            menu?.findItem(R.id.item_grid_list)?.icon =
                ContextCompat.getDrawable(this, R.drawable.grid_img)
        } else {
            menu?.findItem(R.id.item_grid_list)?.icon =
                ContextCompat.getDrawable(this, R.drawable.list_img)
        }

        // Returning true makes the inflated menu visible.
        return true
    }
    // Handle option selections
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {

            // Search button clicked
            R.id.item_search -> LaunchUtils.launchSearch(this)

            // Go to Lock (Private Folder) activity
            R.id.item_secure_folder -> VionUtils.launchPrivateFolder(this)

            // Sort button clicked
            R.id.item_sort -> {
                val dialog = SortDialog(this, windowManager)
                dialog.show()
            }

            // Return button clicked
            R.id.item_return -> LaunchUtils.launchPlayer(this)

            // Toggle list/grid view
            R.id.item_grid_list -> {
                // Flip the list type and refresh UI
                VionUtils.setListType(this, !VionUtils.getListType(this))
                // The stored type is flipped before this call so the recycler view picks up the
                // new value; invalidateOptionsMenu then reruns onCreateOptionsMenu to swap the
                // icon.
                VionUtils.updateRecyclerViewItems(this, findViewById(R.id.recycler_view))
                invalidateOptionsMenu()
            }
        }
        // Every item, including ids not matched above, is reported as handled.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)

        // Use the layout's toolbar as the action bar
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Initialize the adapter for displaying the list of videos
        adapter = VideosAdapter(this)

        // Set up RecyclerView with the adapter
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // The adapter is attached before the first refreshList below, so the loaded list has
        // somewhere to go.
        VionUtils.updateRecyclerViewItems(this,findViewById(R.id.recycler_view))

        // Set up pull-to-refresh functionality
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
            .setOnRefreshListener { refreshList() }

        // Enable multi-selection mode
        SelectConnector(this, adapter, findViewById(R.id.layout_select_mode))

        // Check for app updates
        VionUtils.checkUpdates(this)

        // Load the video list
        refreshList()

        // Prompt the user for a rating after certain usage criteria are met
        FiveStarMe.with(this)
            .setInstallDays(5)   // Min 5 days after install
            .setLaunchTimes(10)   // Min 10 app launches
            .setDebug(false)
            .monitor()
    }

    override fun refreshList() {
        super.refreshList()

        // Launch coroutine to fetch video list from database in background
        CoroutineScope(Dispatchers.IO).launch {
            // !! throws if getInstance returns null, ending the coroutine before the adapter is
            // touched.
            val db = VionDatabase.getInstance(this@VideoActivity)!!
            val dao = db.DAO
            val videosList = dao.getAllVideos()

            // Sort videos based on user preferences before updating the list
            val sortedList = VionUtils.sortVideos(this@VideoActivity, videosList as ArrayList<ModelGenericFile>)
            adapter?.changeList(sortedList)
        }

        // Stop pull-to-refresh animation
        findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing = false
    }

    /**
     * The thresholds set in onCreate (5 install days, 10 launches) decide whether the rate dialog
     * appears here.
     */
    override fun onResume() {
        super.onResume()

        val space: SpaceNavigationView = findViewById(R.id.space_nav)

        // Sets up the SpaceNavigationView listener
        LaunchUtils.setSpaceNavListener(this, space)

        // Show a rate dialog to the user if conditions (like launch count) are met
        FiveStarMe.showRateDialogIfMeetsConditions(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a successful result for request code 44 recreates the activity; any other result
        // stops after the base handling.
        super.onActivityResult(requestCode, resultCode, data)

        // Recreate activity when request 44 returns successfully
        if (resultCode == RESULT_OK && requestCode == CONTRACT.THEME_CHANGE_REQUEST) recreate()
    }
}
