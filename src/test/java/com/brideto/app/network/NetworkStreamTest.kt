/*
 * Plays a URL entered in the Folders screen's bar through Net, which opens NetworkPlayerActivity
 * and creates, binds and starts NetworkService. Each test then advances time with AppRun.idle and
 * checks the player, its labels, the service's notification and its toasts. A test needs the
 * Player that Net.player or Net.stream returns, because the service exists only after those calls.
 */
package com.brideto.app.network

import android.app.Notification
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.brideto.app.AppRun
import com.brideto.app.AppRun.idle
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A URL typed in the Folders screen plays in the network player; its transport rules. */
@RunWith(RobolectricTestRunner::class)
class NetworkStreamTest {
    private fun Net.Player.text(id: Int) = view<TextView>(id).text.toString()
    private fun actions() = Net.notification().actions.map { it.title.toString() }

    @Test
    fun urlTypedInFoldersPlaysInNetworkPlayer() {
        val folders = Net.folders()
        assertEquals(View.VISIBLE, folders.findViewById<View>(R.id.network).visibility)
        // An empty URL must start nothing; this check also consumes the record, so Net.player
        // later sees only the start that the real URL caused.
        Net.type(folders, "")
        assertNull(shadowOf(folders).nextStartedActivity)
        Net.type(folders, Net.URL)
        val p = Net.player(folders)
        // Two seconds of idling give the position label 00:02, and the duration label expects a
        // 60-second stream.
        idle(2000)
        assertTrue(p.mp.isPlaying)
        assertEquals("Sintel.mp4", p.text(R.id.tv_name))
        assertEquals("00:02", p.text(R.id.exo_position))
        assertEquals("01:00", p.text(R.id.exo_duration))
        assertEquals(Net.URL, Net.notification().extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Previous", "Pause", "Next"), actions())
        assertTrue(AppRun.broadcasts("com.mzplayer.app.ACTION_KILL_VIDEO_SERVICE") > 0)
    }

    @Test
    fun streamThatCantOpenShowsErrorAndClosesService() {
        // For a file URL with no file behind it, the player shows a toast, the service stops
        // itself and drops its media player, and the activity finishes.
        val p = Net.stream("file:///sdcard/Movies/missing.mp4")
        assertEquals(Net.app.getString(R.string.cant_play_vid), Net.toast())
        assertTrue(shadowOf(p.service).isStoppedBySelf)
        assertNull(p.service.mediaPlayer)
        assertTrue(p.activity.isFinishing)
    }

    @Test
    fun toggleSeekAndNotificationActions() {
        val p = Net.stream()
        idle(20_000)
        p.click(R.id.btn_background_play)
        p.click(R.id.btn_toggle)
        assertFalse(p.mp.isPlaying)
        assertEquals(R.drawable.ic_play, shadowOf(p.view<ImageView>(R.id.btn_toggle).drawable).createdFromResId)
        assertEquals(listOf("Previous", "Play", "Next"), actions())
        // After 20 s of play followed by a pause, t is about 20 000; forward adds 10 000, so the
        // label reads 00:30 / 01:00, and rewind returns to t.
        val t = p.mp.time
        p.click(R.id.btn_ff)
        assertEquals(t + 10_000, p.mp.time)
        assertEquals("00:30 / 01:00", p.text(R.id.tv_seeking))
        p.click(R.id.btn_rw)
        assertEquals(t, p.mp.time)
        p.seek(45_000)
        assertEquals(45_000L, p.mp.time)
        // onScroll's distanceX is the old x minus the new x, so -20 means the finger moved 20 px
        // right; that moves 45 000 to 45 500.
        val down = MotionEvent.obtain(0, 0, 0, 100f, 100f, 0)
        p.activity.onScroll(down, down, -20f, 0f)
        idle()
        assertEquals(45_500L, p.mp.time)
        // Action 1 is the play/pause action: from paused it plays, then pauses, then plays again,
        // so the focus checks start from playing.
        Net.notification().actions[1].actionIntent.send()
        idle()
        assertTrue(p.mp.isPlaying)
        Net.notification().actions[1].actionIntent.send()
        idle()
        assertFalse(p.mp.isPlaying)
        Net.notification().actions[1].actionIntent.send()
        idle()
        val focus = shadowOf(Net.app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        idle()
        assertFalse(p.mp.isPlaying)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        idle()
        assertTrue(p.mp.isPlaying)
    }

    @Test
    fun repeatModeDecidesTheStreamEnd() {
        val p = Net.stream()
        // Three taps from the default mode reach mode 2, and under it the end at 60 s restarts
        // from the beginning; one more tap makes the same end stop at 0.
        repeat(3) { p.click(R.id.btn_shuffle) }
        assertEquals(2, VionUtils.getRepeat(p.activity))
        p.seek(59_500)
        idle(1000)
        assertTrue(p.mp.isPlaying)
        assertTrue(p.mp.time < 1000)
        p.click(R.id.btn_shuffle)
        p.seek(59_500)
        idle(1000)
        assertFalse(p.mp.isPlaying)
        assertEquals(0L, p.mp.time)
    }
}
