/*
 * Shared fixtures for the library tests. Two ContentProviders stand in for system storage:
 * HostMediaStore for MediaStore, and CardDocuments for a document tree on a card. Top-level
 * helpers make media files, launch the app to the Videos screen, read the database through dao,
 * and find, tap and read views in lists, dialogs and popups. The view readers call rows first,
 * which calls AppRun.rows before holders are looked up by adapter position. eventually lets its
 * wait fail without stopping the test, then asserts, so a failure reports the last value.
 */
package com.brideto.app.library

import android.app.*
import android.content.*
import android.database.MatrixCursor
import android.media.MediaMetadataRetriever.*
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import android.view.*
import android.view.View.MeasureSpec.EXACTLY
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideto.app.*
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.tabVideo.VideoActivity
import com.luseen.spacenavigation.SpaceNavigationView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The host's MediaStore: ids of the files on storage, delete and write requests, renames, deletes. */
class HostMediaStore : ContentProvider() {
    /**
     * Maps each path to an id. Ids start at 1 and follow the order in which paths are first looked
     * up.
     */
    private val ids = LinkedHashMap<String, Long>()
    /**
     * URIs of the last call's clip. confirm deletes these when a delete request is confirmed.
     */
    private var requested = listOf<Uri>()
    /**
     * The last request confirmed, so the next confirm waits for a different one.
     */
    private var last: ShadowActivity.IntentSenderRequest? = null

    override fun onCreate() = true
    /**
     * Answers only when the first argument is an existing path. It then gives one row, with _data
     * set to the path and every other column set to the path's id. Otherwise the cursor is empty.
     */
    override fun query(uri: Uri, columns: Array<String>?, sel: String?, args: Array<String>?, order: String?) = MatrixCursor(columns)
        .apply { args?.get(0)?.takeIf { File(it).exists() }?.let { p -> addRow(columnNames.map { if (it == "_data") p else id(p) }) } }

    /**
     * The first path gets 1 and the second 2. Looking up a path again keeps its id.
     */
    fun id(path: String) = ids.getOrPut(path) { ids.size + 1L }
    /**
     * Gives null for an id that no path holds.
     */
    private fun file(uri: Uri) = ids.entries.find { it.value == ContentUris.parseId(uri) }?.let { File(it.key) }

    /**
     * Keeps the clip's URIs and returns, under "result", a PendingIntent whose action is the
     * method name.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val clip = extras!!.getParcelable<ClipData>("clip_data")!!
        requested = (0 until clip.itemCount).map { clip.getItemAt(it).uri }
        return Bundle().apply { putParcelable("result", PendingIntent.getActivity(context, 0, Intent(method), PendingIntent.FLAG_IMMUTABLE)) }
    }

    /**
     * Renames within the same folder to DISPLAY_NAME. Returns 1 on success, and 0 on failure or
     * for an unknown URI.
     */
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = file(uri)
        ?.let { if (it.renameTo(File(it.parent, values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)))) 1 else 0 } ?: 0

    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = if (file(uri)?.delete() == true) 1 else 0
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    /** The user confirms the system's dialog of the last request (101 delete, 102 write). */
    fun confirm(a: Activity): Int {
        // Compared by identity: only a request newer than the last confirmed one counts.
        AppRun.waitFor { shadowOf(a).lastIntentSenderRequest.let { it != null && it !== last } }
        last = shadowOf(a).lastIntentSenderRequest
        val code = last!!.requestCode
        // For 101 the requested files are deleted here. Other codes change nothing at this point.
        if (code == 101) requested.forEach { delete(it, null, null) }
        // The activity gets RESULT_OK under the request's own code.
        shadowOf(a).callOnActivityResult(code, Activity.RESULT_OK, null)
        return code
    }
}

val app get() = AppRun.app
val dao get() = VionDatabase.getInstance(app).DAO
fun <T> io(block: () -> T) = AppRun.io(block)
fun settle() = AppRun.settle()
/**
 * The reified type spares callers from passing a Class.
 */
inline fun <reified T : Activity> Activity.next() = AppRun.next(this, T::class.java)

fun mediaStore(): HostMediaStore = Robolectric.setupContentProvider(HostMediaStore::class.java, MediaStore.AUTHORITY)

/** A file in Movies whose duration, height and width the shadowed retriever gives. */
fun media(name: String, vararg meta: String): File = File(AppRun.makeMedia("Movies", name), name).also { f ->
    listOf(METADATA_KEY_DURATION, METADATA_KEY_VIDEO_HEIGHT, METADATA_KEY_VIDEO_WIDTH).zip(meta)
        .forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(f.path, k, v) }
}

/** Files in Movies (audio in Music), then the app from its launcher to the Videos screen. */
fun home(vararg names: String): VideoActivity {
    // .mp3 files go to Music, and every other name goes to Movies.
    names.forEach { AppRun.makeMedia(if (it.endsWith(".mp3")) "Music" else "Movies", it) }
    // The cast fails if the launcher reaches any other screen.
    val home = AppRun.launch() as VideoActivity
    // Waits until the list shows as many rows as the database holds videos.
    eventually(io { dao.getAllVideos().size }) { rv(home).adapter!!.itemCount }
    return home
}

/**
 * Videos are searched before audios, and the first name that matches wins.
 */
fun file(name: String) = io { dao.getAllVideos() + dao.getAllAudios() }.find { it.name == name }
/**
 * Each playlist item as the pair (playlist id, file id).
 */
fun items() = io { dao.getPlaylistItem() }.map { it.playlistId to it.genericFileId }

fun <T> eventually(expected: T, actual: () -> T) {
    // A wait that times out or throws is dropped here, so the assertion below reports the last
    // value.
    runCatching { AppRun.waitFor(5000) { actual() == expected } }
    assertEquals(expected, actual())
}

