package com.brideto.app.core

import android.app.Activity
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.media.audiofx.AudioEffect
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.documentfile.provider.DocumentFile
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.interfaces.DeleteTaskListener
import com.brideto.app.interfaces.RenameTaskListener
import com.brideto.app.privateFolder.PrivateAuthenticateActivity
import com.brideto.app.tabVideo.Prefs
import com.bumptech.glide.Glide
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shared helpers: preferences, formatting, media files and the file operations. Below Android 11
 * files are changed directly or through a persisted tree grant; from Android 11 on through
 * MediaStore requests 101 (delete) and 102 (rename), which MediaBaseActivity completes.
 */
class VionUtils {
    companion object {

        fun log(msg: String) {
            Log.d("VionUtils", msg)
        }

        /** The toast currently shown; a new toast cancels it. */
        var shownToast: Toast? = null

        // Toasts need the main thread, so callers on any thread are moved there.
        fun showToast(context: Context?, msg: String?) {
            if (context == null) return
            CoroutineScope(Dispatchers.Main.immediate).launch { showToastText(context, msg) }
        }

        fun showToast(context: Context?, @StringRes msg: Int) {
            if (context == null) return
            CoroutineScope(Dispatchers.Main.immediate).launch { showToastRes(context, msg) }
        }

        /** Flags for PendingIntents whose intents are never filled in by the receiver. */
        val immutable: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0

        fun android11(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

        // Every setting lives in the default preferences file, shared with the settings screen.
        fun getPrefs(context: Context): SharedPreferences = Prefs.getPrefs(context)

        fun getTheme(context: Context): Int =
            getPrefs(context).getInt(CONTRACT.THEME_KEY, CONTRACT.THEME_SYSTEM)

        fun storeTheme(context: Context, theme: Int) {
            getPrefs(context).edit().putInt(CONTRACT.THEME_KEY, theme).apply()
        }

        fun getSort(context: Context): Int =
            getPrefs(context).getInt(CONTRACT.SORT_KEY, CONTRACT.SORT_BY_NAME)

        fun storeSort(context: Context, sort: Int) {
            getPrefs(context).edit().putInt(CONTRACT.SORT_KEY, sort).apply()
        }

        fun getSortStyle(context: Context): Int =
            getPrefs(context).getInt(CONTRACT.SORT_STYLE_KEY, CONTRACT.SORT_STYLE_ASCENDING)

        fun storeSortStyle(context: Context, style: Int) {
            getPrefs(context).edit().putInt(CONTRACT.SORT_STYLE_KEY, style).apply()
        }

        // One repeat mode for music, local and network video.
        fun getRepeat(context: Context): Int =
            getPrefs(context).getInt(CONTRACT.REPEAT_MODE_KEY, CONTRACT.REPEAT_MODE_ALL)

        fun storeRepeat(context: Context, mode: Int) {
            getPrefs(context).edit().putInt(CONTRACT.REPEAT_MODE_KEY, mode).apply()
        }

        fun getBackgroundPlay(context: Context): Boolean =
            getPrefs(context).getBoolean(CONTRACT.BACKGROUND_PLAY, false)

        fun setBackgroundPlay(context: Context, enabled: Boolean) {
            getPrefs(context).edit().putBoolean(CONTRACT.BACKGROUND_PLAY, enabled).apply()
        }

        fun getHomepage(context: Context): Int =
            getPrefs(context).getInt(CONTRACT.HOMEPAGE_KEY, CONTRACT.HOMEPAGE_VIDEOS)

        /** true = list, false = grid. */
        fun getListType(context: Context): Boolean =
            getPrefs(context).getBoolean(CONTRACT.KEY_IS_LIST_VIEW, true)

        fun setListType(context: Context, isList: Boolean) {
            getPrefs(context).edit().putBoolean(CONTRACT.KEY_IS_LIST_VIEW, isList).apply()
        }

        /** 0 means no passcode is set. */
        fun getPasscode(context: Context): Int =
            getPrefs(context).getInt(CONTRACT.KEY_PASSCODE, 0)

        fun storePasscode(context: Context, passcode: Int) {
            getPrefs(context).edit().putInt(CONTRACT.KEY_PASSCODE, passcode).apply()
        }

        fun getFingerPrintLogin(context: Context): Boolean =
            getPrefs(context).getBoolean(CONTRACT.KEY_FINGERPRINT_LOGIN, false)

        fun storeFingerPrintLogin(context: Context, enabled: Boolean) {
            getPrefs(context).edit().putBoolean(CONTRACT.KEY_FINGERPRINT_LOGIN, enabled).apply()
        }

        /**
         * Sorts the list in place by the stored sort and sort style and returns it. An unknown
         * sort leaves the order unchanged; any style but descending counts as ascending.
         */
        fun sortVideos(context: Context, list: ArrayList<ModelGenericFile>): ArrayList<ModelGenericFile> {
            val asc = getSortStyle(context) != CONTRACT.SORT_STYLE_DESCENDING
            val comparator: Comparator<ModelGenericFile> = when (getSort(context)) {
                CONTRACT.SORT_BY_DATE -> if (asc) ByDateAddedAscending() else ByDateAddedDescending()
                CONTRACT.SORT_BY_NAME -> if (asc) ByNameAscending() else ByNameDescending()
                CONTRACT.SORT_BY_SIZE -> if (asc) BySizeAscending() else BySizeDescending()
                CONTRACT.SORT_BY_LENGTH -> if (asc) ByDurationAscending() else ByDurationDescending()
                else -> return list
            }
            list.sortWith(comparator)
            return list
        }

        /**
         * Lays the list out as rows or as a grid of CONTRACT.SPAN_COUNT columns, after the stored
         * list type. The adapter picks the row layout when it creates a holder, so recycled holders
         * of the old mode are dropped.
         */
        fun updateRecyclerViewItems(context: Context, recyclerView: RecyclerView?) {
            if (recyclerView == null) return
            recyclerView.layoutManager =
                if (getListType(context)) LinearLayoutManager(context)
                else GridLayoutManager(context, CONTRACT.SPAN_COUNT)
            recyclerView.recycledViewPool.clear()
        }

        /** 65000 gives "01:05"; an hour or more gives "01:02:05". */
        fun formatMillis(millis: Long): String {
            val s = millis / 1000
            return if (s >= 3600) String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
            else String.format(Locale.US, "%02d:%02d", s / 60, s % 60)
        }

        /** A byte count in binary units, e.g. 1536 gives "1.50 KB". */
        fun convertToStringRepresentation(size: Long): String {
            val units = arrayOf("B", "KB", "MB", "GB", "TB")
            var value = size.toDouble()
            var i = 0
            while (value >= 1024 && i < units.size - 1) {
                value /= 1024
                i++
            }
            return if (i == 0) "$size B" else String.format(Locale.US, "%.2f %s", value, units[i])
        }

        /** The quality label from the shorter side, so 1920 x 1080 either way gives "1080p". */
        fun getVideoRes(height: String?, width: String?): String {
            val h = height?.toIntOrNull() ?: return "N/A"
            val w = width?.toIntOrNull() ?: return "N/A"
            return "${minOf(h, w)}p"
        }

        fun getDate(millis: Long, pattern: String): String =
            SimpleDateFormat(pattern, Locale.getDefault()).format(Date(millis))

        /** Shows name and folder name, with each match of the query (any case) in bold. */
        fun setHighlightedQuery(
            nameView: TextView, folderView: TextView, name: String?, folderName: String?, query: String?
        ) {
            nameView.text = highlight(name, query)
            folderView.text = highlight(folderName, query)
        }

        fun loadGlideWithVideoLogo(imageView: ImageView, path: String?) {
            Glide.with(imageView).load(path).centerCrop().into(imageView)
        }

        // Glide decodes no embedded album art, so audio files mostly end on the placeholder.
        fun loadGlideWithAudioLogo(imageView: ImageView, path: String?) {
            Glide.with(imageView).load(path).centerCrop()
                .placeholder(R.drawable.placeholder_audio)
                .error(R.drawable.placeholder_audio)
                .into(imageView)
        }

        fun isVideo(fileName: String): Boolean = extensionOf(fileName) in VIDEO_EXTENSIONS

        fun isAudio(fileName: String): Boolean = extensionOf(fileName) in AUDIO_EXTENSIONS

        /**
         * Resolves a uri to a file path: file uris, external storage documents
         * ("primary:Movies/a.mp4"), media documents and MediaStore rows. Other schemes, such as
         * http or rtsp, are returned as the url. Null when nothing resolves.
         */
        fun getPath(context: Context, uri: Uri): String? {
            if (uri.scheme == ContentResolver.SCHEME_FILE) return uri.path
            if (uri.scheme != ContentResolver.SCHEME_CONTENT) return uri.toString()
            var target = uri
            var selection: String? = null
            var args: Array<String>? = null
            if (uri.pathSegments.contains("document")) {
                val parts = DocumentsContract.getDocumentId(uri).split(":", limit = 2)
                val type = parts[0]
                val rest = parts.getOrElse(1) { "" }
                when {
                    uri.authority == "com.android.externalstorage.documents" -> return if ("primary".equals(type, true))
                        Environment.getExternalStorageDirectory().path + File.separator + rest
                    else "/storage/$type/$rest"
                    type == "raw" -> return rest
                    uri.authority == "com.android.providers.media.documents" -> {
                        target = when (type) {
                            "audio" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            "image" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            else -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        }
                        selection = MediaStore.MediaColumns._ID + "=?"
                        args = arrayOf(rest)
                    }
                }
            }
            // Providers without a _data column throw, which counts as unresolved.
            return try {
                context.contentResolver.query(target, arrayOf(MediaStore.MediaColumns.DATA), selection, args, null)
                    ?.use { if (it.moveToFirst()) it.getString(0) else null }
            } catch (e: Exception) {
                null
            }
        }

        /**
         * The MediaStore id of the file's row, in the audio collection for type "audio" and in the
         * video collection otherwise; -1 when there is none.
         */
        fun getVideoIdFromFilePath(file: ModelGenericFile, contentResolver: ContentResolver): Long {
            contentResolver.query(
                collectionOf(file), arrayOf(MediaStore.MediaColumns._ID),
                MediaStore.MediaColumns.DATA + "=?", arrayOf(file.path), null
            )?.use { if (it.moveToFirst()) return it.getLong(0) }
            return -1L
        }

        /** Files waiting for the user to confirm delete request 101. */
        val filesToDelete: ArrayList<ModelGenericFile> = arrayListOf()

        /** File and new name waiting for the user to confirm write request 102. */
        var toBeNamed: ModelGenericFile? = null
        var toBeRenamedNewName: String = ""

        /** Asks for the new name, then renames the file. */
        fun rename(activity: Activity?, file: ModelGenericFile, listener: RenameTaskListener) {
            if (activity == null) return
            askNewName(activity, file.name) { newName ->
                if (android11()) {
                    toBeNamed = file
                    toBeRenamedNewName = newName
                    val uri = ContentUris.withAppendedId(
                        collectionOf(file), getVideoIdFromFilePath(file, activity.contentResolver)
                    )
                    val request = MediaStore.createWriteRequest(activity.contentResolver, listOf(uri))
                    activity.startIntentSenderForResult(request.intentSender, 102, null, 0, 0, 0)
                } else CoroutineScope(Dispatchers.IO).launch {
                    renameNow(DocumentFile.fromFile(File(file.path!!)), newName, file, activity, listener)
                }
            }
        }

        /** Asks for the new name, then renames the folder (offered below Android 11 only). */
        fun renameFolder(activity: Activity, folder: ModelGenericFile, listener: RenameTaskListener) {
            askNewName(activity, folder.folderName) { newName ->
                CoroutineScope(Dispatchers.IO).launch {
                    RenameFolderNowTask(
                        DocumentFile.fromFile(File(folder.folderPath!!)), newName, folder, activity, listener
                    ).run()
                }
            }
        }

        fun deleteVideos(activity: Activity?, files: List<ModelGenericFile>, listener: DeleteTaskListener) {
            if (activity == null) return
            CoroutineScope(Dispatchers.IO).launch {
                if (!android11()) {
                    deleteVideosNow(files, activity, listener)
                    return@launch
                }
                val uris = files.map {
                    ContentUris.withAppendedId(collectionOf(it), getVideoIdFromFilePath(it, activity.contentResolver))
                }
                withContext(Dispatchers.Main) {
                    filesToDelete.clear()
                    filesToDelete.addAll(files)
                    val request = MediaStore.createDeleteRequest(activity.contentResolver, uris)
                    activity.startIntentSenderForResult(request.intentSender, 101, null, 0, 0, 0)
                }
            }
        }

        /**
         * Below Android 11 the whole folder is deleted; from Android 11 on only its files of
         * fileType.
         */
        fun deleteFolder(activity: Activity, folderPath: String, listener: DeleteTaskListener?, fileType: String) {
            CoroutineScope(Dispatchers.IO).launch {
                if (android11()) com.brideto.app.core.deleteFolder(activity, folderPath, fileType)
                else deleteFolderNow(folderPath, activity, listener)
            }
        }

        /** Shares the files' MediaStore uris; files MediaStore doesn't know are left out. */
        fun shareFiles(activity: Activity?, files: List<ModelGenericFile>) {
            if (activity == null) return
            val uris = ArrayList<Uri>()
            for (file in files) {
                val id = getVideoIdFromFilePath(file, activity.contentResolver)
                if (id >= 0) uris.add(ContentUris.withAppendedId(collectionOf(file), id))
            }
            val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
            else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            intent.type = files.map { it.type }.distinct().singleOrNull()?.let { "$it/*" } ?: "*/*"
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            activity.startActivity(Intent.createChooser(intent, "Share"))
        }

        /**
         * Lets the user pick the storage root to grant write access to; MediaBaseActivity
         * persists the grant of request 43.
         */
        suspend fun askTheUserToGrantPermissions(activity: Activity) {
            withContext(Dispatchers.Main) {
                showToast(activity, "Please choose the ROOT of your SD CARD and click allow access")
                activity.startActivityForResult(
                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), CONTRACT.EXTERNAL_STORAGE_WRITE_PERMISSION_REQUEST
                )
            }
        }

        fun showCreateVideoPlaylistDialog(context: Context?) {
            if (context == null) return
            val edit = EditText(context)
            edit.hint = "Playlist name"
            showNameDialog(context, "Create playlist", edit, CreatePlaylistClickListener(context, edit))
        }

        /** Deletes the playlist once the user confirms. */
        fun deleteVideoPlaylist(activity: Activity, playlist: ModelPlaylist) {
            AlertDialog.Builder(activity)
                .setTitle(playlist.name)
                .setMessage("Delete this playlist?")
                .setPositiveButton(R.string.ok) { _, _ ->
                    CoroutineScope(Dispatchers.IO).launch {
                        VionDatabase.getInstance(activity).DAO.deletePlaylist(playlist)
                    }
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }

        /** PrivateAuthenticateActivity asks for the passcode, or to create one. */
        fun launchPrivateFolder(context: Context?) {
            context?.startActivity(Intent(context, PrivateAuthenticateActivity::class.java))
        }

        /** Starts Play's immediate update flow when an update is available. */
        fun checkUpdates(activity: Activity) {
            val manager = AppUpdateManagerFactory.create(activity)
            manager.appUpdateInfo.addOnSuccessListener { info ->
                if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)
                ) {
                    manager.startUpdateFlowForResult(
                        info, activity, AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE), CONTRACT.APP_UPDATE_REQUEST
                    )
                }
            }
        }

        /** Opens the equalizer panel for the audio session; 0 is the global output mix. */
        fun openEqualizer(activity: AppCompatActivity, audioSessionId: Int) {
            val intent = Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId)
                .putExtra(AudioEffect.EXTRA_PACKAGE_NAME, activity.packageName)
                .putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC)
            try {
                activity.startActivityForResult(intent, 0)
            } catch (e: ActivityNotFoundException) {
                showToast(activity, "No equalizer found")
            }
        }

        @Suppress("DEPRECATION")
        fun hasInternet(context: Context?): Boolean {
            val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return cm?.activeNetworkInfo?.isConnected == true
        }

        fun displayHintDialog(
            context: Context, title: String, message: String, positiveText: String,
            onPositive: DialogInterface.OnClickListener, cancelable: Boolean = true
        ) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, onPositive)
                .setCancelable(cancelable)
                .show()
        }
    }
}

