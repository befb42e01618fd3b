/*
 * The list is built in onCreate and again each time refreshList runs, as an override of the base
 * activity's method. Each refresh replaces the adapter's whole list and toggles the empty hint.
 * Rows start VideoView with the file's Uri as the intent data.
 */
package com.brideto.app.privateFolder

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.privateFolder.viewer.VideoView
import java.io.File

/**
 * Lists the files moved into the app's private video folder; a tap plays one in the private
 * viewer.
 */
class PrivateFolderActivity : MediaBaseActivity() {

    private val adapter = FilesAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.screens_private_folder)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        setTitle(R.string.screens_private_folder)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        // Must follow setContentView, since refreshList looks up the empty hint view in this
        // layout.
        refreshList()
    }

    override fun refreshList() {
        super.refreshList()
        // getExternalFilesDir gives null when external storage is unavailable, and listFiles gives
        // null when the folder cannot be read; both end in an empty list. Only plain files are
        // kept, sorted by lowercase name.
        adapter.files = getExternalFilesDir(CONTRACT.PRIVATE_FOLDER_VIDS)?.listFiles()
            ?.filter { it.isFile }?.sortedBy { it.name.lowercase() } ?: emptyList()
        adapter.notifyDataSetChanged()
        findViewById<View>(R.id.tv_empty_list_hint).visibility =
            if (adapter.files.isEmpty()) View.VISIBLE else View.GONE
    }

    private inner class FilesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var files: List<File> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.screens_item_file, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val file = files[position]
            (holder.itemView as TextView).text = file.name
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@PrivateFolderActivity, VideoView::class.java).setData(Uri.fromFile(file)))
            }
        }

        override fun getItemCount(): Int = files.size
    }
}
