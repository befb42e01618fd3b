/*
 * Drives the app under Robolectric from its launcher, as a user would. Most tests put media files
 * on the host storage, reach the Videos screen through home(), then click views, menus, dialogs
 * and popups. They check the lists shown, the database rows read through dao, the activities and
 * services started, and broadcast counts. List updates land after background work, so most checks
 * go through eventually. settle and layout run before reading views that exist only after a frame
 * or a fragment transaction. A test that needs HostMediaStore sets it up before the action whose
 * system request it later confirms.
 */
package com.brideto.app.library

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.*
import android.graphics.Typeface
import android.net.Uri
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
import com.brideto.app.services.*
import com.brideto.app.settings.SettingsActivity
import com.brideto.app.tabFolders.*
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabPlaylists.*
import com.brideto.app.tabVideo.*
import com.brideto.app.tabVideo.dialogs.PropertiesDialogVideo
import com.google.android.material.tabs.TabLayout
import com.permissionx.guolindev.dialog.RationaleDialog
import java.io.File
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/**
 * Start, library scan, lists, file actions, multi-select and tap to play, each from the launcher as the app
 * joins its parts; the host does only its own part.
 */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    // The start behind the storage permission, and the library scan.
    private fun counts() = listOf(CONTRACT.ACTION_LIBRARY_SCAN_STARTED, CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED).map { AppRun.broadcasts(it) }

    // Denying storage and then cancelling PermissionX's offer of the settings leaves the splash
    // open with its ask button and hint shown. No scan broadcast of either kind is sent.
    @Test
    fun deniedShowsRetry() {
        AppRun.fresh()
        // The system's storage permission group, which PermissionX's dialog shows.
        shadowOf(app.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply {
            // The label and icon point at framework resources, so the group has something to load
            // when it is shown.
            name = "android.permission-group.STORAGE"; labelRes = android.R.string.ok; icon = android.R.drawable.ic_menu_save })
        // The splash is built directly rather than through home(), so its permission request can
        // be answered by hand.
        val splash = Robolectric.buildActivity(SplashAcitivity::class.java).setup().get()
        // The shadow keeps the splash's own request, and its code and permissions are passed back
        // unchanged.
        val ask = shadowOf(splash).lastRequestedPermission
        // One result per requested permission, every one denied, so both arrays have the same
        // length.
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        AppRun.idle()
        // PermissionX offers the settings; the user cancels.
        (ShadowDialog.getLatestDialog() as RationaleDialog).negativeButton!!.performClick()
        AppRun.idle(1500)
        // Both the retry button and its hint must be visible.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.btn_ask, R.id.tv_ask).map { splash.findViewById<View>(it).visibility })
        assertFalse(splash.isFinishing)
        // counts gives [started, completed]. Zero for each means no scan ran.
        assertEquals(listOf(0, 0), counts())
    }

    @Test
    fun grantedScansAndOpensTheHomepage() {
        // The metadata goes in the order duration, height, width: 65000 ms, height 720, width
        // 1280.
        val beach = media("beach.mp4", "65000", "720", "1280")
        // A file that is not media sits in the same folder, and the check below expects it to stay
        // out of the library.
        AppRun.makeMedia("Movies", "notes.txt")
        // 5 has no screen of its own: any value but 2 opens the Videos screen.
        VionUtils.getPrefs(app).edit().putInt(CONTRACT.HOMEPAGE_KEY, 5).commit()
        // song.mp3 goes to Music, and the Videos list shows only the video, even with an unmapped
        // homepage value.
        assertEquals(listOf("beach.mp4"), names(rv(home("song.mp3"))))
        val v = file("beach.mp4")!!
        // Each expected value traces to the file: folderPath is its parent, size its length and
        // duration 65000 as a Long. Height and width stay strings, and isNew is false after the
        // first scan.
        assertEquals(listOf("video", "Movies", beach.parent, beach.path, beach.length(), 65000L, beach.lastModified(), "720", "1280", false),
            listOf(v.type, v.folderName, v.folderPath, v.path, v.size, v.duration, v.dateModified, v.height, v.width, v.isNew))
        assertEquals("audio", file("song.mp3")!!.type)
        assertNull(file("notes.txt"))
        // The launch ran exactly one scan.
        assertEquals(listOf(1, 1), counts())
        AppRun.makeMedia("Movies", "city.mkv")
        // A null intent asks for a full rescan, run through the job.
        MyRefreshService.enqueueWork(app, null)
        AppRun.runScanJob()
        // Only the file added after the first scan is marked new.
        assertEquals(listOf(true, false), listOf("city.mkv", "beach.mp4").map { file(it)!!.isNew })
    }

    @Test
    fun mediaScannerBroadcastRescansOneFolder() {
        home("beach.mp4")
        val movies = AppRun.makeMedia("Movies", "city.mkv")
        AppRun.makeMedia("Other", "elsewhere.mp4")
        // The data is the file URI of the Movies folder, not of a single file.
        val finished = Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(movies))
        app.sendBroadcast(finished)
        AppRun.idle()
        // Sending the broadcast to the app alone leaves a job pending under this id.
        assertNotNull(app.getSystemService(JobScheduler::class.java).getPendingJob(3451))
        // The manifest's receiver, as the system delivers to it.
        ScannerReceiver().onReceive(app, finished)
        // The toast text is "scanning " followed by the broadcast's data URI.
        assertEquals("scanning file://${movies.path}", ShadowToast.getTextOfLatestToast())
        // The job scheduler hands the service the enqueued work.
        AppRun.runScanJob(Intent(app, MyRefreshService::class.java).setData(finished.data))
        // city.mkv in the named folder is found, while elsewhere.mp4 in Other is not. The rescan
        // stays within that one folder.
        assertEquals("Movies", file("city.mkv")!!.folderName)
        assertNull(file("elsewhere.mp4"))
        // Two of each: the launch scan plus this one.
        assertEquals(listOf(2, 2), counts())
    }

    @Test
    fun foldersPullToRefreshRescans() {
        val home = home("beach.mp4")
        // Bar item 2 opens the Folders screen, as the mapping in videoRowsBarAndRatePrompt shows.
        bar(home, 2)
        val folders = home.next<FoldersActivity>()
        // Without a layout pass, the pager has not made its pages, and page() would find no
        // fragment.
        layout(folders)
        AppRun.makeMedia("Clips", "new.mp4")
        // pull calls the refresh listener directly instead of acting out a swipe gesture.
        pull(page(folders, 0).findViewById(R.id.swipe_refresh_layout_music_queue))
        // Waits until a second scan has both started and completed.
        AppRun.waitFor { counts() == listOf(2, 2) }
        // The new folder Clips must show up before Movies.
        eventually(listOf("Clips", "Movies")) { names(page(folders, 0).findViewById(R.id.recycler_view_music_queue)) }
    }

    // The Videos screen, search, folders and playlists.
    private fun tabs(a: Activity, id: Int) = a.findViewById<TabLayout>(id).run { (0 until tabCount).map { getTabAt(it)!!.text!!.trim() } }

    @Test
    fun videoRowsBarAndRatePrompt() {
        // 3725000 ms is 3725 s, that is 1 h 2 min 5 s, which the row shows as "01:02:05". Height
        // 1080 shows as "1080p".
        media("beach.mp4", "3725000", "1080", "1920")
        // These stored launch count and first-launch time, six days back, are what make this
        // launch show the rate dialog.
        app.getSharedPreferences("five_star_me", 0).edit().putInt("launches", 9)
            .putLong("first_launch", System.currentTimeMillis() - 6 * 86_400_000L).commit()
        val home = home("song.mp3")
        assertEquals("Rate this app", shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).title)
        // A row's texts are name, folder, "height p | size" and duration.
        assertEquals(listOf(listOf("beach.mp4", "Movies", "1080p | 10.00 KB", "01:02:05")), rows(rv(home)))
        AppRun.makeMedia("Movies", "city.mkv")
        MyRefreshService.enqueueWork(app, null)
        AppRun.runScanJob()
        // A file with no metadata shows "N/A" and "00:00". Being added after the first scan, it
        // also carries "NEW".
        eventually(listOf("city.mkv", "Movies", "N/A | 9.00 KB", "00:00", "NEW")) { rows(rv(home)).getOrNull(1) }
        // Bar items 0 to 3 start the four tab screens, and -1, the centre button, starts the
        // player. started() reads each start in turn.
        mapOf(0 to MusicActivity::class, 1 to PlaylistsActivity::class, 2 to FoldersActivity::class, 3 to SettingsActivity::class,
            -1 to VlcPlayerActivity::class).forEach { (item, screen) -> bar(home, item); assertEquals(screen.java.name, started(home)) }
        // After moving to the other screens, the Videos screen is finishing.
        assertTrue(home.isFinishing)
    }

    @Test
    fun sortPullAndGridList() {
        // Names sort by default: a, bb, cccc.
        val home = home("bb.mp4", "a.mp4", "cccc.mkv")
        val list = rv(home)
        assertEquals(listOf("a.mp4", "bb.mp4", "cccc.mkv"), names(list))
        // Clicks the given radio buttons, in order, in the latest sort dialog.
        fun sort(vararg choices: Int) = (ShadowDialog.getLatestDialog() as SortDialog).also { d ->
            choices.forEach { d.findViewById<RadioButton>(it).performClick() }
        }
        shadowOf(home).clickMenuItem(R.id.item_sort)
        // Size descending, applied with the refresh button.
        sort(R.id.rb_by_size, R.id.rb_by_descending).findViewById<View>(R.id.btn_refresh_lists).performClick()
        eventually(listOf("cccc.mkv", "bb.mp4", "a.mp4")) { names(list) }
        // A choice closed without the button is stored; the next pull applies it.
        shadowOf(home).clickMenuItem(R.id.item_sort)
        // Ascending is chosen but the dialog is cancelled. The order does not change until the
        // next pull.
        sort(R.id.rb_by_ascending).cancel()
        settle()
        assertEquals(listOf("cccc.mkv", "bb.mp4", "a.mp4"), names(list))
        // Two pulls in quick succession: the second list update diffs against what the first left.
        repeat(2) { pull(home.findViewById(R.id.swipe_refresh_layout)) }
        // Gives both refreshes time to post before the order is checked.
        Thread.sleep(500)
        // The stored ascending choice now applies: a, bb, cccc.
        eventually(listOf("a.mp4", "bb.mp4", "cccc.mkv")) { names(list) }
        // Once both refreshes are done, the spinner is off.
        assertFalse(home.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)

        shadowOf(home).clickMenuItem(R.id.item_grid_list)
        // The first toggle gives a 3-span grid and stores false as the list type.
        assertEquals(3 to false, (list.layoutManager as GridLayoutManager).spanCount to VionUtils.getListType(home))
        assertEquals("a.mp4", names(list)[0])
        shadowOf(home).clickMenuItem(R.id.item_grid_list)
        // Toggling again gives back a layout manager that is not a grid, with list type true.
        assertTrue(list.layoutManager !is GridLayoutManager && VionUtils.getListType(home))
    }

    @Test
    fun searchTabsFollowTypedText() {
        val home = home("Beach day.mp4", "city.mkv", "beach song.mp3", "rain.mp3")
        shadowOf(home).clickMenuItem(R.id.item_search)
        val search = home.next<SearchActivity>()
        // Lays out the search screen, then returns one list per SearchVideosFragment in fragment
        // order: videos, then audios.
        val lists = {
            layout(search)
            search.supportFragmentManager.fragments.filterIsInstance<SearchVideosFragment>()
                .map { it.requireView().findViewById<RecyclerView>(R.id.recycler_view_music_queue) }
        }
        // "EACH" matches "Beach day.mp4" and "beach song.mp3" whatever the case, and matches
        // neither city.mkv nor rain.mp3.
        search.findViewById<EditText>(R.id.et_search).setText("EACH")
        eventually(listOf(listOf("Beach day.mp4"), listOf("beach song.mp3"))) { lists().map { names(it) } }
        // Each tab holds one kind of media, named in the tab's title.
        assertEquals(listOf("Videos", "Audios"), tabs(search, R.id.tab_layout_search))
        val name = row(lists()[0], 0).findViewById<TextView>(com.dalvolix.mzplayer.R.id.tv_name).text as Spanned
        val bold = name.getSpans(0, name.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        // The bold span runs from index 1 to 5, exclusive, covering "each" inside "Beach".
        assertEquals(1 to 5, name.getSpanStart(bold) to name.getSpanEnd(bold))
        // Only names match: the folder "Movies" gives nothing.
        search.findViewById<EditText>(R.id.et_search).setText("mov")
        // Both lists must end up empty.
        eventually(listOf(listOf<String>(), listOf())) { lists().map { names(it) } }
    }

    @Test
    fun foldersOpenShareAddToPlaylistAndDelete() {
        val store = mediaStore()
        val home = home("beach.mp4", "song.mp3")
        // Made straight through dao. The check below expects this first playlist to have id 1.
        io { dao.createPlaylist(ModelPlaylist(0, "Trip")) }
        bar(home, 2)
        val folders = home.next<FoldersActivity>()
        layout(folders)
        // The Folders screen has Video and Audio tabs, in that order.
        assertEquals(listOf("Video", "Audio"), tabs(folders, R.id.tab_layout))
        val videoFolders = page(folders, 0).findViewById<RecyclerView>(R.id.recycler_view_music_queue)
        eventually(listOf("Movies")) { names(videoFolders) }
        eventually(listOf("Music")) { names(page(folders, 1).findViewById(R.id.recycler_view_music_queue)) }
        // Tapping a folder opens a browser titled with the folder's name.
        tap(videoFolders, 0)
        val browser = folders.next<FolderBrowserActivity>()
        assertEquals("Movies", browser.title)
        eventually(listOf("beach.mp4")) { names(rv(browser, com.dalvolix.mzplayer.R.id.recycler_view_folder_browser)) }

        more(videoFolders, 0)
        // A folder's popup menu hides rename.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().menu.findItem(R.id.item_rename).isVisible)
        popup(R.id.item_share)
        settle()
        // Sharing the folder shares its single file.
        assertEquals(1, shared(folders).size)
        more(videoFolders, 0)
        popup(R.id.item_add_to_playlist)
        settle()
        // Picks the first playlist in the dialog that was added last.
        tap(top(folders).findViewById(R.id.recycler_view_properties), 0)
        // Playlist 1 now holds beach.mp4's database id.
        eventually(listOf(1 to file("beach.mp4")!!.id)) { items() }
        more(videoFolders, 0)
        popup(R.id.item_delete)
        // Delete goes through request 101. HostMediaStore deletes the requested files when it
        // confirms.
        assertEquals(101, store.confirm(folders))
        eventually(listOf<String>()) { names(videoFolders) }
        // The file is gone from storage and from the database.
        assertFalse(File(AppRun.storage, "Movies/beach.mp4").exists())
        assertNull(file("beach.mp4"))
    }

    @Test
    fun playlistsBuiltInListsAndOwnPlaylists() {
        val home = home("beach.mp4", "song.mp3")
        bar(home, 1)
        val playlists = home.next<PlaylistsActivity>()
        layout(playlists)
        val tab = page(playlists, 0)
        val options = tab.findViewById<RecyclerView>(R.id.rv_builtin_options)
        // Five built-in options, each ending in " videos".
        assertEquals(listOf("All", "Favourites", "Recently added", "Most played", "Not played").map { "$it videos" }, names(options))
        tap(options, 0)
        // Option 0 opens the browser for all videos.
        val all = playlists.next<OptionBrowserActivity>()
        assertEquals("All videos", all.title)
        eventually(listOf("beach.mp4")) { names(rv(all, R.id.recycler_view_folder_browser)) }

        val own = tab.findViewById<RecyclerView>(R.id.rv_playlists_music)
        val create = tab.findViewById<View>(R.id.btn_create_playlist)
        create.performClick()
        // OK with an empty name leaves the list of own playlists empty.
        ok("")
        assertEquals(listOf<String>(), names(own))
        create.performClick()
        ok("Trip")
        // A new playlist shows its name and a count of "0 videos".
        eventually(listOf(listOf("Trip", "0 videos"))) { rows(own) }
        tap(own, 0)
        val trip = playlists.next<VideoPlaylistActivity>()
        assertEquals("Trip", trip.title)
        // An empty playlist shows its empty hint.
        eventually(View.VISIBLE) { trip.findViewById<View>(R.id.tv_empty_list_hint).visibility }
        more(own, 0)
        // The dialog from the row's more button is confirmed without typing, and the playlist goes
        // away.
        ok()
        eventually(listOf<String>()) { names(own) }
    }

    // One file's actions, multi-select, and tap to play.
    /** Opens row [row]'s action sheet and presses [button] (0: none). */
    private fun sheet(home: VideoActivity, row: Int, button: Int = 0) = top(home.also { more(rv(it), row); settle() })
        .also { if (button != 0) it.findViewById<View>(button).performClick(); settle() }

    // Reads the queue of one media type as name, position and whether it is playing.
    private fun queue(type: String = "video") = io { dao.getQueueList(type) }.map { Triple(it.name, it.positionInQueue, it.isPlaying) }
    private fun exists(name: String) = File(AppRun.storage, "Movies/$name").exists()

    @Test
    fun propertiesShareAndPlaylists() {
        val store = mediaStore()
        // 65000 ms is 65 s, which the properties dialog shows as "01:05", with no hour part.
        val beach = media("beach.mp4", "65000", "720", "1280")
        val home = home()
        io { listOf("Trip", "Gym").forEach { dao.createPlaylist(ModelPlaylist(0, it)) } }
        // The sheet's title is the file's name.
        assertEquals("beach.mp4", sheet(home, 0, R.id.button_properties).findViewById<TextView>(R.id.bottom_sheet_title).text)
        val props = (ShadowDialog.getLatestDialog() as PropertiesDialogVideo).findViewById<RecyclerView>(R.id.recycler_view_properties)
        // Rows come in adapter order. The empty lists are rows with no text, and resolution reads
        // height X width.
        assertEquals(listOf(listOf("Name", "beach.mp4"), listOf("Folder name", "Movies"), listOf("Full location", beach.path),
            listOf("Size", "10.00 KB"), listOf(), listOf("Duration", "01:05"), listOf("Resolution", "720 X 1280"), listOf(),
            listOf("Modified", VionUtils.getDate(beach.lastModified(), "dd-MM-yyyy"))), rows(props))
        sheet(home, 0, R.id.button_share)
        // The shared URI ends with the id that HostMediaStore gave this file's path.
        assertEquals(listOf("content://media/external/video/media/${store.id(beach.path)}"), shared(home).map { it.toString() })

        sheet(home, 0, R.id.button_playlists)
        val boxes = top(home).findViewById<RecyclerView>(R.id.recycler_view_properties)
        // Playlists are listed in the order they were made.
        eventually(listOf("Trip", "Gym")) { names(boxes) }
        // Row 1 is Gym, the second playlist, so the file joins playlist 2.
        view(boxes, 1, R.id.checkbox).performClick()
        eventually(listOf(2 to file("beach.mp4")!!.id)) { items() }
        // A second click on the same box takes the file out again.
        view(boxes, 1, R.id.checkbox).performClick()
        eventually(listOf()) { items() }
    }

    @Test
    fun sheetAndPlaylistsDialogCloseWhenTheScreenIsRecreated() {
        // recreate() makes a new activity, so the one resumed VideoActivity after it is found
        // through the lifecycle registry.
        fun recreated(a: VideoActivity) = a.recreate().let { settle(); ActivityLifecycleMonitorRegistry.getInstance()
            .getActivitiesInStage(Stage.RESUMED).filterIsInstance<VideoActivity>().single() }
        // The sheet is open during recreation, and the new screen must still show its one row.
        val home = recreated(home("beach.mp4").also { sheet(it, 0) })
        eventually(1) { rv(home).adapter!!.itemCount }
        val again = recreated(home.also { sheet(it, 0, R.id.button_playlists) })
        // With the playlists dialog open during recreation, no DialogFragment is left afterwards.
        assertEquals(listOf<Any>(), again.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>())
    }

    @Test
    fun renameAndDeleteThroughSystemRequests() {
        val store = mediaStore()
        val home = home("beach.mp4", "city.mkv")
        sheet(home, 0, R.id.button_rename)
        // The rename goes through write request 102, and HostMediaStore's update renames the file
        // on disk.
        ok("sunset.mp4")
        assertEquals(102, store.confirm(home))
        // Sorting by name puts city.mkv first.
        eventually(listOf("city.mkv", "sunset.mp4")) { names(rv(home)) }
        assertEquals(listOf(false, true), listOf("beach.mp4", "sunset.mp4").map { exists(it) })
        // The database path follows the new name.
        assertEquals(File(AppRun.storage, "Movies/sunset.mp4").path, file("sunset.mp4")!!.path)
        // Row 0 is now city.mkv.
        sheet(home, 0, R.id.button_delete)
        assertEquals(101, store.confirm(home))
        eventually(listOf("sunset.mp4")) { names(rv(home)) }
        // The deleted file is gone from storage and from the database.
        assertEquals(listOf(false, null), listOf(exists("city.mkv"), file("city.mkv")))
    }

    @Test
    fun playNextAppendAndPlayAsAudio() {
        val home = home("a.mp4", "b.mp4", "c.mp4")
        // On an empty queue, play next starts it with this file, playing.
        sheet(home, 0, R.id.button_insert_next)
        // On an empty queue, a.mp4 sits at position 0 and is playing.
        eventually(listOf(Triple("a.mp4", 0, true))) { queue() }
        sheet(home, 1, R.id.button_append)
        // Append puts b.mp4 at the end without playing it.
        eventually(listOf(Triple("a.mp4", 0, true), Triple("b.mp4", 1, false))) { queue() }
        sheet(home, 2, R.id.button_insert_next)
        // Play next puts c.mp4 at position 1, straight after the playing item.
        eventually(1) { queue().find { it.first == "c.mp4" }?.second }
        eventually("This media will play next in the current queue") { ShadowToast.getTextOfLatestToast() }
        sheet(home, 1, R.id.button_play_as_audio)
        // Play as audio replaces the queue with b.mp4 alone.
        eventually(listOf("b.mp4")) { queue().map { it.first } }
        // The player service is started, and exactly one play-video broadcast is sent.
        assertEquals(VlcService::class.java.name to 1, service() to AppRun.broadcasts(CONTRACT.ACTION_PLAY_VIDEO))
    }

    @Test
    fun multiSelect() {
        val store = mediaStore()
        val home = home("a.mp4", "b.mp4", "c.mp4", "d.mp4")
        io { dao.createPlaylist(ModelPlaylist(0, "Trip")) }
        val list = rv(home)
        val bar = home.findViewById<View>(R.id.layout_select_mode)
        val count = { home.findViewById<TextView>(R.id.tv_count).text.toString() }
        fun press(id: Int) = home.findViewById<View>(id).performClick()
        fun pick(item: Int) = press(R.id.btn_options).also { popup(item) }

        // A long press on row 1 starts select mode with one row selected.
        view(list, 1).performLongClick()
        assertEquals(View.VISIBLE to "1", bar.visibility to count())
        // Select below takes rows 1 to 3: 3.
        pick(R.id.item_select_below)
        assertEquals("3", count())
        // Select above adds row 0: 4.
        pick(R.id.item_select_above)
        assertEquals("4", count())
        press(R.id.btn_cancel)
        // Cancel hides the selection bar.
        assertEquals(View.GONE, bar.visibility)
        view(list, 2).performLongClick()
        pick(R.id.item_select_all)
        tap(list, 1)
        tap(list, 3)
        // After select all, tapping rows 1 and 3 clears them, leaving a and c: 2.
        assertEquals("2", count())
        press(R.id.btn_share)
        assertEquals(2, shared(home).size)
        press(R.id.btn_add_to_playlist)
        settle()
        tap(top(home).findViewById(R.id.recycler_view_properties), 0)
        // Both selected files join playlist 1. Sorting by id makes the order fixed.
        eventually(listOf("a.mp4", "c.mp4").map { 1 to file(it)!!.id }) { items().sortedBy { it.second } }
        press(R.id.btn_delete)
        // A batch delete goes through request 101 as well.
        assertEquals(101, store.confirm(home))
        eventually(listOf("b.mp4", "d.mp4")) { names(list) }
        // Only the selected files are deleted, and select mode ends.
        assertEquals(listOf(false, true, View.GONE), listOf(exists("a.mp4"), exists("b.mp4"), bar.visibility))
        // Deleted files leave their playlists too.
        eventually(listOf()) { items() }
    }

    @Test
    fun tapPlaysTheShownList() {
        val home = home("a.mp4", "b.mp4", "song.mp3")
        // Tapping b queues the whole shown list: a and b, with b playing.
        tap(rv(home), 1)
        AppRun.waitFor { AppRun.broadcasts(CONTRACT.ACTION_PLAY_VIDEO) == 1 }
        assertEquals(VlcPlayerActivity::class.java.name, started(home))
        // song.mp3 is not in the video queue, since it was not in the shown list.
        assertEquals(listOf(Triple("a.mp4", 0, false), Triple("b.mp4", 1, true)), queue())
        bar(home, 1)
        val playlists = home.next<PlaylistsActivity>()
        layout(playlists)
        // Page 1 holds the audio options, and option 0 lists all audios.
        tap(page(playlists, 1).findViewById(R.id.rv_builtin_options), 0)
        val browse = playlists.next<OptionBrowserActivity>()
        val audios = rv(browse, R.id.recycler_view_folder_browser)
        eventually(listOf("song.mp3")) { names(audios) }
        tap(audios, 0)
        AppRun.waitFor { AppRun.broadcasts(CONTRACT.ACTION_PLAY_MUSIC) == 1 }
        // An audio tap starts the music service and the music screen.
        assertEquals(listOf(CustomMusicService::class.java.name, MusicActivity::class.java.name), listOf(service(), started(browse)))
        assertEquals(listOf(Triple("song.mp3", 0, true)), queue("audio"))
    }
}
