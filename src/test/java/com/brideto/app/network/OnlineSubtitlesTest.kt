/*
 * Opens the online subtitles dialog from two places, the home list row's bottom sheet and the
 * network player's menu. It searches the local server that Net.subtitles starts, then checks the
 * names listed and the text of the file saved. Each test touches Net.subtitles first because its
 * lazy block writes the served files, starts the server and sets the client's base URL property
 * before any search runs.
 */
package com.brideto.app.network

import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.tabVideo.VideoBottomSheetFragment
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Online subtitles through the OpenSubtitles stand-in and its local server. */
@RunWith(RobolectricTestRunner::class)
class OnlineSubtitlesTest {
    /**
     * Folder that the assertions expect the chosen subtitle to be saved in: Subtitles under the
     * public Downloads directory.
     */
    private val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Subtitles")

    private fun query(dialog: OnlineSubtitlesDialog) = dialog.requireView().findViewById<EditText>(R.id.edit_query)

    /** Searches, checks the rows listed, picks the first; returns the path the hint dialog shows. */
    private fun searchAndPick(dialog: OnlineSubtitlesDialog, rows: List<String>): String {
        dialog.requireView().findViewById<View>(R.id.btn_search).performClick()
        val list = dialog.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Results arrive after the click returns, so the test polls until the adapter reports
        // rows.
        AppRun.waitFor { (list.adapter?.itemCount ?: 0) > 0 }
        assertEquals(rows, AppRun.rows(list).map { it.single() })
        list.getChildAt(0).performClick()
        AppRun.waitFor { ShadowDialog.getLatestDialog()?.findViewById<TextView>(android.R.id.message) != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text
        // The hint dialog's message carries the saved path after a newline and a space; if that
        // separator were absent, substringAfter would return the whole message.
        return message.toString().substringAfter("\n ")
    }

    @Test
    fun fromFileActionsDownloadsChosenSubtitle() {
        Net.subtitles
        AppRun.makeMedia("Movies", "Big_Buck.Bunny.mp4")
        val home = AppRun.launch() as AppCompatActivity
        val list = home.findViewById<RecyclerView>(R.id.recycler_view)
        AppRun.rows(list)
        list.getChildAt(0).findViewById<View>(R.id.btn_more).performClick()
        AppRun.settle()
        Net.fragment<VideoBottomSheetFragment>(home).requireView().findViewById<View>(R.id.button_online_subtitles).performClick()
        AppRun.settle()
        val dialog = Net.fragment<OnlineSubtitlesDialog>(home)
        // The query is prefilled from the video's file name without its extension, and the results
        // still list only the two Big Buck Bunny files, not Sintel.srt.
        assertEquals("Big_Buck.Bunny", query(dialog).text.toString())
        val path = searchAndPick(dialog, listOf("Big Buck Bunny.en.srt", "Big Buck Bunny.fr.srt"))
        assertEquals(File(folder, "Big Buck Bunny.en.srt").path, path)
        // The saved copy must have the same text as the file the server holds.
        assertEquals(File(Net.subtitles, "Big Buck Bunny.en.srt").readText(), File(path).readText())
    }

    @Test
    fun fromPlayerMenuDownloadsChosenSubtitle() {
        Net.subtitles
        val p = Net.stream()
        shadowOf(p.activity).clickMenuItem(R.id.item_online_subtitle)
        AppRun.settle()
        val dialog = Net.fragment<OnlineSubtitlesDialog>(p.activity)
        query(dialog).setText("Sintel")
        // A typed query replaces the prefilled one, and only the matching Sintel.srt is listed.
        val path = searchAndPick(dialog, listOf("Sintel.srt"))
        assertEquals(File(Net.subtitles, "Sintel.srt").readText(), File(path).readText())
    }

    @Test
    fun searchWithNoMatchShowsNoSubtitles() {
        Net.subtitles
        val p = Net.stream()
        shadowOf(p.activity).clickMenuItem(R.id.item_online_subtitle)
        AppRun.settle()
        val dialog = Net.fragment<OnlineSubtitlesDialog>(p.activity)
        query(dialog).setText("Nothing Here")
        dialog.requireView().findViewById<View>(R.id.btn_search).performClick()
        // With no match the dialog shows the no_sub_found toast and then removes itself.
        AppRun.waitFor { Net.toast() == Net.app.getString(R.string.no_sub_found) }
        AppRun.settle()
        assertFalse(dialog.isAdded)
    }
}
