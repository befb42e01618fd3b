/*
 * Shows folder rows in a RecyclerView from a mutable list of ModelGenericFile, and turns taps and
 * popup-menu choices on a row into navigation, file operations or database work. Click callbacks
 * look up list[position] when they fire, so they always act on the current contents, which
 * changeList swaps out through DiffUtil. Database reads and writes run in IO coroutines, and
 * results go back to Main before any toast, share sheet or adapter update. The context must be an
 * Activity, and an AppCompatActivity for the playlist dialog, because menu actions cast it.
 */
package com.brideto.app.tabFolders

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.interfaces.ClickListener
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.MyListener
import com.brideto.app.interfaces.RenameTaskListener
import com.brideto.app.tabVideo.adapters.VideosDiffUtilCallback
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.MultiSelectPlaylistListener
import com.brideto.app.tabVideo.viewholders.VHVideoFolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * type is not used for display; it is only forwarded to FolderBrowserActivity as the generic file
 * type extra.
 */
class FoldersAdapter(
    var context: Context,
    var type: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The click callbacks, binding and changeList all share this one instance; changeList clears
     * and refills it in place rather than replacing the reference.
     */
    var list: ArrayList<ModelGenericFile> = ArrayList()

    /**
     * Every row gets a VHVideoFolder whatever viewType is, and each holder gets its own listener
     * object, which reads list when clicked rather than capturing a model at creation.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return VHVideoFolder
            .getInstance(parent)
            .setOnClickListener(object : ClickListener {
                override fun onClick(position: Int, v: View) {
                    val model = list[position]
                    // Name, path and this adapter's type travel as extras, so the browser screen
                    // can list that folder's files without querying by name.
                    val intent = Intent(context, FolderBrowserActivity::class.java)
                    intent.putExtra(CONTRACT.FOLDER_NAME, model.folderName)
                    intent.putExtra(CONTRACT.FOLDER_PATH, model.folderPath)
                    intent.putExtra(CONTRACT.GENERIC_FILE_TYPE, type)
                    context.startActivity(intent)

                }

                // Long presses are accepted but do nothing.
                override fun onLongClick(position: Int, v: View) {

                }

                override fun onMoreClick(position: Int, v: View) {
                    val popup = PopupMenu(context, v)
                    popup.inflate(R.menu.folder_popup)

                    // When VionUtils.android11() is true, the rename entry is hidden, so only
                    // delete, share and add to playlist remain; findItem is null-safe in case the
                    // menu lacks that id.
                    if (VionUtils.android11()) {
                        popup.menu.findItem(R.id.item_rename)?.let {
                            it.isVisible = false
                        }
                    }

                    popup.show()
                    popup.setOnMenuItemClickListener {
                        when (it.itemId) {
                            R.id.item_delete -> {
                                // Delete, share and add to playlist all need folderPath to be
                                // non-null, because each uses !!; a missing type is passed as an
                                // empty string instead.
                                VionUtils.deleteFolder(
                                    context as Activity,
                                    list[position].folderPath!!,
                                    null,
                                    list[position].type ?: ""
                                )
                            }
                            R.id.item_rename -> {
                                // The whole model goes to renameFolder, and both outcomes only
                                // show a toast, so this adapter's list is not changed here.
                                VionUtils.renameFolder(
                                    context as Activity,
                                    list[position],
                                    object : RenameTaskListener {
                                        override fun onRenameSuccess(
                                            context: Context,
                                            message: String?
                                        ) {
                                            VionUtils.showToast(context, message)
                                        }

                                        override fun onRenameFailed(context: Context, err: String?) {
                                            VionUtils.showToast(context, err)
                                        }

                                    })
                            }
                            R.id.item_share -> {
                                // The folder's entries are looked up on IO and the share starts on
                                // Main; a null query result becomes an empty list, so shareFiles
                                // always receives a list.
                                CoroutineScope(Dispatchers.IO).launch {
                                    val listFiles = VionDatabase
                                        .getInstance(context)
                                        .DAO
                                        .getAllByFolderPath(list[position].folderPath!!)

                                    withContext(Dispatchers.Main) {
                                        VionUtils.shareFiles(
                                            context as Activity,
                                            listFiles ?: ArrayList()
                                        )
                                    }
                                }
                            }
                            R.id.item_add_to_playlist -> {
                                // The dialog reports each chosen playlist id, and every id starts
                                // its own IO job that adds all of the folder's entries by path.
                                MultiSelectPlaylistsDialogVideo(object : MultiSelectPlaylistListener {
                                    override fun addToPlaylist(playlistId: Int) {
                                        CoroutineScope(Dispatchers.IO).launch {
                                            VionDatabase.getInstance(context)
                                                .DAO
                                                .addAllToPlaylist(
                                                    playlistId,
                                                    list[position].folderPath!!,
                                                    object : MyListener {
                                                        override fun onSuccess() {
                                                            // Posting to Main keeps the toast on the UI thread,
                                                            // whichever thread addAllToPlaylist calls back on.
                                                            CoroutineScope(Dispatchers.Main).launch {
                                                                VionUtils.showToast(
                                                                    context,
                                                                    "Operation successful"
                                                                )
                                                            }
                                                        }

                                                        override fun onFailure() {
                                                            CoroutineScope(Dispatchers.Main).launch {
                                                                VionUtils.showToast(
                                                                    context,
                                                                    "Operation failed"
                                                                )
                                                            }
                                                        }
                                                    })
                                        }

                                    }
                                }).show((context as AppCompatActivity).supportFragmentManager, "")
                            }
                        }


                        // Returning true marks every click as handled, including ids that no
                        // branch matches.
                        return@setOnMenuItemClickListener true
                    }
                }

            })
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val model = list[position]

        // Drop database entries whose folder no longer exists on disk
        model.folderPath?.let { path ->
            val file = File(path)

            // The existence check runs off the main thread on every bind, so scrolling a missing
            // folder back into view can start more deletes; the row itself stays until changeList
            // delivers a list without it.
            CoroutineScope(Dispatchers.IO).launch {
                if (!file.exists()) {
                    VionDatabase.getInstance(context).DAO.delete(model, null)
                }
            }
        }


        // This check always passes, because onCreateViewHolder only creates VHVideoFolder holders.
        if (holder is VHVideoFolder) {
            holder.tvName.text = model.folderName
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * The diff, the swap and the dispatched updates run together on Main, so the item count and
     * the change notifications stay in step when several observers deliver lists. oldList is the
     * same object as list, so the diff must finish before list.clear() runs.
     */
    fun changeList(newList: ArrayList<ModelGenericFile>) {
        val oldList = list
        // The job starts on Default but switches to Main right away, so in practice no work runs
        // on Default.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.Main) {
            val diffCallback =
                VideosDiffUtilCallback(oldList, newList)
            // The diff compares the old contents before the clear below empties them, since
            // oldList and list are the same object.
            val diffResult = DiffUtil.calculateDiff(diffCallback)
                // The swap comes before the dispatch, so sizes agree: going from 3 items to 2,
                // getItemCount already returns 2 when the dispatched removal reaches RecyclerView.
                list.clear()
                list.addAll(newList)
                diffResult.dispatchUpdatesTo(this@FoldersAdapter)
            }
        }
    }

}