private val VIDEO_EXTENSIONS = setOf(
    "mp4", "mkv", "avi", "3gp", "3g2", "webm", "mov", "flv", "wmv", "m4v", "ts", "m2ts", "mts", "mpg", "mpeg", "vob", "ogv"
)
private val AUDIO_EXTENSIONS = setOf(
    "mp3", "m4a", "aac", "wav", "ogg", "oga", "opus", "flac", "wma", "amr", "mid", "midi", "3ga"
)

private fun extensionOf(fileName: String) = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)

private fun collectionOf(file: ModelGenericFile): Uri =
    if (file.type == CONTRACT.GENERIC_TYPE_AUDIO) MediaStore.Audio.Media.EXTERNAL_CONTENT_URI else MediaStore.Video.Media.EXTERNAL_CONTENT_URI

private fun highlight(text: String?, query: String?): CharSequence? {
    if (text == null || query.isNullOrEmpty()) return text
    val spannable = SpannableString(text)
    var i = text.indexOf(query, 0, true)
    while (i >= 0) {
        spannable.setSpan(StyleSpan(Typeface.BOLD), i, i + query.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        i = text.indexOf(query, i + query.length, true)
    }
    return spannable
}

private fun showNameDialog(context: Context, title: String, edit: EditText, onOk: DialogInterface.OnClickListener) {
    AlertDialog.Builder(context)
        .setTitle(title)
        .setView(edit)
        .setPositiveButton(R.string.ok, onOk)
        .setNegativeButton(R.string.cancel, null)
        .show()
}

// A blank name renames nothing.
private fun askNewName(activity: Activity, current: String?, onName: (String) -> Unit) {
    val edit = EditText(activity)
    edit.setText(current)
    showNameDialog(activity, "Rename", edit) { _, _ ->
        val name = edit.text.toString().trim()
        if (name.isNotEmpty()) onName(name)
    }
}
