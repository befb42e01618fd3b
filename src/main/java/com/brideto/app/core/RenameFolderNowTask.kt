/*
 * Renames a folder through the Storage Access Framework, then updates the app's database and list
 * to match. run first shows a progress toast on the main thread. It renames the given DocumentFile
 * directly when it is writable; otherwise it walks each persisted tree URI down the folder's path
 * to find and rename it. On success it tells the listener, rewrites the stored folder path and
 * name, and broadcasts a list refresh a second after the database update completes; on failure it
 * only tells the listener.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.TransactionListener
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.RenameTaskListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * tobeRenamed.folderPath must be non-null whenever documentFile is not writable or the rename
 * succeeds; the listener may be null.
 */
internal class RenameFolderNowTask(
    private val documentFile: DocumentFile,
    private val newName: String,
    private val tobeRenamed: ModelGenericFile,
    private val activity: Activity,
    private val renameTaskListener: RenameTaskListener?,
) {


    // rename the folder
    suspend fun run() {

        // Toasts and listener callbacks touch UI, so they are switched onto the main dispatcher.
        withContext(Dispatchers.Main) {
            VionUtils.showToast(activity, "Renaming in progress")
        }

        var notPermitted = false
        var isSuccess = false
        var rootDir: DocumentFile? = null
        // A writable document is renamed in place, and no tree walk is needed.
        if (documentFile.canWrite()) {
            isSuccess = documentFile.renameTo(newName)
        } else {
            // Throws if the model carries no folder path.
            val tempFile = File(tobeRenamed.folderPath!!)

            // walk down from each persisted tree uri to the folder and rename it there
            val persistedUris = activity.contentResolver.persistedUriPermissions
            if (persistedUris.isNotEmpty()) {

                for (uriPermission in persistedUris) {

                    // fromTreeUri can yield null, which ends the walk for this grant at once.
                    rootDir = DocumentFile.fromTreeUri(activity, uriPermission.uri)
                    // Each segment is looked up as a child of the current document; a segment that
                    // is not found is logged and skipped, so rootDir stays at the same level.
                    val parts = tempFile.path.split(File.separator)
                    var i = 0
                    while (i < parts.size && rootDir != null) {
                        val child = rootDir!!.findFile(parts[i])

                        if (child != null) {
                            // Only the last segment, matching the folder's own name, is renamed (an
                            // ancestor may share the name); rootDir then points at the renamed document.
                            if (i == parts.size - 1 && tempFile.name == child.name)
                                isSuccess = child.renameTo(newName)

                            rootDir = child
                        } else {
                            VionUtils.log("no file found for ${parts[i]}")

                        }
                        i++
                    }
                    // A later tree would move rootDir off the renamed folder.
                    if (isSuccess) break
                }
            } else {

                // else ask for permission
                VionUtils.askTheUserToGrantPermissions(activity)
                notPermitted = true
            }

            notPermitted = true
        }



        if (isSuccess) {
            //notify the listener, success
            withContext(Dispatchers.Main) {
                renameTaskListener?.onRenameSuccess(activity, "Operation successful")
            }

            // update the database
            val oldFolderPath = tobeRenamed.folderPath

            // On the tree-walk path, rootDir ends on the renamed document, so its name is the new
            // one; on the direct path, documentFile holds the new name after renameTo.
            val newFolderName = if (notPermitted && rootDir != null) rootDir.name
            else {
                documentFile.name
            }

            // Any failure while building the path or updating the database, such as a null parent
            // or name, is swallowed here after success was already reported.
            kotlin.runCatching {

                // For example, old path /a/b/Old with new name New gives /a/b/New.
                val newFolderPath = File(oldFolderPath!!).parent!! + File.separator + newFolderName

                VionUtils.log("FOLDER_RENAME\n oldPath=$oldFolderPath newFolderName=$newFolderName newPath=$newFolderPath")

                val db = VionDatabase.getInstance(activity)
                db.DAO.updateFolderPathAndName(
                    oldFolderPath = oldFolderPath,
                    newFolderPath = newFolderPath,
                    newFolderName = newFolderName!!,
                    object : TransactionListener {
                        override fun onComplete() {

                            //send broadcast to refresh the list
                            val handler = Handler(Looper.getMainLooper())
                            // The refresh is posted on the main looper one second later, and a
                            // failing broadcast is ignored.
                            handler.postDelayed( {
                                kotlin.runCatching {
                                    activity.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
                                }
                            }, 1 * 1000L )
                        }
                    })
            }
        } else {
            // Reached when either rename returned false or no grant was found.
            withContext(Dispatchers.Main) {
                renameTaskListener?.onRenameFailed(activity, "Operation failed")
            }
        }
    }
}
