/*
 * Robolectric tests drive the video player through Vlc.open() and the handle it returns, then read
 * back the player's scale, rate, time, tracks, stream volume and window brightness. A test clicks
 * buttons, drags or sends raw touch events on that handle. The private helpers read the music
 * stream volume and the latest dialog, whose seekbar bar() moves. The menu extensions open an
 * options item and wait with AppRun.settle(), then read the newest list dialog, so pick() has to
 * follow menu() while that list is still showing. setDefault is called before Vlc.open(), so the
 * screen starts with that preference.
 */
package com.brideto.app.player

import android.content.pm.ActivityInfo
import android.media.AudioManager
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.tabVideo.VlcPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.util.ReflectionHelpers
import org.videolan.libvlc.MediaPlayer.ScaleType
import java.io.File

/** The player screen's picture, sound, track and A-B controls. */
@RunWith(RobolectricTestRunner::class)
class VlcScreenTest {
    /**
     * A getter, so the AudioManager is fetched again on every read instead of being held across
     * tests.
     */
    private val am get() = Vlc.app.getSystemService(AudioManager::class.java)
    private val volume get() = am.getStreamVolume(AudioManager.STREAM_MUSIC)
    /**
     * The drag length for the vertical gestures. In the volume and brightness tests an upward drag
     * of this length is expected to add a fifth of the range: brightness goes from 0.4 to 0.6.
     */
    private val tenth get() = Vlc.app.resources.displayMetrics.heightPixels / 10f
    private fun dialog() = ShadowDialog.getLatestDialog()
    /**
     * No further tap follows the setProgress call, so the dialog is expected to apply each value
     * as it moves: progress 5 gives stream volume 5, 150 gives rate 1.5 and 40 gives brightness
     * 0.4.
     */
    private fun bar(progress: Int) = dialog().findViewById<SeekBar>(R.id.seekbar).setProgress(progress)
    /**
     * commit() writes synchronously, so the value is already stored when the player activity reads
     * it.
     */
    private fun setDefault(key: Int, on: Boolean) =
        PreferenceManager.getDefaultSharedPreferences(Vlc.app).edit().putBoolean(Vlc.app.getString(key), on).commit()

    /** The rows of the list dialog a menu item opens, and a tap on one of them. */
    private fun Vlc.Player.menu(item: Int) = shadowOf(activity).clickMenuItem(item).let { AppRun.settle(); rows() }
    /**
     * Takes the last DialogFragment, so a folder opened inside the subtitle picker is read instead
     * of the dialog beneath it. requireView() throws if that dialog has no view yet.
     */
    private fun Vlc.Player.list() = activity.supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
        .last().requireView().findViewById<RecyclerView>(R.id.recycler_view)
    /**
     * Each row's texts are joined with the default ", " separator, so a row holding one text
     * compares equal to that plain string.
     */
    private fun Vlc.Player.rows() = AppRun.rows(list()).map { it.joinToString() }
    /**
     * Relies on the RecyclerView's child order matching rows(). A missing row gives index -1,
     * getChildAt returns null and the click fails.
     */
    private fun Vlc.Player.pick(row: String) = list().getChildAt(rows().indexOf(row)).performClick().also { AppRun.settle() }

    @Test
    fun cropButtonCyclesAspect() {
        val p = Vlc.open()
        // The order follows the cycle from the default scale. The fourth click lands on
        // SURFACE_BEST_FIT, which is why the button ends with ic_fit.
        listOf("Fill" to ScaleType.SURFACE_FIT_SCREEN, "Stretched" to ScaleType.SURFACE_FILL,
            "VideoSize" to ScaleType.SURFACE_ORIGINAL, "Fit" to ScaleType.SURFACE_BEST_FIT).forEach {
            p.click(R.id.btn_crop)
            assertEquals(it, p.text(R.id.tv_seeking).trim() to p.mp.videoScale)
        }
        assertEquals(R.drawable.ic_fit, p.icon(R.id.btn_crop))
    }

