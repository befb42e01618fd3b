package com.brideto.app.library

import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.*
import android.net.Uri
import android.view.View
import com.brideto.app.*
import com.brideto.app.core.*
import com.brideto.app.tabFolders.FoldersActivity
import com.brideto.app.tabVideo.VideoActivity
import com.permissionx.guolindev.dialog.RationaleDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

/** Jobs 1 and 2: the start behind the storage permission, and the library scan. */
@RunWith(RobolectricTestRunner::class)
class StartScanTest {
    private fun counts() = listOf(CONTRACT.ACTION_LIBRARY_SCAN_STARTED, CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED).map { AppRun.broadcasts(it) }

    @Test
    fun grantedOpensStoredHomepage() {
        // 5 has no screen of its own: any value but 2 opens the Videos screen.
        VionUtils.getPrefs(AppRun.app).edit().putInt(CONTRACT.HOMEPAGE_KEY, 5).commit()
        val home = Lib.home("beach.mp4")
        assertTrue(home is VideoActivity)
        assertEquals(listOf("beach.mp4"), Lib.names(Lib.list(home)))
    }

    @Test
    fun deniedShowsRetry() {
        AppRun.fresh()
        // The system's storage permission group, which PermissionX's dialog shows.
        shadowOf(AppRun.app.packageManager).addPermissionGroupInfo(PermissionGroupInfo().apply {
            name = "android.permission-group.STORAGE"; labelRes = android.R.string.ok; icon = android.R.drawable.ic_menu_save })
        val splash = Robolectric.buildActivity(SplashAcitivity::class.java).setup().get()
        val ask = shadowOf(splash).lastRequestedPermission
        splash.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
            IntArray(ask.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        AppRun.idle()
        // PermissionX offers the settings; the user cancels.
        (ShadowDialog.getLatestDialog() as RationaleDialog).negativeButton!!.performClick()
        AppRun.idle(1500)
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(R.id.btn_ask, R.id.tv_ask).map { splash.findViewById<View>(it).visibility })
        assertFalse(splash.isFinishing)
        assertEquals(listOf(0, 0), counts())
    }

    @Test
    fun scanStoresRowsAndMarksLaterFilesNew() {
        val beach = Lib.media("beach.mp4", "65000", "720", "1280")
        AppRun.makeMedia("Movies", "notes.txt")
        Lib.home("song.mp3")
        val v = Lib.file("beach.mp4")!!
        assertEquals(listOf("video", "Movies", beach.parent, beach.path, beach.length(), 65000L, beach.lastModified(), "720", "1280", false),
            listOf(v.type, v.folderName, v.folderPath, v.path, v.size, v.duration, v.dateModified, v.height, v.width, v.isNew))
        assertEquals("audio", Lib.file("song.mp3")!!.type)
        assertNull(Lib.file("notes.txt"))
        assertEquals(listOf(1, 1), counts())
        AppRun.makeMedia("Movies", "city.mkv")
        MyRefreshService.enqueueWork(AppRun.app, null)
        AppRun.runScanJob()
        assertEquals(listOf(true, false), listOf("city.mkv", "beach.mp4").map { Lib.file(it)!!.isNew })
    }

    @Test
    fun mediaScannerBroadcastRescansOneFolder() {
        Lib.home("beach.mp4")
        val movies = AppRun.makeMedia("Movies", "city.mkv")
        AppRun.makeMedia("Other", "elsewhere.mp4")
        val finished = Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, Uri.fromFile(movies))
        AppRun.app.sendBroadcast(finished)
        AppRun.idle()
        assertNotNull(AppRun.app.getSystemService(JobScheduler::class.java).getPendingJob(3451))
        // The manifest's receiver, as the system delivers to it.
        ScannerReceiver().onReceive(AppRun.app, finished)
        assertEquals("scanning file://${movies.path}", ShadowToast.getTextOfLatestToast())
        // The job scheduler hands the service the enqueued work.
        AppRun.runScanJob(Intent(AppRun.app, MyRefreshService::class.java).setData(finished.data))
        assertEquals("Movies", Lib.file("city.mkv")!!.folderName)
        assertNull(Lib.file("elsewhere.mp4"))
        assertEquals(listOf(2, 2), counts())
    }

    @Test
    fun foldersPullToRefreshRescans() {
        val home = Lib.home("beach.mp4")
        Lib.bar(home, 2)
        val folders = AppRun.next(home, FoldersActivity::class.java)
        Lib.layout(folders)
        AppRun.makeMedia("Clips", "new.mp4")
        Lib.pull(Lib.page(folders, 0).findViewById(R.id.swipe_refresh_layout_music_queue))
        AppRun.waitFor { counts() == listOf(2, 2) }
        Lib.eventually(listOf("Clips", "Movies")) { Lib.names(Lib.page(folders, 0).findViewById(R.id.recycler_view_music_queue)) }
    }
}
