package com.brideto.app.music

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.services.CustomMusicService
import com.brideto.app.tabFolders.FolderBrowserActivity
import com.brideto.app.tabFolders.FolderFragment
import com.brideto.app.tabFolders.FoldersActivity
import com.brideto.app.tabMusic.MusicActivity
import com.brideto.app.tabMusic.MusicNowPlayingFragment
import com.brideto.app.tabMusic.MusicQueueFragment
import com.luseen.spacenavigation.SpaceNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import java.io.File

/** The music journey from the launcher, and the system's part of the music service. */
object MusicRun {
    const val SONG_MS = 600_000L
    val songs = listOf("alpha.mp3", "beta.mp3", "gamma.mp3")
    lateinit var folders: FoldersActivity
    private var ctl: ServiceController<CustomMusicService>? = null
    val service: CustomMusicService get() = ctl!!.get()
    val dao get() = VionDatabase.getInstance(AppRun.app).DAO

    /** The bottom bar's item [index] (0 Queue .. 3 Settings; the centre button sits in the middle). */
    fun tapBar(from: Activity, index: Int) =
        from.findViewById<SpaceNavigationView>(R.id.space_nav)!!.getChildAt(if (index < 2) index else index + 1).performClick()

    fun tapRow(list: RecyclerView, position: Int) {
        AppRun.rows(list)
        list.getChildAt(position).findViewById<View>(R.id.root_view).performClick()
    }

    /** AppRun.launch(), with no service left from an earlier test. */
    fun launch(): Activity {
        ctl = null
        return AppRun.launch()
    }

    /** Launches the app on Music/[songs] (SONG_MS each), then Folders, its Audio tab and the Music folder. */
    fun folder(): FolderBrowserActivity {
        val dir = AppRun.makeMedia("Music", *songs.toTypedArray())
        songs.forEach { ShadowMediaMetadataRetriever.addMetadata(File(dir, it).path, MediaMetadataRetriever.METADATA_KEY_DURATION, "$SONG_MS") }
        val home = launch()
        tapBar(home, 2)
        folders = AppRun.next(home, FoldersActivity::class.java)
        folders.findViewById<ViewPager>(R.id.view_pager)!!.currentItem = 1
        AppRun.settle()
        tapRow(folders.supportFragmentManager.fragments.filterIsInstance<FolderFragment>()[1].requireView().findViewById(R.id.recycler_view_music_queue), 0)
        return AppRun.next(folders, FolderBrowserActivity::class.java).also { AppRun.settle() }
    }

    /** Taps row [position] of a list and opens the MusicActivity it asks for. */
    fun tapToPlay(from: Activity, list: RecyclerView, position: Int): MusicActivity {
        tapRow(list, position)
        AppRun.waitFor { shadowOf(from).peekNextStartedActivity() != null }
        return open(from)
    }

    /** The app from its launcher to [name] playing in MusicActivity. */
    fun play(name: String = "beta.mp3"): MusicActivity {
        val browser = folder()
        val m = tapToPlay(browser, browser.findViewById(R.id.recycler_view_folder_browser)!!, songs.indexOf(name))
        AppRun.waitFor { service.isPlaying.value == true && row(name).timesPlayed == 1 }
        return m
    }

    /** Starts the MusicActivity [from] asked for, with the service it starts and binds. */
    fun open(from: Activity): MusicActivity {
        host()
        return AppRun.next(from, MusicActivity::class.java).also { AppRun.settle(); host(); AppRun.settle() }
    }

    /** The system: creates the service on its first start or bind, and delivers each startService. */
    fun host(): CustomMusicService {
        if (ctl == null) {
            ctl = Robolectric.buildService(CustomMusicService::class.java).create()
            shadowOf(AppRun.app).setComponentNameAndServiceForBindService(
                ComponentName(AppRun.app, CustomMusicService::class.java), service.onBind(Intent()))
        }
        while (true) {
            val i = shadowOf(AppRun.app).nextStartedService ?: break
            if (i.component?.className == CustomMusicService::class.java.name) ctl!!.withIntent(i).startCommand(0, 1)
        }
        return service
    }

    fun now(m: MusicActivity): View = m.supportFragmentManager.fragments.first { it is MusicNowPlayingFragment }.requireView()
    fun queuePage(m: MusicActivity): RecyclerView = m.supportFragmentManager.fragments.first { it is MusicQueueFragment }
        .requireView().findViewById(R.id.recycler_view_music_queue)

    fun click(m: MusicActivity, id: Int) {
        now(m).findViewById<View>(id).performClick()
        AppRun.settle()
    }

    fun row(name: String): ModelGenericFile = AppRun.io { dao.getAllAudios() }.first { it.name == name }
    fun queue(): List<String?> = AppRun.io { dao.getQueueList("audio") }.map { it.name }
    fun playing(): String? = AppRun.io { dao.getAllAudios() }.singleOrNull { it.isPlaying }?.name

    /** Waits until [name] is the playing row and the service has loaded it. */
    fun waitPlaying(name: String) = AppRun.waitFor { playing() == name && service.currentSong?.value?.name == name }

    fun notification(): Notification? =
        shadowOf(AppRun.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1)

    /** Taps the notification's action [title]. */
    fun action(title: String) {
        notification()!!.actions.first { it.title == title }.actionIntent.send()
        AppRun.settle()
    }

    /** Android's media session service delivering a headset button press (down and up) to the app's session. */
    fun mediaButton(key: Int) {
        val session = CustomMusicService::class.java.getDeclaredField("mediaSession").apply { isAccessible = true }
            .get(service) as MediaSessionCompat
        val dispatch = MediaSession::class.java.getDeclaredMethod("dispatchMediaButton",
            MediaSessionManager.RemoteUserInfo::class.java, Intent::class.java).apply { isAccessible = true }
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP))
            dispatch.invoke(session.mediaSession, MediaSessionManager.RemoteUserInfo("android", 0, 1000),
                Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, key)))
        AppRun.settle()
    }

    /** Lets the current song play its last 100 ms (the playing screen's animation runs the clock, so songs are long). */
    fun toEnd() {
        service.mediaPlayer!!.setTime(SONG_MS - 100)
        AppRun.idle(300)
        AppRun.settle()
    }
}

/** The host's MediaStore, as far as sharing asks it: every file has id 7. */
class HostMediaStore : ContentProvider() {
    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
        MatrixCursor(arrayOf(MediaStore.MediaColumns._ID)).apply { addRow(arrayOf(7L)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
