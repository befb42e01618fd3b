package com.brideto.app.network

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import androidx.fragment.app.FragmentActivity
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.SleepTimer
import com.brideto.app.services.NetworkService
import com.brideto.app.tabFolders.FoldersActivity
import com.brideto.app.tabVideo.NetworkPlayerActivity
import com.masterwok.opensubtitlesandroid.LocalSubtitleServer
import com.masterwok.opensubtitlesandroid.OpenSubtitlesUrlBuilder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The host's part for this area's tests: the Folders screen's URL bar, the player's service, the subtitle server. */
object Net {
    const val URL = "http://127.0.0.1:9/live/Sintel.mp4"
    val app get() = AppRun.app

    /** From the launcher to the Folders screen: the bottom bar's Folders tab (Queue, Playlists, centre, Folders, Settings). */
    fun folders(): FoldersActivity {
        val home = AppRun.launch()
        home.findViewById<ViewGroup>(R.id.space_nav).getChildAt(3).performClick()
        return AppRun.next(home, FoldersActivity::class.java)
    }

    fun type(folders: Activity, url: String) {
        folders.findViewById<EditText>(R.id.et_url).setText(url)
        folders.findViewById<View>(R.id.btn_play).performClick()
    }

    class Player(val ctrl: ActivityController<NetworkPlayerActivity>, val service: NetworkService) {
        val activity get() = ctrl.get()
        val mp get() = service.mediaPlayer!!
        fun click(id: Int) = activity.findViewById<View>(id).performClick().also { AppRun.idle() }
        fun <T : View> view(id: Int): T = activity.findViewById(id)
        /** A drag of the seek bar by the user. */
        fun seek(ms: Int) = view<SeekBar>(R.id.exo_progress_placeholder).let {
            shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, ms, true)
        }
    }

    /** The system's part of opening the player [from] asked for: NetworkService created, bound, its start delivered. */
    fun player(from: Activity): Player {
        val service = Robolectric.buildService(NetworkService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, NetworkService::class.java), service.get().onBind(Intent()))
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == NetworkPlayerActivity::class.java.name) { "started $intent" }
        val ctrl = Robolectric.buildActivity(NetworkPlayerActivity::class.java, intent).setup()
        val start = shadowOf(app).nextStartedService
        check(start?.component?.className == NetworkService::class.java.name) { "started $start" }
        service.withIntent(start).startCommand(0, 1)
        AppRun.idle()
        return Player(ctrl, service.get())
    }

    /** The stream [url] typed in the Folders screen, playing. */
    fun stream(url: String = URL): Player {
        SleepTimer.cancel()
        val folders = folders()
        type(folders, url)
        return player(folders)
    }

    fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    inline fun <reified T> fragment(activity: FragmentActivity): T =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().single()

    /** Subtitle files served by the local subtitle server; the client's setting points at it. */
    val subtitles: File by lazy {
        val dir = File(System.getProperty("java.io.tmpdir"), "net-subtitles").apply { mkdirs() }
        listOf("Big Buck Bunny.en.srt", "Big Buck Bunny.fr.srt", "Sintel.srt").forEach {
            File(dir, it).writeText("1\n00:00:01,000 --> 00:00:03,000\n$it\n")
        }
        val port = LocalSubtitleServer.start(dir, 0)
        System.setProperty(OpenSubtitlesUrlBuilder.BASE_PROPERTY, "http://127.0.0.1:$port")
        dir
    }
}
