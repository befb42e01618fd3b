package com.brideto.app.network

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.ImplicitVideoActivity
import com.brideto.app.tabVideo.VideoIntentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Job 12: a VIEW intent from another app, as the system resolves and delivers it. */
@RunWith(RobolectricTestRunner::class)
class VideoIntentTest {
    private fun view(uri: String, type: String = "video/mp4") = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(uri), type)
        .let { it.setClassName(Net.app, Net.app.packageManager.resolveActivity(it, 0)!!.activityInfo.name) }

    @Test
    fun viewIntentPlaysInNetworkPlayer() {
        AppRun.fresh()
        val intent = view("http://127.0.0.1:9/movie.mp4")
        assertEquals(VideoIntentActivity::class.java.name, intent.component!!.className)
        val via = Robolectric.buildActivity(VideoIntentActivity::class.java, intent).setup().get()
        assertTrue(via.isFinishing)
        val p = Net.player(via)
        AppRun.idle(1000)
        assertTrue(p.mp.isPlaying)
        assertEquals("movie.mp4", p.view<TextView>(R.id.tv_name).text.toString())
    }

    @Test
    fun implicitVideoActivityResolvesUriToPath() {
        AppRun.fresh()
        val file = File(AppRun.storage, "Movies/a.mp4")
        val docs = "content://com.android.externalstorage.documents/document/primary%3AMovies%2Fb.mp4"
        for (uri in listOf(Uri.fromFile(file).toString(), docs)) {
            val intent = view(uri)
            assertEquals(ImplicitVideoActivity::class.java.name, intent.component!!.className)
            Robolectric.buildActivity(ImplicitVideoActivity::class.java, intent).setup()
        }
        val resolved = ShadowLog.getLogsForTag("VionUtils").map { it.msg }.filter { it.startsWith("convertedTo=") }
        val ext = Environment.getExternalStorageDirectory().path
        assertEquals(listOf("convertedTo= ${file.path}", "convertedTo= $ext/Movies/b.mp4"), resolved)
        val empty = Robolectric.buildActivity(ImplicitVideoActivity::class.java, Intent()).setup().get()
        assertTrue(empty.isFinishing)
        assertEquals("Loading failed...", Net.toast())
    }
}
