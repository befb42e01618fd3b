/*
 * Drives the theme picker under Robolectric, reached from home through Settings by tapping the
 * "Themes" preference. themes() does that walk and returns both activities, so each test starts
 * with it. The first test taps every tile and checks three things after each tap: the stored theme
 * number, the dialog each change opens, and the primary colour of screens built afterwards. It
 * then checks the RESULT_OK passed back to Settings and the up button. The second test confirms
 * the dialog and follows the restart through ExitActivity to a new launch in the chosen theme.
 */
package com.brideto.app.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.ExitActivity
import com.brideto.app.core.VionUtils
import com.brideto.app.privateFolder.PrivateFolderSettings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ThemesTest {
    private fun themes(): Pair<SettingsActivity, ThemesActivity> {
        val settings = SetRun.settings(SetRun.home())
        SetRun.tap(SetRun.prefList(settings), "Themes")
        // Settings starts Themes for a result with request code 44, which is what lets
        // receiveResult later deliver Themes' result back to it.
        assertEquals(44, shadowOf(settings).peekNextStartedActivityForResult().requestCode)
        return settings to AppRun.next(settings, ThemesActivity::class.java)
    }

    private fun tile(themes: ThemesActivity, name: String) =
        SetRun.tap(themes.findViewById<RecyclerView>(R.id.recycler_view), name)

    @Test
    fun eachThemeIsStoredAndWornByScreensOpenedAfter() {
        val (settings, themes) = themes()
        val list = themes.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf("Follow System", "Magenta", "Dark", "Purple", "Sea"), AppRun.rows(list).map { it[0] })
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById<View>(R.id.v_selected).visibility)
        val toolbar = themes.findViewById<androidx.appcompat.widget.Toolbar>(R.id.toolbar)
        assertTrue(toolbar.navigationIcon != null)

        // Each name maps to the number getTheme should return after its tap; Follow System starts
        // selected (checked above), so starting with Magenta makes every tap a change, and ending
        // on Follow System leaves it selected for the reselect check below.
        listOf("Magenta" to 2, "Dark" to 3, "Purple" to 4, "Sea" to 5, "Follow System" to 1).forEach { (name, theme) ->
            tile(themes, name)
            assertEquals(theme, VionUtils.getTheme(themes))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(dialog.isShowing)
            dialog.dismiss()
            listOf(SettingsActivity::class.java, PrivateFolderSettings::class.java).forEach {
                // Screens created after the change, not only the picker, must take their primary
                // colour from the stored theme.
                assertEquals(SetRun.primaryOf(theme), SetRun.primary(Robolectric.buildActivity(it).setup().get()))
            }
        }
        assertEquals(Activity.RESULT_OK, shadowOf(themes).resultCode)
        shadowOf(settings).receiveResult(Intent(settings, ThemesActivity::class.java), Activity.RESULT_OK, null)
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // Tapping the theme that is already selected opens no new dialog, so the latest dialog
        // stays the same object.
        val shown = ShadowDialog.getLatestDialog()
        tile(themes, "Follow System")
        assertSame(shown, ShadowDialog.getLatestDialog())
        // The up button closes the screen.
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is android.widget.ImageButton }.performClick()
        assertTrue(themes.isFinishing)
    }

    @Test
    fun restartGoesThroughExitActivityAndTheAppStartsInTheTheme() {
        val themes = themes().second
        tile(themes, "Purple")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppRun.idle()
        assertTrue(themes.isFinishing)
        val intent = shadowOf(themes).nextStartedActivity
        assertEquals(ExitActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(Robolectric.buildActivity(ExitActivity::class.java, intent).setup().get().isFinishing)

        val home = AppRun.launch()
        assertEquals(SetRun.primaryOf(4), SetRun.primary(home))
        assertEquals(SetRun.primaryOf(4), SetRun.primary(SetRun.settings(home)))
    }
}
