/*
 * Asks the system to delete every database-listed file of one type in a folder through
 * MediaStore's user confirmation, not by direct file access. Each file becomes a content URI, and
 * the whole batch goes into one delete request.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.ContentUris
import android.net.Uri
import android.provider.MediaStore
import com.brideto.app.core.database.VionDatabase

suspend fun deleteFolder(activity: Activity, folderPath: String, fileType: String) {
  val videosToDelete = VionDatabase.getInstance(activity).DAO.getFolderFiles(folderPath, fileType)
  val uris = arrayListOf<Uri>()
  for (video in videosToDelete) {
    // Audio entries use the audio collection; any other type falls back to the video collection.
    val collection = if (video.type == CONTRACT.GENERIC_TYPE_AUDIO) {
      MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL)
    } else {
      MediaStore.Video.Media.getContentUri(
        MediaStore.VOLUME_EXTERNAL
      )
    }
    val uri: Uri = ContentUris.withAppendedId(
      collection, VionUtils.getVideoIdFromFilePath(video, activity.contentResolver)
    )
    uris.add(uri)

  }
  // The system asks the user to confirm the deletion; the result arrives with request code 101
  val intent = MediaStore.createDeleteRequest(activity.contentResolver, uris);
  // Clears any list left from an earlier request before the new batch is stored.
  VionUtils.filesToDelete.clear()
  VionUtils.filesToDelete.addAll(videosToDelete)
  activity.startIntentSenderForResult(
    intent.intentSender,
    101,
    null,
    0,
    0,
    0
  )

}
