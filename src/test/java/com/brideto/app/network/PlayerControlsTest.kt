/*
 * Exercises the network player's panel on a stream from Net.stream: mute and volume, brightness by
 * vertical drag, the night cover, speed, rotation, the lock, A-B repeat, subtitle files,
 * background play, picture-in-picture and the sleep timer. Every tap goes through
 * Net.Player.click, which idles the looper afterwards. That way work the tap posted has run before
 * the assertions read the media player, the window or system services.
 */
package com.brideto.app.network

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.os.Environment
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.AppRun
import com.brideto.app.AppRun.idle
import com.brideto.app.R
import com.brideto.app.core.BrightnessDialog
import com.brideto.app.core.SleepTimer
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.VolumeDialog
import com.brideto.app.dialogFilePicker.view.FilePickerDialogFragment
import com.brideto.app.services.VlcSpeedDialog
import com.brideto.app.tabVideo.tracks.TracksFrag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The network player's own controls, on a playing stream typed in the Folders screen. */
@RunWith(RobolectricTestRunner::class)
class PlayerControlsTest {
    private val audio get() = Net.app.getSystemService(AudioManager::class.java)
    private fun visible(p: Net.Player, id: Int) = p.view<View>(id).visibility == View.VISIBLE

    @Test
    fun volumeBrightnessNightSpeedRotateLock() {
        val p = Net.stream()
        // Mute drops music volume to 0, and the second mute button restores the 7 set here.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        p.click(R.id.btn_mute)
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(p.view<View>(R.id.btn_mute_1).isActivated)
        p.click(R.id.btn_mute_1)
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        p.click(R.id.btn_volume1)
        assertTrue(ShadowDialog.getLatestDialog() is VolumeDialog)
        p.click(R.id.btn_brightness)
        assertTrue(ShadowDialog.getLatestDialog() is BrightnessDialog)
        // The finger moves from y 400 to 300 with distanceY 20; on an 800-pixel-high display the
        // expected brightness is 0.01 + 200 / 800 = 0.26, compared to within 0.001.
        val down = MotionEvent.obtain(0, 0, 0, 10f, 400f, 0)
        p.activity.onScroll(down, MotionEvent.obtain(0, 0, 2, 10f, 300f, 0), 0f, 20f)
        val bright = 0.01f + 200f / p.activity.resources.displayMetrics.heightPixels
        assertEquals(bright, p.activity.window.attributes.screenBrightness, 0.001f)
        assertTrue(visible(p, R.id.tv_brightness))
        p.click(R.id.btn_night)
        assertTrue(visible(p, R.id.player_night_cover))
        // The speed bar's progress is in hundredths, so 150 sets a rate of 1.5.
        p.click(R.id.btn_speed)
        (ShadowDialog.getLatestDialog() as VlcSpeedDialog).findViewById<SeekBar>(R.id.seekbar).progress = 150
        assertEquals(1.5f, p.mp.rate)
        p.click(R.id.btn_rotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.activity.requestedOrientation)
        // While locked, the controller is hidden and back does not finish the activity; unlocking
        // shows the controller again.
        p.click(R.id.btn_lock)
        assertFalse(visible(p, R.id.controller))
        p.activity.onBackPressed()
        assertFalse(p.activity.isFinishing)
        p.click(R.id.btn_unlock)
        assertTrue(visible(p, R.id.controller))
    }

    @Test
    fun abRepeatLoopsFromBToA() {
        val p = Net.stream()
        p.click(R.id.btn_ab_repeat)
        assertTrue(p.view<View>(R.id.btn_ab_repeat).isActivated && visible(p, R.id.layout_ab_repeat))
        // A is set at 5 s and B at 8 s; three more seconds would reach 11 s without the loop, so a
        // time between 5 and 7 s shows a jump back to A at B.
        idle(5000)
        p.click(R.id.btn_a)
        idle(3000)
        p.click(R.id.btn_b)
        assertEquals("00:05", p.view<TextView>(R.id.btn_a).text.toString())
        assertEquals("00:08", p.view<TextView>(R.id.btn_b).text.toString())
        idle(3000)
        assertTrue(p.mp.time in 5000L..7000L)
    }

