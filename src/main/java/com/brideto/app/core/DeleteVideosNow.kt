/*
 * Deletes each listed video from disk and from the app database, sending progress, failure and
 * completion to the listener on the main thread. Each entry is first deleted directly through a
 * file-backed DocumentFile. If that file is not writable, the code searches the user's persisted
 * folder-tree permissions for a child with the same name and deletes it there. A failed fallback
 * shows a failure message, asks the user to grant permissions again and ends the loop.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.UriPermission
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.DeleteTaskListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every entry's path must be non-null because it is read with !!. Entries are handled in list
 * order, and each index feeds the progress report.
 */
suspend inline fun deleteVideosNow(
    modelGenericFileList: List<ModelGenericFile>,
    activity: Activity, listener: DeleteTaskListener
) {
    for ((index, file) in modelGenericFileList.withIndex()) {

        val path: String = file.path!!

        val diskFile = File(path)


        // get a file
        val documentFile: DocumentFile = DocumentFile.fromFile(diskFile)

        // A failed direct delete only reports the failure, and the loop still moves on to the next
        // entry.
        if (documentFile.canWrite()) {
            val delete: Boolean = documentFile.delete()
            if (delete) VionDatabase.getInstance(activity)
                .DAO
                .delete(file, null)
            else {
                withContext(Dispatchers.Main) {
                    reportDeletionFailed(listener, activity, file)
                }
            }
        } else {
            // The fallback for files without direct write access uses folder trees the user
            // granted earlier.
            val persistedUriPermissions: MutableList<UriPermission?> =
                activity.contentResolver.persistedUriPermissions

            // This flag becomes true once any matching child is deleted, and it is kept across all
            // permissions checked for this file.
            var result = false
            if (persistedUriPermissions.isNotEmpty()) {
                for (persistedUriPermission in persistedUriPermissions) {
                    VionUtils.log("Deletion... PERSISTED PERMISSION = $persistedUriPermission")
                    val uri = persistedUriPermission!!.uri
                    var documentFile = DocumentFile.fromTreeUri(activity, uri)

                    VionUtils
                        .log("onClick: PERMISSION  document file now null == ${null == documentFile}")

                    // For example, /storage/emulated/0/Movies/a.mp4 gives "", storage, emulated,
                    // 0, Movies and a.mp4. Under a tree granted for Movies, every segment but
                    // a.mp4 is skipped, so a.mp4 is found and deleted.
                    val parts = diskFile.path.split(File.separator)
                    for (s in parts) {
                        VionUtils.log("inForEachOfParts $s")
                    }

                    // walk down the granted tree along the path segments; unmatched segments are skipped
                    for (i in parts.indices) {
                        // This stops the walk when fromTreeUri gave no document for this
                        // permission.
                        if (documentFile == null) break
                        val found = documentFile.findFile(parts[i])
                        if (found == null) {
                            VionUtils.log("no file found for ${parts[i]}")
                            continue
                        }
                        // Only a name match triggers deletion, so a folder sharing the file's name
                        // would also be deleted.
                        if (diskFile.name == found.name) {

                            result = found.delete()

                            VionUtils.log("Names of both docuemntfile and traditional equals.... deleted? $result")
                        } else {
                            VionUtils.log("Names were not equal TraditionalFileName= ${diskFile.name}   currentFileName=${found.name}")
                        }
                        // Moving into the found child makes later segments search inside it.
                        documentFile = found
                    }
                }
            } else {
                VionUtils.askTheUserToGrantPermissions(activity)
            }
            if (!result) {
                withContext(Dispatchers.Main) {
                    reportDeletionFailedMultiline(listener, activity, file)
                }
                VionUtils.askTheUserToGrantPermissions(activity)
                break
            }
            // The database row is removed only after a fallback deletion succeeded.
            VionDatabase.getInstance(activity).DAO.delete(file, null)


        }

        // Progress is reported once for each entry that was handled.
        withContext(Dispatchers.Main) {
            reportDeletionProgress(
                listener, activity, index, modelGenericFileList
            )
        }
    }
    withContext(Dispatchers.Main) {
        reportDeletionSuccess(listener, activity)
    }
}
