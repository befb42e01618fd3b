/*
 * Plays the three Movies videos through Vlc.open and checks VlcPlayerActivity and VlcService
 * together. Covered are queue order, transport buttons, seek limits, repeat modes at the end of a
 * 60-second video, stored resume positions, the favourite flag and notification actions. Also
 * covered are background play, picture-in-picture, audio interruptions, kill broadcasts, the sleep
 * timer and audio-only play. After each step, state is read back through the database with
 * Vlc.playing and Vlc.queue, and time moves only through Player.play or AppRun.
 */
package com.brideto.app.player

import android.app.Notification
import android.content.pm.PackageManager
import android.media.AudioManager
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.SleepTimer
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.services.VlcService
import com.brideto.app.tabVideo.VideoBottomSheetFragment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The video player from the tapped row: transport, seeking, the end of a video, resume, favourite, and VlcService's
 * notification, background play, interruptions, closing, and play as audio. */
@RunWith(RobolectricTestRunner::class)
class VlcPlayerTest {
    @Test
    fun tappedRowPlaysWithTheListAsQueue() {
        // Row 1 is tapped, so the queue holds the whole list and its second entry plays first with
        // a play count of 1.
        val p = Vlc.open(1)
        val q = Vlc.queue()
        val now = Vlc.playing()
        assertEquals(q[1], now.name)
        assertEquals(now.name to 1, p.name() to now.timesPlayed)
        p.play(2000)
        assertEquals(2000L, p.mp.time)
        assertEquals("00:02 01:00", p.text(R.id.exo_position) + " " + p.text(R.id.exo_duration))
        // Starting video playback is expected to broadcast the kill-music-service action.
        assertTrue(AppRun.broadcasts(Vlc.A + "ACTION_KILL_MUSIC_SERVICE") > 0)
    }

    @Test
    fun toggleButtonPausesAndPlays() {
        val p = Vlc.open()
        p.click(R.id.btn_toggle)
        assertFalse(p.mp.isPlaying)
        assertEquals(R.drawable.ic_play, p.icon(R.id.btn_toggle))
        // While paused at 0, three seconds on the clock leave the position at 0.
        p.play(3000)
        assertEquals(0L, p.mp.time)
        p.click(R.id.btn_toggle)
        assertTrue(p.mp.isPlaying)
        assertEquals(R.drawable.ic_pause, p.icon(R.id.btn_toggle))
    }

    @Test
    fun previousAndNextWalkTheQueue() {
        val p = Vlc.open()
        val q = Vlc.queue()
        // Previous on the first entry keeps it playing and adds no play; next wraps from last to
        // first. The counts end as q[0] 3 (open, previous, wrap), q[1] 2 and q[2] 1.
        p.click(R.id.btn_prev)
        assertEquals(q[0], Vlc.playing().name)
        p.go(R.id.btn_next, q[1])
        p.go(R.id.btn_prev, q[0])
        p.go(R.id.btn_next, q[1])
        p.go(R.id.btn_next, q[2])
        p.go(R.id.btn_next, q[0])
        assertEquals(listOf(3, 2, 1), Vlc.videos().sortedBy { q.indexOf(it.name) }.map { it.timesPlayed })
    }

    @Test
    fun seekByBarDragAndTenSecondButtons() {
        val p = Vlc.open()
        // From 20 s, forward reaches 30 s, rewind returns to 20 s and a bar seek goes to 45 s. An
        // 80 px drag right adds 2 s (47 s) and a 40 px drag left removes 1 s (46 s), which is 25
        // ms per pixel.
        p.play(20_000)
        p.click(R.id.btn_ff)
        assertEquals(30_000L, p.mp.time)
        assertEquals("00:30 / 01:00", p.text(R.id.tv_seeking))
        p.click(R.id.btn_rw)
        assertEquals(20_000L, p.mp.time)
        p.seek(45_000)
        assertEquals(45_000L, p.mp.time)
        p.drag(100f, 200f, 80f, 0f)
        assertEquals(47_000L, p.mp.time)
        p.drag(200f, 200f, -40f, 0f, 2)
        assertEquals(46_000L, p.mp.time)
    }

