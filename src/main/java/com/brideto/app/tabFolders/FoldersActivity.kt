/*
 * Hosts two FolderFragment tabs, video and audio, in a ViewPager tied to a TabLayout. It also
 * shows a network bar whose typed URL is opened in NetworkPlayerActivity. The URL reaches that
 * activity through the static NetworkService.network_url field. The options menu opens search.
 * onResume refocuses the pager and reattaches the bottom navigation listener. onActivityResult
 * recreates the screen after a theme change.
 */
package com.brideto.app.tabFolders

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.luseen.spacenavigation.SpaceNavigationView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.ViewPagerAdapter
import com.brideto.app.core.models.ModelViewPager
import com.brideto.app.services.NetworkService
import com.brideto.app.tabVideo.NetworkPlayerActivity

class FoldersActivity : MediaBaseActivity() {
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        getMenuInflater().inflate(R.menu.browse_folder_menu, menu)
        return true
    }

    /**
     * Every item reports handled, so none falls through to the superclass. Only the search item
     * triggers an action.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.getItemId() == R.id.item_search) {
            LaunchUtils.launchSearch(this)
        }
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folders)
        setSupportActionBar(findViewById<View>(R.id.toolbar) as Toolbar?)
        val list = ArrayList<ModelViewPager>()
        // The order here fixes the tab positions, with video at 0 and audio at 1. The titles are
        // shown exactly as written, spaces included.
        list.add(ModelViewPager("  Video  ", FolderFragment.Companion.newInstance(CONTRACT.GENERIC_TYPE_VIDEO, "")))
        list.add(ModelViewPager("  Audio  ", FolderFragment.Companion.newInstance(CONTRACT.GENERIC_TYPE_AUDIO, "")))
        val viewPagerAdapter = ViewPagerAdapter(getSupportFragmentManager(), list)
        (findViewById<View>(R.id.view_pager) as ViewPager).setAdapter(viewPagerAdapter)
        (findViewById<View>(R.id.tab_layout) as TabLayout).setupWithViewPager((findViewById<View>(R.id.view_pager) as ViewPager?))
        val network = findViewById<View>(R.id.network) as LinearLayout
        // The network URL bar is made visible on this screen.
        network.visibility = View.VISIBLE
        (findViewById<View>(R.id.btn_play) as ImageView).setOnClickListener {
            val url: String = (findViewById<View>(R.id.et_url) as EditText).text.toString()
            // Empty input is ignored. Input with only spaces is not trimmed, so it still passes.
            if (url.length > 0) {
                // The URL travels through a shared static field rather than an intent extra, so it
                // must be set before the player activity starts.
                NetworkService.network_url = url
                startActivity(Intent(this@FoldersActivity, NetworkPlayerActivity::class.java))
            }
        }
    }

    protected override fun onResume() {
        super.onResume()
        (findViewById<View>(R.id.view_pager) as ViewPager).requestFocus()
        // The bottom navigation listener is set again on every resume.
        LaunchUtils.setSpaceNavListener(this, findViewById<SpaceNavigationView>(R.id.space_nav))
    }

    protected override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the theme-change request recreates the activity. Recreating
        // rebuilds the activity and its fragments under the new theme.
        if (resultCode == RESULT_OK && requestCode == CONTRACT.THEME_CHANGE_REQUEST) {
            recreate()
        }
    }
}
