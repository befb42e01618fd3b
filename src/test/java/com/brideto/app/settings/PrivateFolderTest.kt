/*
 * Robolectric tests walk the private folder from the Videos menu's lock item. The lock item opens
 * the authenticate screen, which goes on to passcode creation when no passcode is stored.
 * Otherwise it checks a passcode or a fingerprint and opens the folder, where a file opens in the
 * ExoPlayer viewer. Other tests move a library video into the folder and change the passcode and
 * fingerprint switch from the folder settings. The helpers read the stored passcode and
 * fingerprint flag through VionUtils. storePasscode commits an int under CONTRACT.KEY_PASSCODE
 * before any screen opens. passcode() reads 0 while nothing is stored.
 */
package com.brideto.app.settings

import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.Constants
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.moveVideosToPrivateFolder
import com.brideto.app.interfaces.MyListener
import com.brideto.app.privateFolder.AddPasscodeActivity
import com.brideto.app.privateFolder.PrivateAuthenticateActivity
import com.brideto.app.privateFolder.PrivateFolderActivity
import com.brideto.app.privateFolder.PrivateFolderSettings
import com.brideto.app.privateFolder.viewer.VideoView
import com.google.android.exoplayer2.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PrivateFolderTest {
    private val app get() = SetRun.app
    private fun passcode() = VionUtils.getPasscode(app)
    private fun finger() = VionUtils.getFingerPrintLogin(app)
    private fun storePasscode(code: Int) = SetRun.prefs.edit().putInt(CONTRACT.KEY_PASSCODE, code).commit()

    @Test
    fun lockItemWithNoPasscodeCreatesOne() {
        AppRun.makeMedia("Movies", "trip.mp4")
        // With no passcode stored, the authenticate screen finishes at once and starts
        // AddPasscodeActivity.
        val auth = SetRun.lock(SetRun.home())
        assertTrue(auth.isFinishing)
        val add = AppRun.next(auth, AddPasscodeActivity::class.java)
        val save = add.findViewById<Button>(R.id.btn_change_passcode)
        val confirm = add.findViewById<EditText>(R.id.edit_confirm_passcode)

        save.performClick()
        assertEquals("All fields are required", SetRun.toast())
        add.findViewById<EditText>(R.id.edit_new_passcode).setText("1234")
        confirm.setText("4321")
        // A confirmation that differs marks the confirm field with "Error", stores nothing and
        // keeps the screen open.
        save.performClick()
        assertEquals("Error", confirm.error)
        assertEquals(0, passcode())
        assertFalse(add.isFinishing)

        // The fingerprint switch is saved when it is tapped, before the passcode itself is saved.
        add.findViewById<Switch>(R.id.sw_fingerprint).performClick()
        assertTrue(finger())
        confirm.setText("1234")
        save.performClick()
        assertEquals(1234, passcode())
        assertEquals("Success", SetRun.toast())
        assertTrue(add.isFinishing)
    }

    @Test
    fun passcodeOpensFolderAndAFileOpensInViewer() {
        storePasscode(2580)
        val dir = app.getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS)!!
        // The names are written out of order. The folder list is expected sorted by name, with
        // a-secret first.
        listOf("b-holiday.mp4", "a-secret.mp4").forEach { File(dir, it).writeBytes(ByteArray(2048)) }
        val auth = SetRun.lock(SetRun.home())
        val field = auth.findViewById<EditText>(R.id.edit_passcode)

        // A partial code followed by a button tap gives "Wrong passcode" and starts no activity.
        field.setText("25")
        SetRun.first(auth.window.decorView, Button::class.java)!!.performClick()
        assertEquals("Wrong passcode", SetRun.toast())
        assertNull(shadowOf(auth).peekNextStartedActivity())
        // No button tap follows: typing the full stored code is expected to open the folder by
        // itself.
        field.setText("2580")
        val folder = AppRun.next(auth, PrivateFolderActivity::class.java)
        assertTrue(auth.isFinishing)

        val list = folder.findViewById<RecyclerView>(R.id.recycler_view)
        assertEquals(listOf(listOf("a-secret.mp4"), listOf("b-holiday.mp4")), AppRun.rows(list))
        // Row 1 is b-holiday.mp4 in the sorted list.
        list.getChildAt(1).performClick()
        // The viewer is built from the intent the folder started, so its URI comes from the tapped
        // row.
        val viewer = Robolectric.buildActivity(VideoView::class.java, shadowOf(folder).nextStartedActivity).setup()
        val player = viewer.get().exoPlayer!!
        assertEquals(Uri.fromFile(File(dir, "b-holiday.mp4")), player.currentMediaItem!!.localConfiguration!!.uri)
        assertTrue(player.playWhenReady)
        assertTrue(viewer.get().findViewById<PlayerView>(R.id.player_view).player === player)
        viewer.pause()
        assertFalse(player.playWhenReady)
        viewer.destroy()
    }

    @Test
    fun movedVideoLeavesLibraryForPrivateFolder() {
        AppRun.makeMedia("Movies", "trip.mp4", "beach.mp4")
        val home = SetRun.home()
        val trip = AppRun.io { VionDatabase.getInstance(app).DAO.getAllVideos() }.first { it.name == "trip.mp4" }
        var done = false
        // The move runs on an IO coroutine. Its done() callback sets the flag that AppRun.waitFor
        // polls.
        kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
            moveVideosToPrivateFolder(arrayListOf(trip), home, object : MyListener {
                override fun onSuccess() {}
                override fun onFailure() {}
                override fun done() { done = true }
            })
        }
        AppRun.waitFor { done }
        // The private copy is named without its extension, and the original file is removed.
        assertTrue(File(app.getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS), "trip").exists())
        assertFalse(File(trip.path!!).exists())
        assertEquals(listOf("beach.mp4"), AppRun.io { VionDatabase.getInstance(app).DAO.getAllVideos() }.map { it.name })
        // Exactly one media-store-updated broadcast follows the move of one video.
        assertEquals(1, AppRun.broadcasts(Constants.ACTION_MEDIASTORE_UPDATED))
    }

    @Test
    fun fingerprintLoginOpensFolderOnlyWhenOn() {
        storePasscode(1111)
        SetRun.prefs.edit().putBoolean(CONTRACT.KEY_FINGERPRINT_LOGIN, true).commit()
        // The shadow reports that biometrics can authenticate, so the prompt is shown when the
        // flag is on.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val home = SetRun.home()

        val auth = SetRun.lock(home)
        AppRun.idle()
        // A successful prompt opens the folder and finishes the authenticate screen.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        AppRun.idle()
        AppRun.next(auth, PrivateFolderActivity::class.java)
        assertTrue(auth.isFinishing)

        SetRun.prefs.edit().putBoolean(CONTRACT.KEY_FINGERPRINT_LOGIN, false).commit()
        val second = SetRun.lock(home)
        AppRun.idle()
        // With the flag off, no prompt fragment is added and the authenticate screen stays open
        // for a passcode.
        assertTrue(second.supportFragmentManager.fragments.isEmpty())
        assertFalse(second.isFinishing)
    }

    @Test
    fun folderSettingsChangePasscodeAndFingerprintSwitch() {
        storePasscode(1234)
        val settings = SetRun.settings(SetRun.home())
        SetRun.tap(SetRun.prefList(settings), "Private folder settings")
        val screen = AppRun.next(settings, PrivateFolderSettings::class.java)
        val (old, new, confirm) = listOf(R.id.edit_old_passcode, R.id.edit_new_passcode, R.id.edit_confirm_passcode)
            .map { screen.findViewById<EditText>(it) }
        val save = screen.findViewById<Button>(R.id.btn_change_passcode)
        fun type(o: String, n: String, c: String) {
            old.setText(o); new.setText(n); confirm.setText(c); save.performClick()
        }

        // Each case is checked in turn: an empty old field gives a toast, a wrong old code marks
        // the old field, and a mismatched confirmation marks the confirm field. The stored code
        // stays 1234 through all three.
        type("", "5555", "5555")
        assertEquals("All fields are required", SetRun.toast())
        type("9999", "5555", "5555")
        assertEquals("Error", old.error)
        type("1234", "5555", "5556")
        assertEquals("Error", confirm.error)
        assertEquals(1234, passcode())
        type("1234", "5555", "5555")
        assertEquals(5555, passcode())
        assertEquals("Success", SetRun.toast())
        // After a successful change, all three fields are cleared.
        assertEquals("", old.text.toString() + new.text + confirm.text)

        val switch = screen.findViewById<Switch>(R.id.sw_fingerprint)
        assertFalse(switch.isChecked)
        switch.performClick()
        assertTrue(finger())
        // A fresh settings screen reads the stored flag, so its switch starts checked.
        val again = Robolectric.buildActivity(PrivateFolderSettings::class.java).setup().get()
        assertTrue(again.findViewById<Switch>(R.id.sw_fingerprint).isChecked)
        again.findViewById<Switch>(R.id.sw_fingerprint).performClick()
        assertFalse(finger())
    }
}