    @Test
    fun seekStepsStayInsideTheVideo() {
        val p = Vlc.open()
        p.click(R.id.btn_toggle)
        // Steps that would leave the 0 to 60 s range change nothing: rewind from 5 s, forward from
        // 55 s and a +1 s drag from 59.8 s. Forward from 0 while paused is expected to stay at 0
        // too.
        p.click(R.id.btn_ff)
        assertEquals(0L, p.mp.time)
        p.seek(5000)
        p.click(R.id.btn_rw)
        assertEquals(5000L, p.mp.time)
        p.seek(55_000)
        p.click(R.id.btn_ff)
        assertEquals(55_000L, p.mp.time)
        p.seek(59_800)
        p.drag(100f, 200f, 40f, 0f, 2)
        assertEquals(59_800L, p.mp.time)
    }

    @Test
    fun endOfVideoFollowsRepeatMode() {
        val p = Vlc.open()
        val q = Vlc.queue()
        // Taps move the repeat mode from repeat-all, where the end advances to q[1], to mode 4,
        // where it stops at 0 on the same video. Next comes mode 3, where the end picks a video,
        // and then mode 2, where 60.5 s of play wraps the chosen video to 500 ms.
        assertEquals(R.drawable.exo_controls_repeat_all, p.icon(R.id.btn_shuffle))
        p.play(60_000)
        p.await(q[1])
        p.click(R.id.btn_shuffle)
        assertEquals(4 to R.drawable.exo_icon_repeat_off, VionUtils.getRepeat(Vlc.app) to p.icon(R.id.btn_shuffle))
        p.play(60_000)
        assertFalse(p.mp.isPlaying)
        assertEquals(0L to q[1], p.mp.time to p.name())
        p.click(R.id.btn_shuffle)
        assertEquals(3, VionUtils.getRepeat(Vlc.app))
        p.click(R.id.btn_toggle)
        p.play(60_000)
        AppRun.settle(1000)
        val chosen = Vlc.playing().name
        // If mode 3's pick is the video that just ended, the assertions expect playback to have
        // stopped instead.
        if (chosen != q[1]) p.await(chosen) else assertFalse(p.mp.isPlaying)
        p.click(R.id.btn_shuffle)
        assertEquals(2, VionUtils.getRepeat(Vlc.app))
        if (!p.mp.isPlaying) p.click(R.id.btn_toggle)
        p.play(60_500)
        assertTrue(p.mp.isPlaying)
        assertEquals(500L to chosen, p.mp.time to p.name())
    }

    @Test
    fun resumesFromStoredPositionWhenTenSecondsRemain() {
        val p = Vlc.open()
        val q = Vlc.queue()
        val prefs = VionUtils.getPrefs(Vlc.app)
        // 20 s of play store 20 000 under "<id>_time", and returning to q[0] resumes there. q[1],
        // left at 55 s with 5 s remaining, restarts at 0.
        p.play(20_000)
        val first = Vlc.playing().id
        assertEquals(20_000L, prefs.getLong("${first}_time", -1))
        p.go(R.id.btn_next, q[1])
        p.play(55_000)
        p.go(R.id.btn_prev, q[0])
        assertEquals(20_000L, p.mp.time)
        p.go(R.id.btn_next, q[1])
        assertEquals(0L, p.mp.time)
        // With the resume preference off, q[0] starts at 0 even though a position is stored.
        PreferenceManager.getDefaultSharedPreferences(Vlc.app).edit()
            .putBoolean(Vlc.app.getString(R.string.key_resume), false).commit()
        p.go(R.id.btn_prev, q[0])
        assertEquals(0L, p.mp.time)
    }

    @Test
    fun favouriteButtonStoresTheFlag() {
        val p = Vlc.open()
        p.click(R.id.btn_favourite)
        // The test waits for the button's activated state before reading the database row's flag.
        AppRun.waitFor { p.on(R.id.btn_favourite) }
        assertTrue(Vlc.playing().isFavourite)
        assertEquals(R.drawable.ic_favorite, p.icon(R.id.btn_favourite))
        p.click(R.id.btn_favourite)
        AppRun.waitFor { !p.on(R.id.btn_favourite) }
        assertFalse(Vlc.playing().isFavourite)
    }

    /**
     * Sends notification action n (0 previous, 1 play/pause, 2 next, as actions() lists them) and
     * settles.
     */
    private fun tap(n: Int) = Vlc.notification()!!.actions[n].actionIntent.send().also { AppRun.settle() }

