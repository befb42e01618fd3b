/*
 * Shows a two-page music screen: a ViewPager holds a now-playing page at index 0 and a queue page
 * at index 1, with a bottom navigation view and a blurred background image. A broadcast receiver
 * is registered in onCreate and unregistered in onDestroy. It turns app broadcasts into page
 * switches or closes the activity. Back press first returns to page 0 before leaving. An Activity
 * extension at the end lets the window lay out beyond the screen bounds.
 */
package com.brideto.app.tabMusic

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView

import androidx.viewpager.widget.ViewPager

import com.brideto.app.core.CONTRACT
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions.bitmapTransform
import com.luseen.spacenavigation.SpaceNavigationView
import com.brideto.app.R
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.core.MusicViewPagerAdapter
import com.brideto.app.core.VionUtils
import com.brideto.app.core.models.ModelFrag

import java.util.ArrayList

import jp.wasabeef.glide.transformations.BlurTransformation

class MusicActivity : MediaBaseActivity() {

    /**
     * The order of pages added here fixes the indices that the receiver and onBackPressed rely on:
     * 0 is the now-playing fragment and 1 is the queue fragment.
     */
    lateinit var contentList: ArrayList<ModelFrag>
    var receiver: BroadcastReceiver? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.MusicTheme)
        setContentView(R.layout.activity_music)
        // Runs after setContentView, so the window flag applies to the already-set layout.
        setNoLimits()
        contentList = ArrayList()
        contentList.add(ModelFrag(null, R.drawable.ic_play_tab, MusicNowPlayingFragment()))
        contentList.add(ModelFrag(null, R.drawable.ic_list, MusicQueueFragment()))

        val adapter = MusicViewPagerAdapter(supportFragmentManager, contentList)
        findViewById<ViewPager>(R.id.view_pager_music).adapter = adapter
        // The receiver registered here is released in onDestroy; the pair must stay matched, since
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered.
        registerReciever()
        val nav = findViewById<SpaceNavigationView>(R.id.space_nav)
        LaunchUtils.setSpaceNavListener(this, nav)

//        set blurred background
        val iv_background = findViewById<ImageView>(R.id.iv_background)
        // The safe call skips loading if the layout has no background view; BlurTransformation
        // gets radius 40 and sampling 3, so the image is scaled down by 3 before blurring.
        iv_background?.let {
            Glide.with(this)
                    .load(R.drawable.jungle)
                    .apply(bitmapTransform(BlurTransformation(40, 3)))
                    .into(it)
        }
    }

    private fun registerReciever() {
        receiver  = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {

                // A null intent or an unlisted action matches no branch and does nothing.
                when (intent?.action){

                    CONTRACT.ACTION_SHOW_NOW_PLAYING_MUSIC -> {
                        runCatching {
                            // Index 0 is the now-playing page as built in onCreate.
                            findViewById<ViewPager>(R.id.view_pager_music)?.currentItem = 0
                        }
                    }
                    CONTRACT.ACTION_SHOW_MUSIC_QUEUE -> {
                        runCatching {
                            // Index 1 is the queue page.
                            findViewById<ViewPager>(R.id.view_pager_music)?.currentItem = 1
                        }
                    }
                    // Shows a toast, calls launchPlaylists, then finishes; inside runCatching an
                    // exception in one step skips the steps after it.
                    CONTRACT.ACTION_SHOW_BROWSE_TAB -> {
                        runCatching {

                        VionUtils.showToast(this@MusicActivity, "Music queue is empty. Play something...")
                        LaunchUtils.launchPlaylists(this@MusicActivity)
                        finish()
                        }
                    }
                    // Both kill actions only finish this activity.
                    CONTRACT.ACTION_KILL_APPLICATION -> {
                        finish()
                    }
                    CONTRACT.ACTION_KILL_MUSIC_SERVICE -> {
                        finish()
                    }
                }

            }
        }

//        music player actions intent filter
        val filter = IntentFilter()
        // Every action handled in the when block must be added here, or the receiver never gets
        // it.
        filter.addAction(CONTRACT.ACTION_SHOW_MUSIC_QUEUE)
        filter.addAction(CONTRACT.ACTION_SHOW_NOW_PLAYING_MUSIC)
        filter.addAction(CONTRACT.ACTION_SHOW_BROWSE_TAB)
        filter.addAction(CONTRACT.ACTION_KILL_APPLICATION)
        filter.addAction(CONTRACT.ACTION_KILL_MUSIC_SERVICE)
        // Not exported: only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(receiver, filter)
    }

    override fun onBackPressed() {
        // From the queue page, back returns to page 0; only on page 0 does the default back
        // handling run.
        if (findViewById<ViewPager>(R.id.view_pager_music).currentItem != 0){
            findViewById<ViewPager>(R.id.view_pager_music).currentItem = 0
        }else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(receiver)
    }
}

/**
 * Passes FLAG_LAYOUT_NO_LIMITS as both value and mask to setFlags, so only that flag changes and
 * the other window flags keep their state.
 */
fun Activity.setNoLimits() {
    val w: Window = window
    w.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )
}