    @Test
    fun subtitleFileAndTracks() {
        val srt = File(Environment.getExternalStorageDirectory(), "Subs/talk.srt")
        srt.parentFile!!.mkdirs()
        srt.writeText("1\n00:00:01,000 --> 00:00:02,000\nHi\n")
        val p = Net.stream()
        shadowOf(p.activity).clickMenuItem(R.id.item_open_subtitle)
        idle()
        val list = Net.fragment<FilePickerDialogFragment>(p.activity).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        fun tap(name: String) = AppRun.rows(list).indexOf(listOf(name)).let { list.getChildAt(it).performClick(); idle() }
        tap("Subs")
        tap("talk.srt")
        // The picked file becomes a second subtitle track after Disable, and the tracks sheet
        // lists the same two names.
        assertEquals(listOf("Disable", "talk.srt"), p.mp.spuTracks.map { it.name })
        shadowOf(p.activity).clickMenuItem(R.id.item_subtitle_tracks)
        idle()
        val tracks = Net.fragment<TracksFrag>(p.activity).requireView().findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Disable", "talk.srt"), AppRun.rows(tracks).map { it.single() })
    }

    @Test
    fun backgroundPlaySleepTimerAndPip() {
        val p = Net.stream()
        // Without background play, stopping the activity pauses the stream; after resuming, the
        // toggle plays it again before background play is turned on, and then the same stop leaves
        // it playing.
        p.ctrl.pause().stop()
        idle()
        assertFalse(p.mp.isPlaying)
        p.ctrl.start().resume()
        p.click(R.id.btn_toggle)
        p.click(R.id.btn_background_play)
        assertTrue(p.view<View>(R.id.btn_background_play_1).isActivated)
        p.ctrl.pause().stop()
        idle()
        assertTrue(p.mp.isPlaying)
        p.ctrl.start().resume()

        // Picture-in-picture needs the system feature to be reported; the mode callbacks are then
        // called by hand to hide and show the controller.
        shadowOf(Net.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        p.click(R.id.btn_pip)
        assertTrue(p.activity.isInPictureInPictureMode)
        p.activity.onPictureInPictureModeChanged(true)
        assertFalse(visible(p, R.id.controller))
        // FLAG_NO_CREATE returns the PendingIntent already registered with request code 2 for this
        // action, or null if none exists. Sending it checks that the PiP toggle is in place and
        // that it pauses playback.
        PendingIntent.getBroadcast(Net.app, 2, Intent("com.mzplayer.app.ACTION_TOGGLE_NETWORK_VIDEO"),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE).send()
        idle()
        assertFalse(p.mp.isPlaying)
        p.activity.onPictureInPictureModeChanged(false)
        assertTrue(visible(p, R.id.controller))
        p.click(R.id.btn_toggle)

        // Sets a 10-second timer; the button's activated state is read after a window focus
        // change.
        p.click(R.id.btn_set_timer)
        val timer = Net.fragment<SleepTimerDialog>(p.activity).requireView()
        timer.findViewById<EditText>(R.id.ed_seconds).setText("10")
        timer.findViewById<View>(R.id.btn_set_timer).performClick()
        p.activity.onWindowFocusChanged(true)
        assertTrue(p.view<View>(R.id.btn_set_timer).isActivated)
        // The task is cancelled so its scheduled run cannot fire, then it is run directly; the run
        // must finish the activity and stop the service.
        SleepTimer.instance!!.apply { cancel() }.run()
        idle()
        assertTrue(p.activity.isFinishing)
        assertTrue(shadowOf(p.service).isStoppedBySelf)
        // Clears the shared timer so that later tests start without one.
        SleepTimer.cancel()
    }
}
