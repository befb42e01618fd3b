/*
 * Every test starts from MusicRun.play, then drives the service directly or through the screen,
 * notification and media session. It reads the playing row from the database and the play state
 * and position from the service's player. The repeat-mode steps build on one another, each
 * starting where the previous one left the player.
 */
package com.brideto.app.music

import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.music.MusicRun.click
import com.brideto.app.music.MusicRun.playing
import com.brideto.app.music.MusicRun.service
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The rules the music player rests on: end-of-track modes, queue ends, media keys, focus and errors. */
@RunWith(RobolectricTestRunner::class)
class MusicRulesTest {
    /**
     * Stores the repeat mode, resumes the player if the previous step left it paused, then lets
     * the song reach its end, so each mode is tested from a playing track.
     */
    private fun ended(mode: Int) {
        VionUtils.storeRepeat(AppRun.app, mode)
        if (!service.mediaPlayer!!.isPlaying) service.toggle()
        AppRun.waitFor { service.mediaPlayer!!.isPlaying }
        MusicRun.toEnd()
    }

    @Test
    fun trackEndFollowsEachRepeatMode() {
        // gamma is last in the queue, so each mode shows what happens past the queue's end.
        MusicRun.play("gamma.mp3")
        ended(1) // all: no wrap after the last
        assertEquals("gamma.mp3", playing())
        assertFalse(service.mediaPlayer!!.isPlaying)
        ended(2) // one: the same again from its start
        AppRun.waitFor { service.mediaPlayer!!.isPlaying }
        assertTrue(service.mediaPlayer!!.time < 60_000)
        ended(4) // off: reloaded, stopped at 0
        assertEquals(0L to false, service.mediaPlayer!!.time to service.mediaPlayer!!.isPlaying)
        ended(0) // 0: stays at the end
        assertEquals(MusicRun.SONG_MS to false, service.mediaPlayer!!.time to service.mediaPlayer!!.isPlaying)
        ended(3) // shuffle: a random queue row (the same one included), played when it is another
        AppRun.settle(1000)
        assertTrue(playing() in MusicRun.songs)
        // If the shuffle picked gamma again it may stay paused, so playing is only awaited when
        // another song was chosen.
        if (playing() != "gamma.mp3") AppRun.waitFor { service.mediaPlayer!!.isPlaying }
    }

    @Test
    fun previousAtTheFirstAndNextAtTheLastStay() {
        val m = MusicRun.play("alpha.mp3")
        click(m, R.id.btn_previous)
        AppRun.settle(500)
        assertEquals("alpha.mp3", playing())
        click(m, R.id.btn_next)
        click(m, R.id.btn_next)
        MusicRun.waitPlaying("gamma.mp3")
        click(m, R.id.btn_next)
        AppRun.settle(500)
        assertEquals("gamma.mp3", playing())
        // The ignored next must not replay gamma, so gamma still counts one play.
        assertEquals(1, MusicRun.row("gamma.mp3").timesPlayed)
    }

    @Test
    fun mediaKeysActOnKeyUpOnly() {
        MusicRun.play()
        val handler = service
        val player = com.google.android.exoplayer2.SimpleExoPlayer.Builder(AppRun.app).build()
        // An intent with no key event is not handled.
        assertFalse(handler.onMediaButtonEvent(player, Intent(Intent.ACTION_MEDIA_BUTTON)))
        val down = Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
        // A key-down pause is consumed but changes nothing; the player keeps playing.
        assertTrue(handler.onMediaButtonEvent(player, down))
        AppRun.settle()
        assertTrue(service.mediaPlayer!!.isPlaying)
        MusicRun.mediaButton(KeyEvent.KEYCODE_MEDIA_PAUSE)
        assertFalse(service.mediaPlayer!!.isPlaying)
        MusicRun.mediaButton(KeyEvent.KEYCODE_MEDIA_PLAY)
        assertTrue(service.mediaPlayer!!.isPlaying)
    }

    @Test
    fun refusedFocusLeavesThePlayerPausedAndLostFocusPauses() {
        MusicRun.play()
        // Each focus change is delivered straight to the service, then settled before the check.
        fun focus(change: Int) = service.onAudioFocusChange(change).also { AppRun.settle() }
        // Both transient losses pause and a gain resumes; a permanent loss then pauses as well.
        for (loss in listOf(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)) {
            focus(loss)
            assertFalse(service.mediaPlayer!!.isPlaying)
            focus(AudioManager.AUDIOFOCUS_GAIN)
            assertTrue(service.mediaPlayer!!.isPlaying)
        }
        focus(AudioManager.AUDIOFOCUS_LOSS)
        assertFalse(service.mediaPlayer!!.isPlaying)
        // The next focus request is refused, so Play from the notification must leave the player
        // paused and show a toast.
        shadowOf(AppRun.app.getSystemService(AudioManager::class.java)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        MusicRun.action("Play")
        assertFalse(service.mediaPlayer!!.isPlaying)
        assertEquals("audio focus not granted", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSongThatWontOpenClosesTheService() {
        val m = MusicRun.play()
        // Deleting gamma's file makes the next song fail to open, which stops the service and
        // closes the screen with a toast.
        File(MusicRun.row("gamma.mp3").path!!).delete()
        click(m, R.id.btn_next)
        AppRun.waitFor { shadowOf(service).isStoppedBySelf }
        assertEquals("Sorry, Can't play this video !", ShadowToast.getTextOfLatestToast())
        assertTrue(m.isFinishing)
    }
}
