/*
 * Checks library rules under Robolectric: the order VionUtils.sortVideos gives for each stored
 * sort and style, where the DAO puts play-next and appended queue rows, how recycled adapter
 * holders rebind, that deletes and renames on a granted card touch only their target, and when
 * rows for files and folders gone from disk leave the library.
 */
package com.brideto.app.library

import android.app.Activity
import android.view.View
import android.widget.FrameLayout
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.*
import com.brideto.app.core.*
import com.brideto.app.core.models.*
import com.brideto.app.interfaces.ShouldCheckListener
import com.brideto.app.tabFolders.*
import com.brideto.app.tabVideo.adapters.PlaylistDialogVideoAdapter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The rules the jobs rest on: sort orders, queue positions, playlist rows, files that are gone. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * Only name, size, duration and date differ between rows, so one of these four must decide
     * each order.
     */
    private fun f(name: String, size: Long = 0, duration: Long = 0, date: Long = 0) = ModelGenericFile(0, "video", name, null, null,
        null, size, duration, date, 0, null, null, 0, false, null, false, false, null, false)

    @Test
    fun sortOrders() {
        // With the rows below, 1 matches date order (C 1, b 2, a 3), 2 name order by character
        // code (C before a), 3 size order (a 1, C 2, b 3) and 4 duration order (b 1, C 2, a 3);
        // style 1 must give the listed order and style 2 its reverse.
        val expected = mapOf(1 to "Cba", 2 to "Cab", 3 to "aCb", 4 to "bCa")
        for ((sort, ascending) in expected) for (style in 1..2) {
            VionUtils.storeSort(app, sort)
            VionUtils.storeSortStyle(app, style)
            val sorted = VionUtils.sortVideos(app, arrayListOf(f("b", 3, 1, 2), f("a", 1, 3, 3), f("C", 2, 2, 1)))
            assertEquals(if (style == 1) ascending else ascending.reversed(), sorted.joinToString("") { it.name!! })
        }
    }

    @Test
    fun playNextGoesAfterThePlayingFileAndAppendAtTheEnd() {
        AppRun.fresh()
        val (a, b, c, d, e) = io { "abcde".forEach { dao.insertNow(f("$it.mp4")) }; dao.getAllVideos() }
        val queue = { io { dao.getQueueList("video") }.map { it.name!![0] to it.positionInQueue } }
        io { dao.append(a) }
        // With nothing playing, play next saves nothing.
        io { dao.playNext(b) }
        assertEquals(listOf('a' to 0), queue())
        // a is queued again here yet appears once in the result, so adding an already queued row
        // does not duplicate it.
        io { runBlocking { dao.addQueue(listOf(a, b, c)); dao.setPlaying(b) } }
        io { dao.playNext(d); dao.append(e) }
        // Play next puts d straight after the playing b at 2, pushing c from 2 to 3; append then
        // gives e the next position, 4.
        assertEquals(listOf('a' to 0, 'b' to 1, 'd' to 2, 'c' to 3, 'e' to 4), queue())
    }

    @Test
    fun recycledPropertiesRowShowsItsTexts() {
        val adapter = PropertiesAdapter()
        adapter.setList(arrayListOf(ModelProperties("Name", "a.mp4"), null))
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        // One holder is bound to the null entry and then to the real row, as on recycling; the
        // texts must be visible again afterwards.
        adapter.onBindViewHolder(holder, 1)
        adapter.onBindViewHolder(holder, 0)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.GONE), listOf(holder.tvTitle, holder.tvSubtitle, holder.vSeparator).map { it.visibility })
    }

    @Test
    fun treeGrantDeletesAndRenamesOnlyTheTarget() {
        AppRun.fresh()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A card the app can't write directly, whose folders repeat a name further down; then a second grant.
        val card = File(app.filesDir, "card").apply { listOf("Clips/2020/Clips", "Trips/2021/Trips").forEach { File(this, it).mkdirs() } }
        File(card, "Trips/2021/Trips/a.mp4").writeBytes(ByteArray(16))
        CardDocuments.grant(card, File(app.filesDir, "usb").apply { mkdirs() })
        fun row(path: String) = File("/storage/CARD-1/$path").let { f ->
            ModelGenericFile(0, "video", f.name, f.parent, f.parentFile!!.name, f.path, 0, 0, 0, 0, null, null, 0, false, null, false, false, null, false)
        }.also { io { dao.insertNow(it) } }.let { r -> file(r.name!!)!! }

        // Deleting the inner Clips must leave the outer Clips/2020 in place although both folders
        // share the name.
        background { deleteFolderNow("/storage/CARD-1/Clips/2020/Clips", activity, null) }
        assertEquals(listOf(true, false), listOf("Clips/2020", "Clips/2020/Clips").map { File(card, it).exists() })

        // row stores a card path for a.mp4 and returns the stored row; the rename must rewrite
        // that row's path to b.mp4.
        background { renameNow(DocumentFile.fromFile(File(row("Trips/2021/Trips/a.mp4").path!!)), "b.mp4", file("a.mp4")!!, activity, null) }
        assertEquals("/storage/CARD-1/Trips/2021/Trips/b.mp4", file("b.mp4")?.path)

        AppRun.idle(1000)
        // The count is taken after an idle, so the folder rename below must add exactly one
        // refresh broadcast.
        val refreshes = AppRun.broadcasts("com.mzplayer.app.ACTION_REFRESH_LIST")
        background { RenameFolderNowTask(DocumentFile.fromFile(File("/storage/CARD-1/Trips/2021/Trips")), "Trip", file("b.mp4")!!, activity, null).run() }
        // Renaming the inner Trips carries b.mp4 along and keeps the outer Trips, and the stored
        // path follows the move.
        assertEquals(listOf(true, true), listOf("Trips/2021/Trip/b.mp4", "Trips").map { File(card, it).exists() })
        assertEquals("/storage/CARD-1/Trips/2021/Trip/b.mp4", file("b.mp4")!!.path)
        AppRun.idle(1000)
        assertEquals(refreshes + 1, AppRun.broadcasts("com.mzplayer.app.ACTION_REFRESH_LIST"))
    }

    @Test
    fun recycledPlaylistRowChangesOnlyItsOwnPlaylist() {
        val changes = mutableListOf<Pair<Boolean, Int>>()
        val adapter = PlaylistDialogVideoAdapter(object : ShouldCheckListener {
            override fun shouldCheck(playlistId: Int) = playlistId == 2
            override fun checkChanged(checked: Boolean, playlistId: Int) { changes.add(checked to playlistId) }
        })
        adapter.setList(arrayListOf(ModelPlaylist(1, "Trip"), ModelPlaylist(2, "Gym")))
        val holder = adapter.onCreateViewHolder(FrameLayout(app), 0)
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        // Binding Trip and then the checked Gym on one holder must report no change, so setting
        // the box while binding may not fire checkChanged.
        assertEquals(listOf<Pair<Boolean, Int>>(), changes)
        holder.checkBox.performClick()
        // The click unchecks the row now bound to Gym, so playlist 2 is reported and Trip's 1
        // never is.
        assertEquals(listOf(false to 2), changes)
    }

    @Test
    fun filesAndFoldersThatAreGoneLeaveTheLibrary() {
        val clips = AppRun.makeMedia("Clips", "clip.mp4")
        val home = home("beach.mp4", "city.mkv")
        clips.deleteRecursively()
        File(AppRun.storage, "Movies/city.mkv").delete()
        // A rescan of a folder that no longer exists does nothing.
        Loader.scanDirectory(app, clips.path)
        assertEquals(1, AppRun.broadcasts(CONTRACT.ACTION_LIBRARY_SCAN_STARTED))
        bar(home, 2)
        val folders = home.next<FoldersActivity>()
        layout(folders)
        eventually(null) { file("clip.mp4") }
        // clip.mp4 leaves once the folder list loads, while city.mkv, whose folder still exists,
        // stays until that folder is browsed.
        assertNotNull(file("city.mkv"))
        val list = page(folders, 0).findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view_music_queue)
        eventually(false) { "Clips" in names(list) }
        tap(list, 0)
        val browser = rv(folders.next<FolderBrowserActivity>(), R.id.recycler_view_folder_browser)
        // city.mkv drops out once the browser's rows are read, and beach.mp4, still on disk, is
        // kept.
        eventually(null) { AppRun.rows(browser); file("city.mkv") }
        assertNotNull(file("beach.mp4"))
    }
}
