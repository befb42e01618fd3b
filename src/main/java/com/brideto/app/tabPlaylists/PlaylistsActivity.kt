/*
 * Hosts two tabs, Video and Audio, in a ViewPager tied to a TabLayout. Each tab is a
 * PlaylistOptionsFragment created with the matching generic type. The activity inflates a menu
 * whose search item opens the search screen. It re-wires the bottom space navigation each time it
 * resumes and recreates itself when a theme change request returns OK.
 */
package com.brideto.app.tabPlaylists

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.luseen.spacenavigation.SpaceNavigationView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.ViewPagerAdapter
import com.brideto.app.core.models.ModelViewPager

class PlaylistsActivity : MediaBaseActivity() {
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.browse_folder_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.itemId==R.id.item_search)
            LaunchUtils.launchSearch(this)
        // Returns true for every item, so any menu selection counts as handled, not only search.
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folders)
        setSupportActionBar(findViewById(R.id.toolbar))


        val models = ArrayList<ModelViewPager>()
        // Tabs appear in the order models are added: Video first, then Audio.
        var fragment: Fragment = PlaylistOptionsFragment.newInstance(CONTRACT.GENERIC_TYPE_VIDEO,"")
        models.add(ModelViewPager("  Video  ", fragment))

        fragment = PlaylistOptionsFragment.newInstance(CONTRACT.GENERIC_TYPE_AUDIO,"")
        models.add(ModelViewPager("  Audio  ", fragment))

        val adapter = ViewPagerAdapter(supportFragmentManager, models)
        val viewpager = findViewById<ViewPager>(R.id.view_pager)
        viewpager.adapter = adapter
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        // setupWithViewPager builds the tabs from the pager adapter's pages and keeps tab and page
        // selection in step both ways.
        tabLayout.setupWithViewPager(viewpager)
    }

    override fun onResume() {
        super.onResume()
        // Set in onResume rather than onCreate, so the listener is applied again each time the
        // activity returns to the front.
        LaunchUtils.setSpaceNavListener(this, findViewById<SpaceNavigationView>(R.id.space_nav))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes or results are ignored; recreate rebuilds the activity and all its
        // views.
        if(resultCode==RESULT_OK && requestCode==CONTRACT.THEME_CHANGE_REQUEST){
            recreate()
        }
    }
}