    @Test
    fun notificationShowsVideoAndItsActionsWork() {
        val p = Vlc.open()
        val q = Vlc.queue()
        val n = Vlc.notification()!!.extras
        // The title is the video's name and the text is its folder.
        assertEquals(q[0] to "Movies", n.getString(Notification.EXTRA_TITLE) to n.getString(Notification.EXTRA_TEXT))
        assertEquals(listOf("Previous", "Pause", "Next"), Vlc.actions())
        tap(2)
        p.await(q[1])
        tap(0)
        p.await(q[0])
        tap(1)
        assertFalse(p.mp.isPlaying)
        assertNull(Vlc.notification())
    }

    @Test
    fun backgroundPlayKeepsPlayingWithoutTheScreen() {
        val p = Vlc.open()
        // Background play lets the stream outlive a stopped activity. Once it is off again,
        // stopping pauses the stream, and destroying the activity sends one stop-background
        // broadcast and lets the service stop itself.
        p.click(R.id.btn_background_play)
        assertTrue(VionUtils.getBackgroundPlay(Vlc.app) && p.on(R.id.btn_background_play_1))
        p.ctrl.pause().stop()
        assertTrue(p.mp.isPlaying)
        p.ctrl.restart().resume()
        p.click(R.id.btn_toggle)
        assertEquals(listOf("Previous", "Play", "Next"), Vlc.actions())
        tap(1)
        assertTrue(p.mp.isPlaying)
        p.click(R.id.btn_background_play_1)
        assertFalse(VionUtils.getBackgroundPlay(Vlc.app))
        p.ctrl.pause().stop()
        AppRun.settle()
        assertFalse(p.mp.isPlaying)
        p.ctrl.destroy()
        AppRun.settle()
        assertEquals(1, AppRun.broadcasts(Vlc.A + "ACTION_STOP_BACKGROUND_PLAYING"))
        assertTrue(shadowOf(p.service).isStoppedBySelf)
    }

