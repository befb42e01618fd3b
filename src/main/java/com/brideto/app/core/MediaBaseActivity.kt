/*
 * Applies the user's chosen theme, listens for app broadcasts while resumed, and finishes media
 * delete and rename requests when they come back with RESULT_OK. onResume registers a receiver
 * that sends ACTION_REOPEN to reopen() and the refresh, resort and scan-completed actions to
 * refreshList(); both are empty hooks for subclasses, and onPause unregisters the receiver. The
 * delete and rename paths read queued items from VionUtils, so that state must be set before the
 * request starts. Both paths clear it afterwards and broadcast ACTION_REFRESH_LIST, which this
 * receiver turns into refreshList() on any resumed instance.
 */
package com.brideto.app.core

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import androidx.appcompat.app.AppCompatActivity
import com.brideto.app.R
import com.brideto.app.core.database.VionDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class MediaBaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setTheme runs after super.onCreate but before a subclass's onCreate body, so only views
        // inflated afterwards use the chosen style; an unmatched value keeps the manifest theme.
        when (VionUtils.getTheme(this)) {
            CONTRACT.THEME_SYSTEM -> setTheme(R.style.VionTheme)
            CONTRACT.THEME_MAGENTA -> setTheme(R.style.MagentaTheme)
            CONTRACT.THEME_GREEN -> setTheme(R.style.GreenTheme)
            CONTRACT.THEME_PURPLE -> setTheme(R.style.PurpleTheme)
            CONTRACT.THEME_SEA -> setTheme(R.style.SeaTheme)
        }
    }

    /**
     * Called on ACTION_REOPEN; does nothing unless a subclass overrides it.
     */
    open fun reopen() {

    }

    /**
     * Shared target of three actions, so subclasses reload their list in one place.
     */
    open fun refreshList() {

    }

    /**
     * Kept so onPause unregisters the same object that onResume registered; it is replaced on
     * every resume.
     */
    var rec: BroadcastReceiver? = null


    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    override fun onResume() {
        super.onResume()
        // A new receiver is built on each resume, matching the unregister in each pause.
        rec = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent?) {
                VionUtils.log("MediaBaseActivity onREceive ${intent?.action}")
                when (intent?.action) {
                    CONTRACT.ACTION_REOPEN -> {
                        reopen()
                    }
                    // Resort and refresh are handled the same way here.
                    CONTRACT.ACTION_RESORT -> {
                        refreshList()
                    }
                    CONTRACT.ACTION_REFRESH_LIST -> {
                        refreshList()
                    }
                    CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED -> {
                        refreshList()
                    }
                }
            }
        }

        val filter = IntentFilter(CONTRACT.ACTION_REOPEN)
        filter.addAction(CONTRACT.ACTION_REFRESH_LIST)
        filter.addAction(CONTRACT.ACTION_RESORT)
        filter.addAction(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED)
        // Registration lasts only from resume to pause, so broadcasts sent while paused are
        // missed.
        registerReceiver(rec, filter)
    }

    override fun onPause() {
        super.onPause()
        // unregisterReceiver throws if the receiver is not registered; the empty catch swallows
        // that.
        try {
            unregisterReceiver(rec)
            VionUtils.log("MediaBaseActivity onPause")
        } catch (t: Throwable) {

        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)


        if (resultCode == RESULT_OK) {
            // A returned document URI is given persistable read and write grants, so access
            // survives process restarts.
            if (requestCode == CONTRACT.EXTERNAL_STORAGE_WRITE_PERMISSION_REQUEST) {
                data?.data?.let { uri ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                        data.data?.let {
                            contentResolver.takePersistableUriPermission(
                                it,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            )
                        }

                    }
                }
            }
        }

        // Request 101 works through VionUtils.filesToDelete on the IO dispatcher, off the main
        // thread.
        if (requestCode == 101 && resultCode == RESULT_OK) {

            CoroutineScope(Dispatchers.IO).launch {

                VionUtils.filesToDelete.forEach {
                    // The database row is removed before the MediaStore entry.
                    VionDatabase.getInstance(this@MediaBaseActivity).DAO.delete(it, null)
                    // Items of GENERIC_TYPE_AUDIO use the audio collection; every other type uses
                    // the video collection.
                    val uri =
                        if (it.type == CONTRACT.GENERIC_TYPE_AUDIO) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) else MediaStore.Video.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL
                        )
                    val id = VionUtils.getVideoIdFromFilePath(it, contentResolver)
                    val contentUri = ContentUris.withAppendedId(uri, id)
                    // A failed MediaStore delete is ignored so the remaining items are still
                    // processed.
                    try {
                        contentResolver.delete(contentUri, null)
                    } catch (t: Throwable) {
                    }

                }
                // The queue is cleared only after every item has been handled, then listeners are
                // asked to refresh.
                VionUtils.filesToDelete.clear()
                sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))

            }
        }

        if (requestCode == 102 && resultCode == RESULT_OK) {
            // The toast is shown on the calling thread before the background work starts.
            VionUtils.showToast(this, "Renaming in progress")
            CoroutineScope(Dispatchers.IO).launch {

                // An empty new name ends the job with no refresh broadcast and leaves toBeNamed
                // unchanged.
                if (TextUtils.isEmpty(VionUtils.toBeRenamedNewName))
                    return@launch
                val fileToRename = VionUtils.toBeNamed!!
                val uri =
                    if (fileToRename.type == CONTRACT.GENERIC_TYPE_AUDIO) MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL) else MediaStore.Video.Media.getContentUri(
                        MediaStore.VOLUME_EXTERNAL
                    )
                val id = VionUtils.getVideoIdFromFilePath(fileToRename, contentResolver)
                val contentUri = ContentUris.withAppendedId(uri, id)

                // Only DISPLAY_NAME is updated in MediaStore; the database path is rebuilt
                // separately below.
                val values = ContentValues().apply {
                    put(MediaStore.Video.Media.DISPLAY_NAME, VionUtils.toBeRenamedNewName)
                }
                val rowsUpdated = contentResolver.update(contentUri, values, null)
                if (rowsUpdated > 0) {
                    // File successfully renamed
                    val copy = fileToRename.copy()
                    copy.name = VionUtils.toBeRenamedNewName
                    // With folderPath "/storage/Movies" and the new name "clip.mp4", path becomes
                    // "/storage/Movies/clip.mp4".
                    copy.path = fileToRename.folderPath + File.separator + VionUtils.toBeRenamedNewName
                    VionDatabase.getInstance(this@MediaBaseActivity).DAO.update(copy)
                    VionUtils.showToast(this@MediaBaseActivity, "Successfully renamed")

                } else VionUtils.showToast(this@MediaBaseActivity, "Renaming failed  ...\n:(")

                // The shared rename state is reset whether or not the update succeeded.
                VionUtils.toBeNamed = null
                VionUtils.toBeRenamedNewName = ""

                sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
            }
        }


    }


}
