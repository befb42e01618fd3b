/*
 * Deletes a folder right away and removes its database rows, then tells a listener and refreshes
 * the list on the main thread. It tries direct file access first. If that fails, it searches the
 * storage trees the user has already granted for the same path. If none have been granted, it asks
 * the user for access and deletes nothing this time.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.interfaces.DeleteTaskListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun deleteFolderNow(folderPath: String, activity: Activity, listener: DeleteTaskListener?) {
  var deleted = false
  val traditionFile = File(folderPath)
  val documentFile = DocumentFile.fromFile(
    traditionFile
  )
  // The path is writable, so the folder is deleted in place, and its rows go only if that delete
  // succeeds.
  if (documentFile.canWrite()) {

    if (documentFile.delete()) {
      deleted = true
      VionDatabase.getInstance(activity).DAO.deleteFolder(folderPath)


    }


  } else {
    // Every granted tree is searched, not just the first, so more than one may attempt the delete.
    val persistedUriPermissions = activity.contentResolver.persistedUriPermissions
    if (persistedUriPermissions.isNotEmpty()) {
      for (persistedUriPermission in persistedUriPermissions) {
        VionUtils.log("Deletion... PERSISTED PERMISSION = $persistedUriPermission")
        var firstDocumentFile =
          DocumentFile.fromTreeUri(activity, persistedUriPermission.uri)
        VionUtils.log("onClick: PERMISSION  document file now null == " + (firstDocumentFile == null))

        // Walk the path segments down from the granted tree and delete the entry named like the folder
        val combination = traditionFile.path
        var parts: Array<String> =
          combination.split(File.separator).toTypedArray()
        for (inForEach in parts) {
          VionUtils.log("inForEachOfParts $inForEach")

        }
        var inForEachLoop = 0
        var i = 0
        val length = parts.size
        // Each path segment is looked up under the current cursor. For example, with a tree
        // granted at Movies and the path ending in Movies/Trip, the segments above Trip are not
        // found, so the cursor stays at the tree root. Trip, the last segment, is then found and
        // deleted.
        while (i < length && firstDocumentFile != null) {
          val currentFileName = parts[i]
          i++
          val currentFile = firstDocumentFile.findFile(
            currentFileName
          )
          if (currentFile != null) {
            // Only the last segment is the folder itself; an ancestor may share its name.
            if (i == length && traditionFile.name == currentFile.name) {
              val folderDeleted = currentFile.delete()
              VionUtils.log("Names of both docuemntfile and traditional equals.... deleted? $folderDeleted")
              if (folderDeleted) {
                VionDatabase.getInstance(activity).DAO.deleteFolder(folderPath)
                deleted = true
              }
            } else {
              VionUtils.log("Names were not equal TraditionalFileName= " + traditionFile.name + "   currentFileName=" + currentFile.name)

            }
            // The cursor moves down only when a segment is found, so segments above the granted
            // tree are skipped.
            firstDocumentFile = currentFile
          } else {
            VionUtils.log("no file found for " + parts[inForEachLoop])
          }
          inForEachLoop++
        }

      }


    } else {
      VionUtils.askTheUserToGrantPermissions(activity)
    }

  }
  // Success is reported only if some branch deleted the folder, but the refresh broadcast is sent
  // in every case.
  withContext(Dispatchers.Main) {
    if (deleted) {
      listener?.onDeletionSuccess(activity, "Operation successful")
      VionUtils.showToast(activity, "Deletion successful")
    }
    activity.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST));
  }
}