    @Test
    fun pinchZoomsAndDragPansTheVideo() {
        // Drag-to-pan is off by default in the player's preference reads, so it is turned on here
        // to let the 60-pixel drag move the video.
        setDefault(R.string.key_pan, true)
        val p = Vlc.open()
        val video = p.view<View>(R.id.video_layout)
        p.drag(100f, 200f, 60f, 0f, 3)
        assertEquals(60f, video.translationX)
        val t = System.currentTimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it } }
        // Pointer k sits at x = 160 ± (50 + 25i), so the two fingers start 100 px apart at step 0
        // and end 400 px apart at step 6. Event times step by 20 ms.
        fun touch(action: Int, n: Int, i: Int) = MotionEvent.obtain(t, t + i * 20L, action, n, props,
            Array(n) { k -> MotionEvent.PointerCoords().apply { x = 160f + (k * 2 - 1) * (50f + i * 25); y = 200f } },
            0, 0, 1f, 1f, 0, 0, 0, 0).also { video.dispatchTouchEvent(it) }
        touch(MotionEvent.ACTION_DOWN, 1, 0)
        // The pointer index 1 is shifted into the action bits so the second finger goes down as
        // pointer 1.
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0)
        (2..6).forEach { touch(MotionEvent.ACTION_MOVE, 2, it) }
        AppRun.settle()
        assertTrue(video.scaleX > 1.5f)
        // The label is the scale times 100, truncated: a scale of 2.345 shows "234%".
        assertEquals("${(video.scaleX * 100).toInt()}%", p.text(R.id.tv_seeking))
        // The crop button also drops the pinch zoom back to scale 1.
        p.click(R.id.btn_crop)
        assertEquals(1f, video.scaleX)
    }

    @Test
    fun rotateButtonsTurnTheScreen() {
        val p = Vlc.open()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, p.activity.requestedOrientation)
        assertFalse(p.shown(R.id.btn_ff))
        p.click(R.id.btn_rotate)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.activity.requestedOrientation)
        // Robolectric changes only the resource qualifiers. configurationChange() then hands the
        // new configuration to the running activity, and the landscape layout shows the seek
        // buttons.
        RuntimeEnvironment.setQualifiers("+land")
        p.ctrl.configurationChange()
        assertTrue(p.shown(R.id.btn_ff) && p.shown(R.id.btn_rw))
        p.click(R.id.btn_rotate_1)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, p.activity.requestedOrientation)
    }

    @Test
    fun nightCoverAndLock() {
        val p = Vlc.open()
        p.click(R.id.btn_night)
        assertTrue(p.shown(R.id.player_night_cover) && p.on(R.id.btn_night))
        p.click(R.id.btn_night)
        assertFalse(p.shown(R.id.player_night_cover))
        p.play(5000)
        // Toggling pauses playback, so the player time stays 5000 while the screen is locked and
        // the blocked drag cannot move it.
        p.click(R.id.btn_toggle)
        p.click(R.id.btn_lock)
        assertFalse(p.shown(R.id.controller))
        assertTrue(p.shown(R.id.btn_unlock))
        p.drag(100f, 200f, 80f, 0f)
        assertEquals(5000L, p.mp.time)
        // The notification shade takes the window's focus and gives it back.
        p.activity.onWindowFocusChanged(false)
        p.activity.onWindowFocusChanged(true)
        assertFalse(p.shown(R.id.controller))
        // While locked, the back key shows the "locked" toast and does not close the screen.
        p.activity.onBackPressed()
        assertEquals("locked", Vlc.toast())
        assertFalse(p.activity.isFinishing)
        p.click(R.id.btn_unlock)
        assertTrue(p.shown(R.id.controller) && !p.shown(R.id.btn_unlock))
        // Once unlocked, the same 80-pixel horizontal drag seeks 2000 ms forward.
        p.drag(100f, 200f, 80f, 0f)
        assertEquals(7000L, p.mp.time)
    }

    @Test
    fun closedScreenLetsGoOfTheServiceAndTheViews() {
        val p = Vlc.open()
        p.click(R.id.btn_background_play)
        // Background play keeps the media player running through pause, stop and destroy. Only the
        // service binding is released, and the player's layout field is cleared.
        p.ctrl.pause().stop().destroy()
        AppRun.settle()
        assertTrue(p.mp.isPlaying)
        assertEquals(1, shadowOf(Vlc.app).unboundServiceConnections.size)
        assertEquals(null, ReflectionHelpers.getField<Any?>(p.mp, "layout"))
    }

    @Test
    fun volumeByDialogMuteAndDrag() {
        val p = Vlc.open()
        p.click(R.id.btn_volume1)
        bar(5)
        assertEquals(5, volume)
        dialog().findViewById<View>(R.id.btn_close).performClick()
        p.click(R.id.btn_mute)
        assertEquals(0, volume)
        assertTrue(p.on(R.id.btn_mute_1))
        p.click(R.id.btn_mute_1)
        assertEquals(5, volume)
        p.click(R.id.btn_mute)
        // In these tests a vertical drag starting at x 250 changes the volume, while one starting
        // at x 50 changes the brightness. This drag also lifts the mute.
        p.drag(250f, 300f, 0f, -tenth)
        // A fifth of the stream maximum, truncated: with a maximum of 15 this is 3.
        val up = (am.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.2f).toInt()
        assertEquals(up, volume)
        assertEquals("Volume : $up", p.text(R.id.tv_volume))
        assertFalse(p.on(R.id.btn_mute))
    }

    @Test
    fun brightnessByDialogAndDragIsStoredAndRestored() {
        val p = Vlc.open()
        p.click(R.id.btn_brightness)
        bar(40)
        assertEquals(0.4f, p.activity.window.attributes.screenBrightness)
        dialog().dismiss()
        p.drag(50f, 300f, 0f, -tenth)
        // 0.4 from the dialog plus a fifth from the drag gives 0.6. The value is also stored under
        // "bright".
        assertEquals(0.6f, p.activity.window.attributes.screenBrightness, 0.001f)
        assertEquals("Brightness : 60", p.text(R.id.tv_brightness))
        assertEquals(0.6f, VionUtils.getPrefs(Vlc.app).getFloat("bright", -1f), 0.001f)
        // Only create() runs here, so this reads the brightness that a fresh player applies from
        // the stored value.
        fun next() = Robolectric.buildActivity(VlcPlayerActivity::class.java).create().get().window.attributes.screenBrightness
        assertEquals(0.6f, next(), 0.001f)
        setDefault(R.string.key_brightness, false)
        // With the brightness preference off, the stored 0.6 is ignored and the window keeps a
        // negative brightness, meaning no override.
        assertTrue(next() < 0)
    }

    @Test
    fun speedDialogSetsTheRate() {
        val p = Vlc.open()
        p.click(R.id.btn_speed)
        val speed = dialog().findViewById<TextView>(R.id.tv_speed)
        assertEquals("1.00x", speed.text.toString())
        bar(150)
        assertEquals(1.5f to "1.50x", p.mp.rate to speed.text.toString())
        val t = p.mp.time
        p.play(1000)
        // At rate 1.5, one second of playback moves the media time 1500 ms.
        assertEquals(t + 1500, p.mp.time)
        dialog().findViewById<View>(R.id.btn_reset).performClick()
        assertEquals(1f, p.mp.rate)
    }

    @Test
    fun trackDialogsAndSubtitleFileFromThePicker() {
        File(AppRun.storage, "Movies").mkdirs()
        File(AppRun.storage, "Movies/Alpha.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n")
        // Pointing external storage at AppRun.storage makes the subtitle picker list the Movies
        // folder created above.
        ShadowEnvironment.setExternalStorageDirectory(AppRun.storage.toPath())
        val p = Vlc.open()
        assertEquals(listOf("Disable", "Track 1"), p.menu(R.id.item_audio_tracks))
        p.pick("Disable")
        assertEquals(-1, p.mp.audioTrack)
        assertTrue("Movies" in p.menu(R.id.item_open_subtitle))
        p.pick("Movies")
        assertEquals(listOf("..", "Alpha.srt"), p.rows())
        p.pick("Alpha.srt")
        // The loaded file is added as subtitle track id 2, and the subtitle-track menu then lists
        // it by file name.
        assertEquals(2, p.mp.spuTrack)
        assertEquals(listOf("Disable", "Alpha.srt"), p.menu(R.id.item_subtitle_tracks))
        p.pick("Disable")
        assertEquals(-1, p.mp.spuTrack)
    }

    @Test
    fun abRepeatLoopsBetweenThePointsKeptInOrder() {
        val p = Vlc.open()
        p.click(R.id.btn_ab_repeat)
        assertTrue(p.shown(R.id.layout_ab_repeat) && p.on(R.id.btn_ab_repeat))
        p.play(5000)
        p.click(R.id.btn_a)
        p.play(5000)
        p.click(R.id.btn_b)
        assertEquals("00:05" to "00:10", p.text(R.id.btn_a) to p.text(R.id.btn_b))
        // Playback runs 1.5 s past B at 10 s and wraps back to A, so the time lands within a
        // second after 5 s.
        p.play(1500)
        assertTrue(p.mp.time in 5000L..6000L)
        // Turning A-B repeat off resets the button labels to the letters A and B.
        p.click(R.id.btn_ab_repeat)
        p.play(1000)
        assertEquals("A" to "B", p.text(R.id.btn_a) to p.text(R.id.btn_b))
        // Pausing keeps each seek position fixed while a point is set.
        p.click(R.id.btn_toggle)
        fun at(ms: Int, id: Int) = p.seek(ms).also { p.click(id) }
        at(20_000, R.id.btn_a)
        // B set earlier than A is swapped on storage, so the points stay ordered: A at 5 s and B
        // at 20 s.
        at(5000, R.id.btn_b)
        assertEquals(5000L to 20_000L, p.service.aTime to p.service.bTime)
        assertEquals("00:05" to "00:20", p.text(R.id.btn_a) to p.text(R.id.btn_b))
        // A set past B turns the old B into A and the new time into B, giving 20 s to 45 s.
        at(45_000, R.id.btn_a)
        assertEquals(20_000L to 45_000L, p.service.aTime to p.service.bTime)
        assertEquals("00:20" to "00:45", p.text(R.id.btn_a) to p.text(R.id.btn_b))
    }
}
