/*
 * Builds ACTION_VIEW intents, lets the package manager choose the receiving activity and runs it.
 * That is VideoIntentActivity for an http URL and ImplicitVideoActivity for file and content URIs.
 * Each chosen activity finishes at once, and Net.player then plays the NetworkPlayerActivity it
 * started.
 */
package com.brideto.app.network

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.TextView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.ImplicitVideoActivity
import com.brideto.app.services.NetworkService
import com.brideto.app.tabVideo.VideoIntentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** A VIEW intent from another app, as the system resolves and delivers it. */
@RunWith(RobolectricTestRunner::class)
class VideoIntentTest {
    /**
     * Sets the component to whatever resolveActivity picks for this action, data and type; the !!
     * throws when nothing matches.
     */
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
    fun implicitVideoActivityPlaysResolvedFile() {
        AppRun.launch()
        val movies = File(Environment.getExternalStorageDirectory(), "Movies").apply { mkdirs() }
        listOf("a.mp4", "b.mp4").forEach { File(movies, it).writeBytes(ByteArray(4096)) }
        // A document URI from the external storage documents provider, which the loop pairs with
        // Movies/b.mp4.
        val docs = "content://com.android.externalstorage.documents/document/primary%3AMovies%2Fb.mp4"
        for ((uri, name) in listOf(Uri.fromFile(File(movies, "a.mp4")).toString() to "a.mp4", docs to "b.mp4")) {
            val intent = view(uri)
            assertEquals(ImplicitVideoActivity::class.java.name, intent.component!!.className)
            val implicit = Robolectric.buildActivity(ImplicitVideoActivity::class.java, intent).setup().get()
            assertTrue(implicit.isFinishing)
            val p = Net.player(implicit)
            AppRun.idle(1000)
            // For both the file URI and the document URI, the service's URL ends up as the plain
            // file path.
            assertEquals(File(movies, name).path, NetworkService.network_url)
            assertTrue(p.mp.isPlaying)
            assertEquals(name, p.view<TextView>(R.id.tv_name).text.toString())
            // The player is destroyed before the next URI, so the next Net.player call reads the
            // new activity and service starts.
            p.ctrl.pause().stop().destroy()
        }
        // An intent with no data finishes at once and shows the "Loading failed..." toast.
        val empty = Robolectric.buildActivity(ImplicitVideoActivity::class.java, Intent()).setup().get()
        assertTrue(empty.isFinishing)
        assertEquals("Loading failed...", Net.toast())
    }
}