    @Suppress("DEPRECATION")
    @Test
    fun pictureInPictureHidesControlsAndClosesWithItsWindow() {
        val p = Vlc.open()
        p.click(R.id.btn_pip)
        // Without the PiP feature reported, the button only shows a toast.
        assertEquals("PIP is disabled by your phone.", Vlc.toast())
        shadowOf(Vlc.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        p.click(R.id.btn_pip)
        assertTrue(p.activity.isInPictureInPictureMode)
        p.activity.onPictureInPictureModeChanged(true)
        assertFalse(p.shown(R.id.controller) || p.shown(R.id.btn_unlock))
        p.activity.onPictureInPictureModeChanged(false)
        assertTrue(p.shown(R.id.controller))
        p.click(R.id.btn_pip)
        // Leaving PiP while the activity is stopped, as when its window is closed, finishes the
        // activity.
        p.activity.onPictureInPictureModeChanged(true)
        p.ctrl.pause().stop()
        p.activity.onPictureInPictureModeChanged(false)
        assertTrue(p.activity.isFinishing)
    }

    @Test
    fun headsetUnplugAndLostFocusPause() {
        val p = Vlc.open()
        // A noisy-audio broadcast pauses with a toast. Transient focus losses, ducking or not,
        // pause until the next gain, while a permanent loss stays paused after a gain.
        Vlc.send(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        assertEquals("Handset detached", Vlc.toast())
        assertFalse(p.mp.isPlaying)
        p.click(R.id.btn_toggle)
        assertTrue(p.mp.isPlaying)
        val am = Vlc.app.getSystemService(AudioManager::class.java)
        fun focus(change: Int) = shadowOf(am).lastAudioFocusRequest.listener.onAudioFocusChange(change).also { AppRun.settle() }
        for (loss in listOf(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
            focus(loss)
            assertFalse(p.mp.isPlaying)
            focus(AudioManager.AUDIOFOCUS_GAIN)
            assertTrue(p.mp.isPlaying)
        }
        focus(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(p.mp.isPlaying)
        focus(AudioManager.AUDIOFOCUS_GAIN)
        assertFalse(p.mp.isPlaying)
    }

    @Test
    fun killBroadcastsAndUnplayableVideoClose() {
        val p = Vlc.open()
        // The kill-application broadcast finishes the activity but leaves the service playing.
        Vlc.send(Vlc.A + "ACTION_KILL_APPLICATION")
        assertTrue(p.activity.isFinishing)
        assertTrue(p.mp.isPlaying)
        // Deleting q[1]'s file makes next fail: a toast appears, one kill-video-service broadcast
        // is sent, the service stops itself and it releases its media player.
        File(Vlc.videos().single { it.name == Vlc.queue()[1] }.path!!).delete()
        p.click(R.id.btn_next)
        AppRun.waitFor { shadowOf(p.service).isStoppedBySelf }
        assertEquals("Sorry, Can't play this video !", Vlc.toast())
        assertEquals(1, AppRun.broadcasts(Vlc.A + "ACTION_KILL_VIDEO_SERVICE"))
        assertNull(p.service.mediaPlayer)
    }

    @Test
    fun destroyedServiceStopsTheABRunnerAndReleasesItsPlayer() {
        val p = Vlc.open()
        // Counts live threads by name; with an A-B loop running, destroying the service must
        // remove the ab runnable from its handler and reduce that count within 5 s.
        fun exoThreads() = Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" }
        p.click(R.id.btn_ab_repeat)
        p.play(2000)
        p.click(R.id.btn_a)
        p.play(2000)
        p.click(R.id.btn_b)
        val threads = exoThreads()
        p.sc.destroy()
        assertFalse(p.service.handler!!.hasCallbacks(p.service.ab))
        AppRun.waitFor(5000) { exoThreads() < threads }
    }

    @Test
    fun sleepTimerClosesPlayerAndService() {
        SleepTimer.cancel()
        val p = Vlc.open()
        p.click(R.id.btn_set_timer)
        val dialog = p.activity.supportFragmentManager.fragments.filterIsInstance<SleepTimerDialog>().single().requireView()
        dialog.findViewById<EditText>(R.id.ed_seconds).setText("10")
        dialog.findViewById<View>(R.id.btn_set_timer).performClick()
        AppRun.settle()
        p.activity.onWindowFocusChanged(true)
        assertTrue(p.on(R.id.btn_set_timer))
        // Cancelling first stops the scheduled run, and the direct run closes the player without
        // waiting ten seconds.
        val task = SleepTimer.instance!!
        task.cancel()
        task.run()
        AppRun.settle()
        assertTrue(p.activity.isFinishing)
        assertTrue(shadowOf(p.service).isStoppedBySelf)
    }

    @Test
    fun playAsAudioRunsServiceWithoutTheScreen() {
        val home = Vlc.launch() as AppCompatActivity
        // Play as audio from row 1's more menu starts only VlcService. The service is built from
        // that start intent, no activity is started, and the queue holds just the playing video.
        Vlc.tapRow(home, 1, R.id.btn_more)
        val sheet = home.supportFragmentManager.fragments.filterIsInstance<VideoBottomSheetFragment>().single()
        sheet.requireView().findViewById<View>(R.id.button_play_as_audio).performClick()
        AppRun.settle()
        val service = Robolectric.buildService(VlcService::class.java, Vlc.startedService()).create().startCommand(0, 1).get()
        AppRun.waitFor { service.mediaPlayer!!.isPlaying }
        assertNull(shadowOf(home).nextStartedActivity)
        val name = Vlc.playing().name
        assertEquals(listOf(name), Vlc.queue())
    }

    @Test
    fun shuffleOnAnEmptyQueueChangesNothing() {
        val p = Vlc.open()
        val now = Vlc.playing().name
        val errors = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Uncaught exceptions from any thread are collected while the queue is emptied through the
        // DAO and the service sees the empty list. Shuffling then must throw nothing and keep the
        // current video, and the previous handler is restored before the assertions.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> errors += e }
        AppRun.io { runBlocking { VionDatabase.getInstance(Vlc.app).DAO.cleanVideoQueue() } }
        AppRun.waitFor { p.service.queue?.value?.isEmpty() == true }
        p.service.selectShuffled()
        AppRun.settle()
        Thread.setDefaultUncaughtExceptionHandler(before)
        assertEquals(emptyList<Throwable>(), errors)
        assertEquals(now, Vlc.playing().name)
    }
}
