/*
 * Moves each listed video into the app's private videos folder under its name without the
 * extension, then removes the original and its database record. A plain in-place rename is tried
 * first. If that fails and the file is not writable, the code falls back to the Storage Access
 * Framework and walks each persisted tree grant down to the file. After a successful delete, the
 * DAO drops the entry, and its success callback sends a media-store-updated broadcast. A single
 * flag shared across all items decides whether the listener's done() runs on the main dispatcher
 * at the end.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import androidx.documentfile.provider.DocumentFile
import com.brideto.app.core.database.TransactionListener
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.MyListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.io.FileUtils

internal suspend fun moveVideosToPrivateFolder(
    list: ArrayList<ModelGenericFile>,
    context: Activity,
    myListener: MyListener
) {
    // The flag starts true and is only ever set to false, so one failing item suppresses done()
    // for the whole batch while the later items are still processed.
    var isMoveSuccessful = true
    for (i in 0 until list.size) {
        // A null path throws. The path needs a dot after its last separator or substring throws;
        // "/x/clip.mp4" gives nameNoExt "clip".
        val videoPath = list[i].path!!
        val nameNoExt =
            videoPath.substring(videoPath.lastIndexOf(File.separator) + 1, videoPath.lastIndexOf("."))
        val videoFile = File(videoPath)
        val extension = videoFile.name.substring(videoFile.name.lastIndexOf("."), videoFile.name.length)
        val df = DocumentFile.fromFile(videoFile)
        // The parent directory of the file, so "/x/clip.mp4" gives "/x" and privFile becomes the
        // sibling "/x/clip".
        val newPath = videoFile.absolutePath.substring(0, videoFile.absolutePath.lastIndexOf(File.separator))
        val privFile = File(newPath, nameNoExt)
        // If this rename fails and the file reports writable, nothing is moved and the move fails.
        if (videoFile.renameTo(privFile)) {
            // The destination keeps the extension-less name, for example "clip" inside the
            // directory returned for CONTRACT.PRIVATE_FOLDER_VIDS.
            val privateVideo = File(context.getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS), nameNoExt)
            try {
                FileUtils.copyFile(privFile, privateVideo)
                // The renamed file is deleted only after copyFile returns, so a copy that throws
                // leaves it in place.
                if (privFile.delete()) {
                    // The rename has already taken the file from its original path.
                    val docFile = DocumentFile.fromFile(File(videoPath))
                    // Proceeds when the original path is already gone, which is the usual case
                    // after the rename, or when a leftover there can be deleted.
                    if (!docFile.exists() || docFile.delete()) {
                        VionUtils.log("VionUtils move to private video")
                        val dao = VionDatabase.getInstance(context).DAO
                        // The broadcast is sent only from the DAO success callback, so receivers
                        // hear of the change after the record is removed.
                        dao.delete(list[i], object : TransactionListener {
                            override fun onSuccess() {
                                context.sendBroadcast(Intent(Constants.ACTION_MEDIASTORE_UPDATED))
                            }
                        })
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Here only an exception clears the flag; a delete returning false leaves it set.
                isMoveSuccessful = false
            }
        } else {
            //Storage Access Framework
            if (!df.canWrite()) {
                // This branch runs when the plain rename failed and the file is not writable, and
                // it tries every persisted tree grant in turn.
                val persistedUriPermissions = context.contentResolver.persistedUriPermissions
                if (persistedUriPermissions.size > 0) {
                    for (permission in persistedUriPermissions) {
                        var tempDoc = DocumentFile.fromTreeUri(context, permission.uri)
                        // Splitting "/storage/card/x/clip.mp4" gives "", "storage", "card", "x",
                        // "clip.mp4", and each segment is looked up as a child of the current
                        // document.
                        val pathArray = videoFile.path.split("/").toTypedArray()
                        for (s in pathArray) {
                            // segments that are not found keep the last matching document
                            val foundDoc = tempDoc?.findFile(s)
                            if (foundDoc != null) {
                                tempDoc = foundDoc
                                // The move happens only once the walk reaches a document whose
                                // name equals the file's name.
                                if (videoFile.name == tempDoc.name) {
                                    // The SAF rename strips the extension in place, and getPath
                                    // then turns the renamed document's uri into a filesystem path
                                    // for the copy.
                                    if (tempDoc.renameTo(nameNoExt)) {
                                        val privateVideo = File(context.getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS), nameNoExt)
                                        val f = File(VionUtils.getPath(context, tempDoc.uri))
                                        try {
                                            FileUtils.copyFile(f, privateVideo)
                                            // The source is removed through the document and only
                                            // after the copy, and the record is dropped only if
                                            // this returns true.
                                            val deleted = tempDoc.delete()
                                            if (deleted) {
                                                VionUtils.log("VionUtils move to private video")
                                                val dao = VionDatabase.getInstance(context).DAO
                                                dao.delete(list[i], object : TransactionListener {
                                                    override fun onSuccess() {
                                                        context.sendBroadcast(Intent(Constants.ACTION_MEDIASTORE_UPDATED))
                                                    }
                                                })
                                            }
                                        } catch (e: Exception) {
                                            VionUtils.showToast(context, e.message)
                                            e.printStackTrace()
                                            isMoveSuccessful = false
                                        }
                                    } else {
                                        // If the SAF rename fails, the user is asked to pick a
                                        // document tree, with 555 as the request code for the
                                        // activity's result.
                                        val requestAccess = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                        context.startActivityForResult(requestAccess, 555)
                                        VionUtils.showToast(context, "please grant write permissions to your SD CARD")
                                        isMoveSuccessful = false
                                    }
                                }
                            }
                        }
                    }
                } else {
                    //no write permissions has been granted for your SD CARD, please grant write permission to your SD CARD
                    val requestAccess = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                    context.startActivityForResult(requestAccess, 555)
                    VionUtils.showToast(
                        context,
                        "Please choose the ROOT of your SD CARD and click allow access"
                    )
                    isMoveSuccessful = false
                }
            } else {
                // The file is writable, yet the plain rename failed, so the item counts as a
                // failure with no SAF attempt.
                isMoveSuccessful = false
            }
        }
    }
    // done() fires only if no copy threw, no rename failed and no access request was made.
    if (isMoveSuccessful) {
        // done() is dispatched to Main so the listener runs on the UI thread whatever dispatcher
        // called this function.
        withContext(Dispatchers.Main) {
            myListener.done()
        }
    }
}
