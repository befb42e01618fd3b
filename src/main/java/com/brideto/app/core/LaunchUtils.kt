/*
 * Builds the bottom space navigation bar used by the app's activities and starts the screens its
 * buttons lead to. setSpaceNavListener first adds four items in a fixed order. It then highlights
 * the item that matches the hosting activity's class and wires the taps, so the indices used in
 * both steps must follow the order in which the items are added. A tab tap starts its target
 * screen and finishes the current one, while the centre button opens the player without finishing
 * anything. Each launch helper starts a single activity from the given context.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.luseen.spacenavigation.SpaceItem
import com.luseen.spacenavigation.SpaceNavigationView
import com.luseen.spacenavigation.SpaceOnClickListener
import com.brideto.app.R
import com.brideto.app.searchTab.SearchActivity
import com.brideto.app.settings.SettingsActivity
import com.brideto.app.tabFolders.FoldersActivity
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabPlaylists.PlaylistsActivity
import com.brideto.app.tabVideo.VideoActivity
import com.brideto.app.tabVideo.VlcPlayerActivity
import kotlin.jvm.JvmStatic

class LaunchUtils {

    companion object {
        /**
         * context decides which item is highlighted, and it is also the activity finished after a
         * tab tap, so it must be the activity that hosts spaceNavigationView.
         */
        @JvmStatic
        fun setSpaceNavListener(context: Activity, spaceNavigationView: SpaceNavigationView) {

            // Items get indices 0 to 3 in the order they are added: Queue, Playlists, Folders,
            // Settings. If adding fails, the stack trace is only printed and setup goes on with
            // the second block.
            try {
                spaceNavigationView.addSpaceItem(
                    SpaceItem(
                        "Queue",
                        R.drawable.ic_audiotrack
                    )
                )

                spaceNavigationView.addSpaceItem(SpaceItem("Playlists", R.drawable.ic_list))
                spaceNavigationView.addSpaceItem(SpaceItem("Folders", R.drawable.ic_folder))
                spaceNavigationView.addSpaceItem(
                    SpaceItem(
                        "Settings",
                        R.drawable.ic_settings
                    )
                )

            } catch (t: Throwable) {
                t.printStackTrace()
            }

            // Any exception in this block is swallowed with no output. If one is thrown before
            // setSpaceOnClickListener, the bar is shown but nothing is attached to its taps.
            try {
                spaceNavigationView.showIconOnly()
                spaceNavigationView.setCentreButtonRippleColor(R.color.black)


                // The highlight follows the activity class: MusicActivity maps to the Queue item
                // at 0, PlaylistsActivity to 1 and FoldersActivity to 2. Any other activity gets
                // no changeCurrentItem call.
                if (context is MusicActivity) {
                    spaceNavigationView.changeCurrentItem(0)
                } else if (context is PlaylistsActivity) {
                    spaceNavigationView.changeCurrentItem(1)
                } else if (context is VideoActivity) {
                    // The inner try keeps a failure with the -1 index from reaching the outer
                    // catch, which would skip the click listener setup below.
                    try {
                        // No tab is highlighted for the video screen
                        spaceNavigationView.changeCurrentItem(-1)
                    } catch (t: Throwable) {

                    }
                } else if (context is FoldersActivity) {
                    spaceNavigationView.changeCurrentItem(2)
                }

                spaceNavigationView.setSpaceOnClickListener(object : SpaceOnClickListener {
                    override fun onItemReselected(itemIndex: Int, itemName: String?) {

                    }

                    override fun onCentreButtonLongClick() {
                    }

                    override fun onCentreButtonDoubleClick() {
                    }

                    override fun onCentreButtonClick() {
                        launchPlayer(context)

                    }

                    override fun onItemLongClick(itemIndex: Int, itemName: String) {
                    }

                    override fun onItemClick(position: Int, type: String?) {

                        // Positions are item indices from the add order, so position 0 (Queue)
                        // opens MusicActivity, and Settings is 3 even though it is handled before
                        // Folders here. Each branch finishes the current activity after starting
                        // the next, so tab screens replace one another instead of stacking.
                        when (position) {
                            0 -> {
                                launchMusic(context)
                                context.finish()
                            }

                            1 -> {
                                launchPlaylists(context)
                                context.finish()
                            }

                            3 -> {
                                launchSettings(context)
                                context.finish()
                            }

                            2 -> {
                                launchFolders(context)
                                context.finish()
                            }

                        }
                    }

                })

            } catch (t: Throwable) {

            }
        }

        fun launchMusic(context: Context) {
            context.startActivity(Intent(context, MusicActivity::class.java))
        }

        @JvmStatic
        fun launchPlaylists(context: Context) {
            context.startActivity(Intent(context, PlaylistsActivity::class.java))
        }

        @JvmStatic
        fun launchVideos(context: Context) {
            context.startActivity(Intent(context, VideoActivity::class.java))
        }

        @JvmStatic
        fun launchFolders(context: Context) {
            context.startActivity(Intent(context, FoldersActivity::class.java))
        }

        @JvmStatic
        fun launchSearch(context: Context) {
            context.startActivity(Intent(context, SearchActivity::class.java))
        }


        /**
         * It starts SettingsActivity for a result with CONTRACT.THEME_CHANGE_REQUEST as the
         * request code, so it needs an Activity rather than a plain Context.
         */
        internal fun launchSettings(context: Activity) {
            context.startActivityForResult(
                Intent(context, SettingsActivity::class.java),
                CONTRACT.THEME_CHANGE_REQUEST
            )
        }

        @JvmStatic
        fun launchPlayer(context: Context) {
            context.startActivity(Intent(context, VlcPlayerActivity::class.java))
        }

    }
}
