/*
 * Walks device storage for audio and video files and stores one database row per file through the
 * shared DAO. scanLibrary and scanDirectory set the companion's dao, broadcast a start action and
 * run the recursive walk on a new plain thread. When the walk ends, they broadcast completion from
 * the main dispatcher. The walk, loadVideosAndMusics, reads each media file's size, duration,
 * dates, dimensions and album art, and it enters directories depth-first. The companion fields are
 * shared by every scan, including scans that run at the same time.
 */
package com.brideto.app.core

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import com.brideto.app.SplashAcitivity
import com.brideto.app.core.database.DatabaseDAO
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.Prefs
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class Loader {

    companion object {
        /**
         * Time in milliseconds of the last refresh broadcast. It starts at 0, so the first check
         * in a first-time scan always fires.
         */
        var dispatchedTime = 0L
        /**
         * Only scanLibrary copies this from the first_time_scan preference. scanDirectory reuses
         * whatever value is left, which stays false until scanLibrary has run.
         */
        var firstTimeScan = false
        val isScanningLibrary = MutableLiveData(false)

        /**
         * Set before each scan thread starts; while it is null, insert is not called.
         */
        var dao: DatabaseDAO? = null

        /**
         * With a null context, nothing happens: no broadcast, no thread and no listener call.
         */
        fun scanLibrary(
            context: Context?,
            scanCompleteListener: SplashAcitivity.Companion.ScanCompleteListener? = null
        ) {
            if (context != null) {
                val prefs = Prefs.getPrefs(context)
                firstTimeScan = prefs.getBoolean("first_time_scan", true)
                context.sendBroadcast(Intent(CONTRACT.ACTION_LIBRARY_SCAN_STARTED))
                dao = VionDatabase.getInstance(context).DAO

                val thread = Thread {
                    // For each external files directory, the part of its path before "Android" is
                    // taken as a storage root, and that whole root is walked. For example,
                    // /storage/emulated/0/Android/data/pkg/files gives /storage/emulated/0/.
                    context.getExternalFilesDirs(null).forEach { file ->
                        if (file != null) {
                            val path = file.absolutePath
                            if (path != null) {
                                val rootPath = path.substring(0, path.indexOf("Android"))
                                if (rootPath != null)
                                    loadVideosAndMusics(
                                        context.applicationContext,
                                        File(rootPath)
                                    )
                            }
                        }
                    }

                    // Written only after every root has been walked, so the preference stays true
                    // if the process ends partway through a scan.
                    prefs.edit().putBoolean("first_time_scan", false).apply()

                    //3 Update Ui Thread
                    CoroutineScope(Dispatchers.Main).launch {
                        // This runs on the main thread after the walk and the preference write, so
                        // the listener is called only once the scan has finished.
                        context.sendBroadcast(Intent(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED))
                        scanCompleteListener?.onScanCompleted()
                    }
                }
                // 1 Start Thread Function
                thread.start()
            }
        }

        /**
         * Scans one file or one directory tree and returns early if the path does not exist.
         * Unlike scanLibrary, it neither reads nor writes first_time_scan and calls no listener.
         */
        fun scanDirectory(context: Context?, path: String)
        {
            val file = File(path)
            if(!file.exists())
                return
            if (context != null)
            {
                context.sendBroadcast(Intent(CONTRACT.ACTION_LIBRARY_SCAN_STARTED))
                dao = VionDatabase.getInstance(context).DAO
                val thread = Thread {
                    loadVideosAndMusics(context,file)

                    CoroutineScope(Dispatchers.Main).launch {
                        context.sendBroadcast(Intent(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED))
                    }
                }
                // 1 Start Thread Function
                thread.start()
            }
        }

        private fun loadVideosAndMusics(context: Context, file: File) {
            // During a first-time scan, listeners are asked to refresh at most once per 3000 ms.
            // For example, after a broadcast at 0 ms, visits at 1500 and 3200 ms broadcast only at
            // 3200.
            if (firstTimeScan && System.currentTimeMillis() - dispatchedTime >= 3000L) {
                context.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
                dispatchedTime = System.currentTimeMillis()
            }

            // A name counted as video is never tested as audio, so the video check decides
            // mediaType first.
            val isVideo = VionUtils.isVideo(file.name)
            val isAudio = !isVideo && VionUtils.isAudio(file.name)

            if (isVideo || isAudio) {
                val metaDataRetriever = MediaMetadataRetriever()

                val mediaType =
                    if (isAudio) CONTRACT.GENERIC_TYPE_AUDIO else if (isVideo) CONTRACT.GENERIC_TYPE_VIDEO else CONTRACT.GENERIC_TYPE_IMAGE
                val fileName = file.name
                val filePath = file.absolutePath
                // Last segment of the parent path; for example, /storage/emulated/0/Music gives
                // Music.
                val folderName = file.parent?.substring(file.parent!!.lastIndexOf(File.separator) + 1)
                val fileSizeDataColumn = file.length()
                var fileDuration: Long = 0L
                var artUri: Uri? = null


                // If the retriever cannot open the file or returns no duration, !! or toLong
                // throws. The duration then stays 0, the art lookup is skipped and artUri is null.
                try {
                    metaDataRetriever.setDataSource(filePath)
                    fileDuration =
                        metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!
                            .toLong()
                    artUri = getArtUriFromMusicFile(context, file)
                } catch (ex: Exception) {
                    artUri = null
                }

                val lastModifiedDateColumn: Long = file.lastModified()
                // getAddedDate returns 0 below API 26 or on error, and in that case the
                // last-modified time is used as the added date.
                val addedDateColumn: Long = getAddedDate(file)

                val addedDate = if (addedDateColumn == 0L) lastModifiedDateColumn else addedDateColumn

                // These are read even when setDataSource failed, and MediaMetadataRetriever
                // returns null for keys that are absent, as with audio files.
                val videoHeight = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                val videoWidth = metaDataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)

                val media = ModelGenericFile(
                    0,
                    mediaType,
                    fileName,
                    file.parent,
                    folderName,
                    filePath,
                    fileSizeDataColumn,
                    fileDuration,
                    addedDate,
                    lastModifiedDateColumn,
                    videoHeight,
                    videoWidth,
                    0,
                    false,
                    0,
                    false,
                    false,
                    artUri?.toString(),
                    !firstTimeScan
                )

                // Nothing here checks whether the path is already stored, so the effect of
                // inserting the same file twice depends on the DAO's insert.
                dao?.insert(media)

                try {
                    metaDataRetriever.release()
                } catch (ex: Exception) {

                }

            } else if (file.isDirectory && !file.absolutePath.contains("Android/data/", true)) {
                // Paths containing Android/data/, in any letter case, are never entered.
                // /storage/emulated is not listed itself; its 0 child is walked instead. When
                // listFiles returns null, that branch ends with no recursion.
                if (file.isDirectory && file.absolutePath == "/storage/emulated") {
                    val path = File("/storage/emulated/0")
                    path.listFiles()?.forEach { individualFile ->
                        loadVideosAndMusics(context, individualFile)
                    }
                } else if (file.isDirectory) {
                    file.listFiles()?.forEach { individualFile ->
                        loadVideosAndMusics(context, individualFile)
                    }
                }
            }
        }

        /**
         * Uses the file's creation time from its attributes on API 26 and above. On older
         * versions, or when reading the attributes fails, it returns 0, which loadVideosAndMusics
         * treats as missing.
         */
        fun getAddedDate(file: File): Long {
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Files.readAttributes(file.toPath(), BasicFileAttributes::class.java).creationTime()
                        .toMillis()
                } else
                    0L
            } catch (t: Throwable) {
                0L
            }
        }

        fun getArtUriFromMusicFile(context: Context, file: File): Uri? {
            return try {
                val artworkUri = Uri.parse("content://media/external/audio/albumart")
                val projection = arrayOf("album_id")
                val cursor: Cursor? = context.applicationContext.contentResolver.query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, "is_music=1 AND _data = ?", arrayOf(file.absolutePath), null
                )

                // Cursor could be null
                if (cursor != null && cursor.count > 0) {
                    cursor.moveToFirst()

                    val albumId: Long = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"))
                    val uri: Uri = ContentUris.withAppendedId(artworkUri, albumId)
                    cursor.close()
                    uri
                } else {
                    cursor?.close()
                    Uri.EMPTY
                }
            } catch (tx: Throwable) {
                null
            }
        }

    }

}
