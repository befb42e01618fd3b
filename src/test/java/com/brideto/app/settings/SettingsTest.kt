/*
 * A single Robolectric test opens the settings from the home screen's bottom bar and checks that
 * opening them changes no stored player preference. It then taps five rows and picks item 1 of the
 * orientation list. playerReads reads each key with the same default the players use, so an unset
 * key shows its effective value. A freshly created player must then lock to landscape and ignore
 * the stored "bright" value, because remembering brightness is now off.
 */
package com.brideto.app.settings

import android.content.pm.ActivityInfo
import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.tabVideo.VlcPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /** Each preference as the players read it (VlcService, VlcPlayerActivity, NetworkPlayerActivity), with their defaults. */
    private fun playerReads(): List<Any?> = with(SetRun.prefs) {
        // Preference keys are string resources, so each is resolved before it is read.
        val key = { id: Int -> SetRun.app.getString(id) }
        listOf(getBoolean(key(R.string.key_resume), true), getBoolean(key(R.string.key_zoom), true),
            getBoolean(key(R.string.key_pan), false), getString(key(R.string.key_orientation), "sensor"),
            getBoolean(key(R.string.key_brightness), true))
    }

    @Test
    fun bottomBarSettingsChangeWhatThePlayerReads() {
        val home = SetRun.home()
        val before = playerReads()
        val settings = SetRun.settings(home)
        // The home screen finishes when the settings screen opens.
        assertTrue(home.isFinishing)
        assertEquals(before, playerReads())

        val list = SetRun.prefList(settings)
        listOf("Resume videos where they stopped", "Drag to move the zoomed video", "Pinch to zoom",
            "Remember player brightness", "Player orientation").forEach { SetRun.tap(list, it) }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // List position 1 stores "landscape" as the orientation.
        dialog.listView.performItemClick(null, 1, 1)
        AppRun.idle()
        assertEquals(listOf(false, false, true, "landscape", false), playerReads())

        // A stored 0.3 is written to show that the player ignores it while brightness memory is
        // off.
        SetRun.prefs.edit().putFloat("bright", 0.3f).commit()
        val player = Robolectric.buildActivity(VlcPlayerActivity::class.java).create().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.requestedOrientation)
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, player.window.attributes.screenBrightness)
    }
}
