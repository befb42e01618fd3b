/*
 * Robolectric tests drive the sleep timer dialog from the video player. player() makes one video
 * and opens the home screen. It then taps the centre bar button and builds the player activity
 * with a bound VlcService. open() taps the player's timer button and returns the newest
 * SleepTimerDialog. set() fills the minutes and seconds, then taps set. SleepTimer keeps
 * process-wide state: willRunOn is -1 while nothing is scheduled, which is why SetRun.home()
 * cancels any leftover timer first.
 */
package com.brideto.app.settings

import android.view.View
import android.widget.TextView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.SleepTimer
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.services.CustomMusicService
import com.brideto.app.tabVideo.VlcPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.text.SimpleDateFormat

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    private fun player(): Pair<VlcPlayerActivity, com.brideto.app.services.VlcService> {
        AppRun.makeMedia("Movies", "trip.mp4")
        val home = SetRun.home()
        SetRun.tapBar(home, -1)
        val (ctrl, service) = SetRun.videoPlayer(home)
        return ctrl.get() to service
    }

    /** The player's timer button: the dialog it shows. */
    private fun open(player: VlcPlayerActivity): SleepTimerDialog {
        player.findViewById<View>(R.id.btn_set_timer).performClick()
        AppRun.idle()
        return player.supportFragmentManager.fragments.filterIsInstance<SleepTimerDialog>().last()
    }

    private fun SleepTimerDialog.click(id: Int) = requireView().findViewById<View>(id).performClick()
        .also { AppRun.idle() }

    private fun SleepTimerDialog.set(min: String, sec: String) {
        edMinutes.setText(min); edSeconds.setText(sec); click(R.id.btn_set_timer)
    }

    @Test
    fun playerTimerRefusesUnder10sThenFiresClosingServicesAndPlayer() {
        val (player, video) = player()
        val music = Robolectric.buildService(CustomMusicService::class.java).create().get()
        val dialog = open(player)
        // Nine seconds is refused with a toast, nothing is scheduled and the dialog stays open.
        dialog.set("", "9")
        assertEquals("Set at least 10 seconds", SetRun.toast())
        assertEquals(-1L, SleepTimer.willRunOn)
        assertTrue(dialog.isAdded)

        dialog.set("0", "10")
        assertEquals("Sleep timer set", SetRun.toast())
        // 0 minutes and 10 seconds schedule the run 10000 ms after scheduledOn, and the dialog
        // closes.
        assertEquals(10000L, SleepTimer.willRunOn - SleepTimer.scheduledOn)
        assertFalse(dialog.isAdded)

        // Waits for the kill broadcast. Toasts and stopSelf calls follow it, and settle() runs
        // them.
        AppRun.waitFor(25000) { AppRun.broadcasts(CONTRACT.ACTION_KILL_APPLICATION) > 0 }
        AppRun.settle()
        assertTrue(ShadowToast.showedToast("Sleep timer: closing the app"))
        assertTrue(AppRun.broadcasts(CONTRACT.ACTION_KILL_MUSIC_SERVICE) > 0)
        assertTrue(AppRun.broadcasts(CONTRACT.ACTION_KILL_VIDEO_SERVICE) > 0)
        assertTrue(shadowOf(music).isStoppedBySelf)
        assertTrue(shadowOf(video).isStoppedBySelf)
        assertTrue(player.isFinishing)
        assertEquals(-1L, SleepTimer.willRunOn)
    }

    @Test
    fun stepButtonsFieldsAddUpAndCancel() {
        val player = player().first
        val dialog = open(player)
        dialog.edMinutes.requestFocus()
        // The step buttons change the focused field. Three decreases from 2 stop at 0 and never go
        // negative.
        repeat(2) { dialog.click(R.id.btn_increase_time) }
        assertEquals("2", dialog.edMinutes.text.toString())
        repeat(3) { dialog.click(R.id.btn_decrease_time) }
        assertEquals("0", dialog.edMinutes.text.toString())
        dialog.requireView().apply { // the window's width, which Robolectric leaves at 0 for the dialog
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), 0)
            layout(0, 0, 1080, measuredHeight)
        }
        dialog.edSeconds.requestFocus()
        dialog.click(R.id.btn_increase_time)
        assertEquals("1", dialog.edSeconds.text.toString())

        // Seconds above 59 are added as they are: 2 min + 90 s = 210 s = 210000 ms.
        dialog.set("2", "90")
        assertEquals(210000L, SleepTimer.willRunOn - SleepTimer.scheduledOn)
        val task = SleepTimer.instance!!
        val again = open(player)
        // Reopening the dialog while a timer runs shows the run time in "hh:mm:ss a" format.
        assertEquals("Will sleep at\n" + SimpleDateFormat("hh:mm:ss a").format(SleepTimer.willRunOn),
            again.requireView().findViewById<TextView>(R.id.tv_sleeping_time).text.toString())
        again.click(R.id.btn_cancel_timer)
        assertEquals("Sleep timer cancelled", SetRun.toast())
        assertEquals(-1L, SleepTimer.willRunOn)
        assertNull(SleepTimer.instance)
        // After the dialog cancels the timer, the kept task's own cancel() is expected to return
        // false.
        assertFalse(task.cancel())
    }
}
