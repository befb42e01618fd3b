package com.brideto.app.library

import android.app.Activity
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.*
import androidx.recyclerview.widget.*
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideto.app.*
import com.brideto.app.core.*
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.searchTab.*
import com.brideto.app.settings.SettingsActivity
import com.brideto.app.tabFolders.*
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabPlaylists.*
import com.brideto.app.tabVideo.*
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/** Jobs 3 to 6: the Videos screen, search, folders and playlists. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private fun tabs(a: Activity, id: Int) = a.findViewById<TabLayout>(id).run { (0 until tabCount).map { getTabAt(it)!!.text!!.trim() } }

    @Test
    fun videoRowsShowDetailsAndNewLabel() {
        Lib.media("beach.mp4", "3725000", "1080", "1920")
        val list = Lib.list(Lib.home("song.mp3"))
        assertEquals(listOf(listOf("beach.mp4", "Movies", "1080p | 10.00 KB", "01:02:05")), Lib.rows(list))
        AppRun.makeMedia("Movies", "city.mkv")
        MyRefreshService.enqueueWork(AppRun.app, null)
        AppRun.runScanJob()
        Lib.eventually(listOf("city.mkv", "Movies", "N/A | 9.00 KB", "00:00", "NEW")) { Lib.rows(list).getOrNull(1) }
    }

    @Test
    fun sortPullAndGridList() {
        val home = Lib.home("bb.mp4", "a.mp4", "cccc.mkv")
        val list = Lib.list(home)
        assertEquals(listOf("a.mp4", "bb.mp4", "cccc.mkv"), Lib.names(list))
        fun sort(vararg choices: Int) = (ShadowDialog.getLatestDialog() as SortDialog).also { d ->
            choices.forEach { d.findViewById<RadioButton>(it).performClick() }
        }
        shadowOf(home).clickMenuItem(R.id.item_sort)
        sort(R.id.rb_by_size, R.id.rb_by_descending).findViewById<View>(R.id.btn_refresh_lists).performClick()
        Lib.eventually(listOf("cccc.mkv", "bb.mp4", "a.mp4")) { Lib.names(list) }
        // A choice closed without the button is stored; the next pull applies it.
        shadowOf(home).clickMenuItem(R.id.item_sort)
        sort(R.id.rb_by_ascending).cancel()
        AppRun.settle()
        assertEquals(listOf("cccc.mkv", "bb.mp4", "a.mp4"), Lib.names(list))
        Lib.pull(home.findViewById(R.id.swipe_refresh_layout))
        Lib.eventually(listOf("a.mp4", "bb.mp4", "cccc.mkv")) { Lib.names(list) }
        assertFalse(home.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)

        shadowOf(home).clickMenuItem(R.id.item_grid_list)
        assertEquals(3 to false, (list.layoutManager as GridLayoutManager).spanCount to VionUtils.getListType(home))
        assertEquals("a.mp4", Lib.names(list)[0])
        shadowOf(home).clickMenuItem(R.id.item_grid_list)
        assertTrue(list.layoutManager !is GridLayoutManager && VionUtils.getListType(home))
    }

    @Test
    fun bottomBarAndRatePrompt() {
        AppRun.app.getSharedPreferences("five_star_me", 0).edit().putInt("launches", 9)
            .putLong("first_launch", System.currentTimeMillis() - 6 * 86_400_000L).commit()
        val home = Lib.home("beach.mp4")
        assertEquals("Rate this app", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
        mapOf(0 to MusicActivity::class, 1 to PlaylistsActivity::class, 2 to FoldersActivity::class, 3 to SettingsActivity::class,
            -1 to VlcPlayerActivity::class).forEach { (item, screen) -> Lib.bar(home, item); assertEquals(screen.java.name, Lib.started(home)) }
        assertTrue(home.isFinishing)
    }

    @Test
    fun searchTabsFollowTypedText() {
        val home = Lib.home("Beach day.mp4", "city.mkv", "beach song.mp3", "rain.mp3")
        shadowOf(home).clickMenuItem(R.id.item_search)
        val search = AppRun.next(home, SearchActivity::class.java)
        val lists = {
            Lib.layout(search)
            search.supportFragmentManager.fragments.filterIsInstance<SearchVideosFragment>()
                .map { it.requireView().findViewById<RecyclerView>(R.id.recycler_view_music_queue) }
        }
        search.findViewById<EditText>(R.id.et_search).setText("EACH")
        Lib.eventually(listOf(listOf("Beach day.mp4"), listOf("beach song.mp3"))) { lists().map { Lib.names(it) } }
        assertEquals(listOf("Videos", "Audios"), tabs(search, R.id.tab_layout_search))
        val name = Lib.row(lists()[0], 0).findViewById<TextView>(com.dalvolix.mzplayer.R.id.tv_name).text as Spanned
        val bold = name.getSpans(0, name.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals(1 to 5, name.getSpanStart(bold) to name.getSpanEnd(bold))
        // Only names match: the folder "Movies" gives nothing.
        search.findViewById<EditText>(R.id.et_search).setText("mov")
        Lib.eventually(listOf(listOf<String>(), listOf())) { lists().map { Lib.names(it) } }
    }

    @Test
    fun foldersOpenShareAddToPlaylistAndDelete() {
        val store = Lib.mediaStore()
        val home = Lib.home("beach.mp4", "song.mp3")
        AppRun.io { Lib.dao.createPlaylist(ModelPlaylist(0, "Trip")) }
        Lib.bar(home, 2)
        val folders = AppRun.next(home, FoldersActivity::class.java)
        Lib.layout(folders)
        assertEquals(listOf("Video", "Audio"), tabs(folders, R.id.tab_layout))
        val videoFolders = Lib.page(folders, 0).findViewById<RecyclerView>(R.id.recycler_view_music_queue)
        Lib.eventually(listOf("Movies")) { Lib.names(videoFolders) }
        Lib.eventually(listOf("Music")) { Lib.names(Lib.page(folders, 1).findViewById(R.id.recycler_view_music_queue)) }
        Lib.tap(videoFolders, 0)
        val browser = AppRun.next(folders, FolderBrowserActivity::class.java)
        assertEquals("Movies", browser.title)
        Lib.eventually(listOf("beach.mp4")) { Lib.names(Lib.list(browser, com.dalvolix.mzplayer.R.id.recycler_view_folder_browser)) }

        Lib.more(videoFolders, 0)
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.item_rename).isVisible)
        Lib.popup(R.id.item_share)
        AppRun.settle()
        assertEquals(1, Lib.shared(folders).size)
        Lib.more(videoFolders, 0)
        Lib.popup(R.id.item_add_to_playlist)
        AppRun.settle()
        Lib.tap(Lib.top(folders).findViewById(R.id.recycler_view_properties), 0)
        Lib.eventually(listOf(1 to Lib.file("beach.mp4")!!.id)) { Lib.items() }
        Lib.more(videoFolders, 0)
        Lib.popup(R.id.item_delete)
        assertEquals(101, store.confirm(folders))
        Lib.eventually(listOf<String>()) { Lib.names(videoFolders) }
        assertFalse(File(AppRun.storage, "Movies/beach.mp4").exists())
        assertNull(Lib.file("beach.mp4"))
    }

    @Test
    fun playlistsBuiltInListsAndOwnPlaylists() {
        val home = Lib.home("beach.mp4", "song.mp3")
        Lib.bar(home, 1)
        val playlists = AppRun.next(home, PlaylistsActivity::class.java)
        Lib.layout(playlists)
        val page = Lib.page(playlists, 0)
        val options = page.findViewById<RecyclerView>(R.id.rv_builtin_options)
        assertEquals(listOf("All", "Favourites", "Recently added", "Most played", "Not played").map { "$it videos" }, Lib.names(options))
        Lib.tap(options, 0)
        val all = AppRun.next(playlists, OptionBrowserActivity::class.java)
        assertEquals("All videos", all.title)
        Lib.eventually(listOf("beach.mp4")) { Lib.names(Lib.list(all, R.id.recycler_view_folder_browser)) }

        val own = page.findViewById<RecyclerView>(R.id.rv_playlists_music)
        val create = page.findViewById<View>(R.id.btn_create_playlist)
        create.performClick()
        Lib.ok("")
        assertEquals(listOf<String>(), Lib.names(own))
        create.performClick()
        Lib.ok("Trip")
        Lib.eventually(listOf(listOf("Trip", "0 videos"))) { Lib.rows(own) }
        Lib.tap(own, 0)
        val trip = AppRun.next(playlists, VideoPlaylistActivity::class.java)
        assertEquals("Trip", trip.title)
        Lib.eventually(View.VISIBLE) { trip.findViewById<View>(R.id.tv_empty_list_hint).visibility }
        Lib.more(own, 0)
        Lib.ok()
        Lib.eventually(listOf<String>()) { Lib.names(own) }
    }
}
