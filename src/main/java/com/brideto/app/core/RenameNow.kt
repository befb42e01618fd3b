/*
 * Renames a media file, first through the given DocumentFile and, if that is not writable, by
 * finding the same file inside a tree the user has granted. A progress toast, then a failure or
 * success notice and a refresh, are each posted on the main thread. The tree walk and the database
 * update run in the caller's coroutine context. On success a ModelGenericFile gets its name and
 * path rewritten and saved through the DAO; a ModelMusic is only renamed on disk.
 */
package com.brideto.app.core

import android.app.Activity
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelMusic
import com.brideto.app.interfaces.RenameTaskListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun renameNow(documentFile: DocumentFile, newName: String, tobeRenamed: Any, activity: Activity, renameTaskListener: RenameTaskListener?) {
    withContext(Dispatchers.Main) {
        RenameNowProgressToast(activity).run()
    }
    var renamed = false
    // Set when the rename had to go through the persisted tree permissions
    var noPermission = 0
    var file: File? = null
    var foundFile: DocumentFile? = null
    if (documentFile.canWrite()) {
        renamed = documentFile.renameTo(newName)
    } else {
        if (tobeRenamed is ModelGenericFile) {
            val f: ModelGenericFile = tobeRenamed
            file = File(f.path!!)
        } else if (tobeRenamed is ModelMusic) {
            val f: ModelMusic = tobeRenamed
            file = File(f.path!!)
        }
        // Only these two model types give a path; any other object ends the call here with no
        // notice shown.
        if (file == null) {
            return
        }
        DocumentFile.fromFile(file)
        val persistedUris = activity.contentResolver.persistedUriPermissions
        if (persistedUris.isNotEmpty()) {
            for (persistedUri in persistedUris) {
                foundFile = DocumentFile.fromTreeUri(activity, persistedUri.uri)
                // Walk down the granted tree one path segment at a time
                val parts = file.path.split(File.separator).toTypedArray()
                for (part in parts) {
                    if (foundFile == null) {
                        break
                    }
                    val child = foundFile!!.findFile(part)
                    if (child == null) {
                        VionUtils.log("no file found for $part")
                    } else {
                        // The rename is tried on any child whose name equals the file's name, at
                        // whatever depth it is met.
                        if (file.name == child.name) {
                            renamed = child.renameTo(newName)
                        }
                        foundFile = child
                    }
                }
                // A later tree would move foundFile off the renamed file.
                if (renamed) break
            }
            // noPermission is set whether or not a tree held the file; after a successful rename
            // it makes the model take its name from foundFile instead of documentFile.
            noPermission = 1
        } else {
            // With no granted tree, the user is asked for one and this attempt fails, because
            // renamed stays false.
            VionUtils.askTheUserToGrantPermissions(activity)
            noPermission = 1
        }
    }
    if (!renamed) {
        withContext(Dispatchers.Main) {
            RenameNowFailureNotice(renameTaskListener, activity).run()
        }
        return
    }
    withContext(Dispatchers.Main) {
        RenameNowSuccessNotice(renameTaskListener, activity).run()
    }
    if (tobeRenamed is ModelGenericFile) {
        tobeRenamed.name =
            if (noPermission != 0 && foundFile != null) foundFile!!.name else documentFile.name
        // The path is rebuilt from folderPath, a separator and the new name; for example, folder
        // /music and name b.mp3 give /music/b.mp3.
        tobeRenamed.path =
            tobeRenamed.folderPath + File.separator + if (noPermission != 0 && foundFile != null) {
                foundFile!!.name
            } else {
                documentFile.name
            }
        // This update runs on whatever dispatcher the caller uses, not on the main thread.
        VionDatabase.getInstance(activity).DAO.update(tobeRenamed)
    }
    withContext(Dispatchers.Main) {
        RenameNowRefresh(activity).run()
    }
}
