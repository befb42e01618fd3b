/*
 * Test helpers that drive the video player from outside the app. They create three videos in
 * Movies, launch, tap a home row, then do the system's part of opening VlcPlayerActivity and
 * VlcService, and wrap both in Player. Database queries go through AppRun.io, while notification,
 * actions, toast and send read or prod the app from outside. Player's click, play and drag settle
 * AppRun afterwards so that the assertions see posted work done.
 */
package com.brideto.app.player

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.services.VlcService
import com.brideto.app.tabVideo.VlcPlayerActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/** The video player's journey from the launcher, and the host's part of it (VlcService created, bound, started). */
object Vlc {
    val NAMES = arrayOf("Alpha.mp4", "Bravo.mp4", "Charlie.mp4")
    val app get() = AppRun.app

    /**
     * Keeps both controllers so tests can drive the activity and service lifecycles; mp throws
     * once the service has released its media player.
     */
    class Player(val ctrl: ActivityController<VlcPlayerActivity>, val sc: ServiceController<VlcService>) {
        val activity get() = ctrl.get()
        val service get() = sc.get()
        val mp get() = service.mediaPlayer!!
        fun click(id: Int) = activity.findViewById<View>(id).performClick().also { AppRun.settle() }
        fun <T : View> view(id: Int): T = activity.findViewById(id)
        fun text(id: Int) = view<TextView>(id).text.toString()
        fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
        fun on(id: Int) = view<View>(id).isActivated
        fun icon(id: Int) = shadowOf(view<ImageView>(id).drawable).createdFromResId
        fun name() = text(R.id.tv_name)
        /** Waits until [name] plays; [go] first taps [id]. */
        fun await(name: String?) = AppRun.waitFor { name() == name && mp.isPlaying }.also { AppRun.settle() }
        fun go(id: Int, name: String?) = click(id).also { await(name) }
        /** A drag of the seek bar by the user. */
        fun seek(ms: Int) = view<SeekBar>(R.id.exo_progress_placeholder).let {
            // Calls the bar's listener directly with fromUser true, as a drag would, without
            // setting the bar's own progress.
            shadowOf(it).onSeekBarChangeListener.onProgressChanged(it, ms, true)
        }
        fun play(ms: Long) = AppRun.idle(ms).also { AppRun.settle() }
        /** A one-finger drag on the video from (x, y) by (dx, dy), in [steps] moves. */
        fun drag(x: Float, y: Float, dx: Float, dy: Float, steps: Int = 4) {
            // Events are 20 ms apart and positions step linearly; with dx 80 and 4 steps, each
            // move is 20 px and ACTION_UP lands at x + 80.
            val layout = view<View>(R.id.video_layout)
            val t = SystemClock.uptimeMillis()
            fun send(action: Int, i: Int) = layout.dispatchTouchEvent(
                MotionEvent.obtain(t, t + i * 20L, action, x + dx * i / steps, y + dy * i / steps, 0))
            send(MotionEvent.ACTION_DOWN, 0)
            (1..steps).forEach { send(MotionEvent.ACTION_MOVE, it) }
            send(MotionEvent.ACTION_UP, steps)
            AppRun.settle()
        }
    }

    /**
     * playing() requires exactly one video row to be flagged as playing; queue() gives the names
     * in the queue of type "video".
     */
    fun videos() = AppRun.io { VionDatabase.getInstance(app).DAO.getAllVideos() }
    fun queue() = AppRun.io { VionDatabase.getInstance(app).DAO.getQueueList("video") }.map { it.name }
    fun playing() = videos().single { it.isPlaying }

    fun launch(): Activity = AppRun.makeMedia("Movies", *NAMES).let { AppRun.launch() }

    /** Launches the app on the videos made in Movies and taps the home list's row [row]. */
    fun open(row: Int = 0): Player {
        val home = launch()
        tapRow(home, row)
        // Waits until the tapped row has asked for the player activity, peeking so the intent
        // stays for player() to consume.
        AppRun.waitFor { shadowOf(home).peekNextStartedActivity() != null }
        return player(home)
    }

    fun tapRow(home: Activity, row: Int, id: Int = R.id.root_view) {
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        AppRun.rows(list)
        list.getChildAt(row).findViewById<View>(id).performClick()
        AppRun.settle()
    }

    /** The system's part of opening the player [from] asked for: VlcService created and bound, its start delivered. */
    fun player(from: Activity): Player {
        // The bind mapping is registered before the activity is set up so that its bindService
        // receives this service's binder. Then the activity intent and the service start are taken
        // from the recorded starts, and the helper returns only once playback has begun.
        val sc = Robolectric.buildService(VlcService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VlcService::class.java), sc.get().onBind(Intent()))
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component?.className == VlcPlayerActivity::class.java.name) { "started $intent" }
        val ctrl = Robolectric.buildActivity(VlcPlayerActivity::class.java, intent).setup()
        sc.withIntent(startedService()).startCommand(0, 1)
        AppRun.waitFor { sc.get().mediaPlayer?.isPlaying == true }
        AppRun.settle()
        return Player(ctrl, sc)
    }

    fun startedService(): Intent = shadowOf(app).nextStartedService.also {
        check(it?.component?.className == VlcService::class.java.name) { "started $it" }
    }

    /**
     * Notification id 2, or null when none is posted, as after the notification's pause action.
     */
    fun notification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(2)

    fun actions() = notification()!!.actions.map { it.title.toString() }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /**
     * Settles after broadcasting so receivers have run before the caller checks anything.
     */
    fun send(action: String) = app.sendBroadcast(Intent(action)).also { AppRun.settle() }

    /**
     * Prefix of the app's broadcast action names, joined to names such as ACTION_KILL_APPLICATION.
     */
    const val A = "com.mzplayer.app."
}