/** Lays the screen out, as a frame would (ViewPagers make their pages then). */
fun layout(a: Activity) = a.window.decorView.run {
    // OR-ing with EXACTLY turns each size into an exact MeasureSpec.
    measure(1080 or EXACTLY, 1920 or EXACTLY)
    layout(0, 0, 1080, 1920)
    settle()
}

/**
 * Pages are found by their index in the fragment manager's list.
 */
fun page(a: FragmentActivity, i: Int): View = a.supportFragmentManager.fragments[i].requireView()
/**
 * The fragment added last, such as an open dialog or sheet.
 */
fun top(a: FragmentActivity): View = a.supportFragmentManager.fragments.last().requireView()
fun rv(a: Activity, id: Int = R.id.recycler_view): RecyclerView = a.findViewById(id)

/** The texts of each row by adapter position (rows animating out are left aside). */
fun rows(list: RecyclerView) = AppRun.rows(list).let { (0 until list.adapter!!.itemCount).map { AppRun.texts(row(list, it)) } }

/**
 * The first text of each row is taken as its name.
 */
fun names(list: RecyclerView) = rows(list).map { it[0] }
/**
 * Fails if the row at that position has no bound holder.
 */
fun row(list: RecyclerView, i: Int): View = list.findViewHolderForAdapterPosition(i)!!.itemView
/**
 * rows is called only for its side effect, before the holder is looked up.
 */
fun view(list: RecyclerView, i: Int, id: Int = R.id.root_view): View = rows(list).let { row(list, i).findViewById(id) }
fun tap(list: RecyclerView, i: Int) = view(list, i).performClick()
fun more(list: RecyclerView, i: Int) = view(list, i, R.id.btn_more).performClick()

/** The bottom bar's item [i] (0 Queue .. 3 Settings, -1 the centre button). */
fun bar(a: Activity, i: Int) = a.findViewById<SpaceNavigationView>(R.id.space_nav).getChildAt(if (i < 0) 2 else i + i / 2).performClick()

/**
 * Calls the layout's private listener through reflection, so no swipe gesture is acted out.
 */
fun pull(swipe: SwipeRefreshLayout) = ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipe, "mListener").onRefresh()
/**
 * Calls the popup's item listener directly with the item found by id.
 */
fun popup(item: Int) = ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.findItem(item)) }

/** Types [text] into the latest dialog's field and presses OK. */
fun ok(text: String? = null) = (ShadowDialog.getLatestDialog() as AlertDialog).run {
    // The dialog's custom view holds the EditText as its first child. With no text given, the
    // field is left as it is.
    text?.let { (findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as EditText).setText(it) }
    getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    settle()
}

/**
 * Robolectric hands out each started activity once, so repeated calls step through them.
 */
fun started(a: Activity) = shadowOf(a).nextStartedActivity?.component?.className
/**
 * Reads the next started service from the application, not from an activity.
 */
fun service() = shadowOf(app).nextStartedService?.component?.className

/** The files of the last share chooser. */
fun shared(a: Activity) = shadowOf(a).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
    .run { getParcelableArrayListExtra(Intent.EXTRA_STREAM) ?: listOf(getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!) }

/** A removable card's documents (the calls DocumentsContract makes): document ids are the paths of the files. */
class CardDocuments : ContentProvider() {
    override fun onCreate() = true
    /**
     * For a "children" URI the folder's files are listed, and otherwise just the document itself.
     * Missing files are dropped, so a gone path gives an empty cursor.
     */
    override fun query(uri: Uri, projection: Array<String>?, sel: String?, args: Array<String>?, order: String?) =
        DocumentsContract.getDocumentId(uri).let { id -> if (uri.lastPathSegment == "children") File(id).listFiles()?.toList() else listOf(File(id)) }
            .orEmpty().filter { it.exists() }.let { files -> MatrixCursor(projection).apply {
                files.forEach { f -> addRow(columnNames.map { when (it) {
                    Document.COLUMN_DOCUMENT_ID -> f.path
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    // Directories get the directory MIME type, and every file is given
                    // "video/mp4".
                    Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "video/mp4"
                    else -> null } }) }
            } }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uri = extras!!.getParcelable<Uri>("uri")!!
        val file = File(DocumentsContract.getDocumentId(uri))
        // Deleting removes folders recursively.
        if (method == "android:deleteDocument") file.deleteRecursively()
        // Without a display name the file keeps its name, so the returned URI points at the same
        // document.
        val renamed = File(file.parent, extras.getString(Document.COLUMN_DISPLAY_NAME) ?: file.name)
        if (method == "android:renameDocument") file.renameTo(renamed)
        // The returned URI has the new path as its document id, within the caller's tree.
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, renamed.path)) }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<String>?) = 0
    override fun delete(uri: Uri, sel: String?, args: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.example.card.documents"

        /** The provider, and the user's tree grant on each of [roots], in that order. */
        fun grant(vararg roots: File) {
            // The provider must be registered before grants are taken on its tree URIs.
            Robolectric.setupContentProvider(CardDocuments::class.java, AUTHORITY)
            // Each root gets a read and write grant on the tree whose document id is its path.
            roots.forEach { app.contentResolver.takePersistableUriPermission(DocumentsContract.buildTreeDocumentUri(AUTHORITY, it.path),
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION) }
        }
    }
}

/** Runs [block] on a background thread, as the app's IO work runs, while the main looper turns. */
fun background(block: suspend () -> Unit) = kotlin.concurrent.thread { kotlinx.coroutines.runBlocking { block() } }
    .let { t -> AppRun.waitFor { !t.isAlive } }
