package com.brideto.app.library

import android.view.View
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.*
import com.brideto.app.core.*
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.services.*
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabPlaylists.*
import com.brideto.app.tabVideo.*
import com.brideto.app.tabVideo.dialogs.PropertiesDialogVideo
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.*
import java.io.File

/** Jobs 7 to 9: one file's actions, multi-select, and tap to play. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private fun sheet(home: VideoActivity, row: Int): View {
        Lib.more(Lib.list(home), row)
        AppRun.settle()
        return Lib.top(home)
    }

    private fun sheet(home: VideoActivity, row: Int, button: Int) {
        sheet(home, row).findViewById<View>(button).performClick()
        AppRun.settle()
    }

    private fun queue(type: String = "video") = AppRun.io { Lib.dao.getQueueList(type) }.map { Triple(it.name, it.positionInQueue, it.isPlaying) }
    private fun exists(name: String) = File(AppRun.storage, "Movies/$name").exists()

    @Test
    fun propertiesAndShare() {
        val store = Lib.mediaStore()
        val beach = Lib.media("beach.mp4", "65000", "720", "1280")
        val home = Lib.home()
        val sheet = sheet(home, 0)
        assertEquals("beach.mp4", sheet.findViewById<TextView>(R.id.bottom_sheet_title).text)
        sheet.findViewById<View>(R.id.button_properties).performClick()
        val props = (ShadowDialog.getLatestDialog() as PropertiesDialogVideo).findViewById<RecyclerView>(R.id.recycler_view_properties)
        assertEquals(listOf(listOf("Name", "beach.mp4"), listOf("Folder name", "Movies"), listOf("Full location", beach.path),
            listOf("Size", "10.00 KB"), listOf(), listOf("Duration", "01:05"), listOf("Resolution", "720 X 1280"), listOf(),
            listOf("Modified", VionUtils.getDate(beach.lastModified(), "dd-MM-yyyy"))), Lib.rows(props))
        sheet(home, 0, R.id.button_share)
        assertEquals(listOf("content://media/external/video/media/${store.id(beach.path)}"), Lib.shared(home).map { it.toString() })
    }

    @Test
    fun renameAndDeleteThroughSystemRequests() {
        val store = Lib.mediaStore()
        val home = Lib.home("beach.mp4", "city.mkv")
        sheet(home, 0, R.id.button_rename)
        Lib.ok("sunset.mp4")
        assertEquals(102, store.confirm(home))
        Lib.eventually(listOf("city.mkv", "sunset.mp4")) { Lib.names(Lib.list(home)) }
        assertEquals(listOf(false, true), listOf("beach.mp4", "sunset.mp4").map { exists(it) })
        assertEquals(File(AppRun.storage, "Movies/sunset.mp4").path, Lib.file("sunset.mp4")!!.path)
        sheet(home, 0, R.id.button_delete)
        assertEquals(101, store.confirm(home))
        Lib.eventually(listOf("sunset.mp4")) { Lib.names(Lib.list(home)) }
        assertFalse(exists("city.mkv"))
        assertNull(Lib.file("city.mkv"))
    }

    @Test
    fun playlistsCheckAndUncheck() {
        val home = Lib.home("beach.mp4")
        AppRun.io { listOf("Trip", "Gym").forEach { Lib.dao.createPlaylist(ModelPlaylist(0, it)) } }
        sheet(home, 0, R.id.button_playlists)
        val rows = Lib.top(home).findViewById<RecyclerView>(R.id.recycler_view_properties)
        Lib.eventually(listOf("Trip", "Gym")) { Lib.names(rows) }
        Lib.row(rows, 1).findViewById<CheckBox>(R.id.checkbox).performClick()
        Lib.eventually(listOf(2 to Lib.file("beach.mp4")!!.id)) { Lib.items() }
        Lib.row(rows, 1).findViewById<CheckBox>(R.id.checkbox).performClick()
        Lib.eventually(listOf()) { Lib.items() }
    }

    @Test
    fun playNextAppendAndPlayAsAudio() {
        val home = Lib.home("a.mp4", "b.mp4", "c.mp4")
        // On an empty queue, play next starts it with this file, playing.
        sheet(home, 0, R.id.button_insert_next)
        Lib.eventually(listOf(Triple("a.mp4", 0, true))) { queue() }
        sheet(home, 1, R.id.button_append)
        Lib.eventually(listOf(Triple("a.mp4", 0, true), Triple("b.mp4", 1, false))) { queue() }
        sheet(home, 2, R.id.button_insert_next)
        Lib.eventually(1) { queue().find { it.first == "c.mp4" }?.second }
        Lib.eventually("This media will play next in the current queue") { ShadowToast.getTextOfLatestToast() }
        sheet(home, 1, R.id.button_play_as_audio)
        Lib.eventually(listOf("b.mp4")) { queue().map { it.first } }
        assertEquals(VlcService::class.java.name, Lib.service())
        assertEquals(1, AppRun.broadcasts(CONTRACT.ACTION_PLAY_VIDEO))
    }

    @Test
    fun multiSelect() {
        val store = Lib.mediaStore()
        val home = Lib.home("a.mp4", "b.mp4", "c.mp4", "d.mp4")
        AppRun.io { Lib.dao.createPlaylist(ModelPlaylist(0, "Trip")) }
        val list = Lib.list(home)
        val bar = home.findViewById<View>(R.id.layout_select_mode)
        val count = { home.findViewById<TextView>(R.id.tv_count).text.toString() }
        fun press(id: Int) = home.findViewById<View>(id).performClick()
        fun pick(item: Int) = press(R.id.btn_options).also { Lib.popup(item) }

        Lib.longPress(list, 1)
        assertEquals(View.VISIBLE to "1", bar.visibility to count())
        pick(R.id.item_select_below)
        assertEquals("3", count())
        pick(R.id.item_select_above)
        assertEquals("4", count())
        press(R.id.btn_cancel)
        assertEquals(View.GONE, bar.visibility)
        Lib.longPress(list, 2)
        pick(R.id.item_select_all)
        Lib.tap(list, 1)
        Lib.tap(list, 3)
        assertEquals("2", count())
        press(R.id.btn_share)
        assertEquals(2, Lib.shared(home).size)
        press(R.id.btn_add_to_playlist)
        AppRun.settle()
        Lib.tap(Lib.top(home).findViewById(R.id.recycler_view_properties), 0)
        Lib.eventually(listOf("a.mp4", "c.mp4").map { 1 to Lib.file(it)!!.id }) { Lib.items().sortedBy { it.second } }
        press(R.id.btn_delete)
        assertEquals(101, store.confirm(home))
        Lib.eventually(listOf("b.mp4", "d.mp4")) { Lib.names(list) }
        assertEquals(listOf(false, true, View.GONE), listOf(exists("a.mp4"), exists("b.mp4"), bar.visibility))
        // Deleted files leave their playlists too.
        Lib.eventually(listOf()) { Lib.items() }
    }

    @Test
    fun tapPlaysTheShownList() {
        val home = Lib.home("a.mp4", "b.mp4", "song.mp3")
        Lib.tap(Lib.list(home), 1)
        AppRun.waitFor { AppRun.broadcasts(CONTRACT.ACTION_PLAY_VIDEO) == 1 }
        assertEquals(VlcPlayerActivity::class.java.name, Lib.started(home))
        assertEquals(listOf(Triple("a.mp4", 0, false), Triple("b.mp4", 1, true)), queue())
        Lib.bar(home, 1)
        val playlists = AppRun.next(home, PlaylistsActivity::class.java)
        Lib.layout(playlists)
        Lib.tap(Lib.page(playlists, 1).findViewById(R.id.rv_builtin_options), 0)
        val browse = AppRun.next(playlists, OptionBrowserActivity::class.java)
        val audios = Lib.list(browse, R.id.recycler_view_folder_browser)
        Lib.eventually(listOf("song.mp3")) { Lib.names(audios) }
        Lib.tap(audios, 0)
        AppRun.waitFor { AppRun.broadcasts(CONTRACT.ACTION_PLAY_MUSIC) == 1 }
        assertEquals(CustomMusicService::class.java.name, Lib.service())
        assertEquals(MusicActivity::class.java.name, Lib.started(browse))
        assertEquals(listOf(Triple("song.mp3", 0, true)), queue("audio"))
    }
}
