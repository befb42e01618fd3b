/*
 * The Builder fills config and listener before the fragment is shown, and onCreateView then sets
 * root and opens the start folder. open rebuilds the adapter's list for one folder. FilesAdapter
 * rows call back into open for folders or into the listener for files, so folder, root and the
 * adapter's list form the shared browsing state.
 */
package com.brideto.app.dialogFilePicker.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.dialogFilePicker.model.DialogConfig
import java.io.File

/**
 * Browses folders from the configured start folder, which is also the highest it goes, and lists
 * the files with the configured endings. Tapping a file hands it to the listener and closes.
 */
class FilePickerDialogFragment : DialogFragment() {

    /**
     * Null when the Builder got no config; onCreateView then opens no folder and the list stays
     * empty.
     */
    private var config: DialogConfig? = null
    /**
     * Invoked only with a one-element list, from a file row's tap.
     */
    private var listener: ((List<File>?) -> Unit)? = null
    /**
     * Browsing ceiling: open adds no parent row while showing this folder.
     */
    private var root: File? = null
    private var folder: File? = null
    private val adapter = FilesAdapter()
    private lateinit var tvPath: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.screens_dialog_file_picker, container, false)
        tvPath = view.findViewById(R.id.tv_title)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        view.findViewById<View>(R.id.btn_close).setOnClickListener { dismiss() }
        config?.let {
            root = File(it.initialDirectory)
            open(File(it.initialDirectory))
        }
        return view
    }

    private fun open(dir: File) {
        folder = dir
        tvPath.text = dir.absolutePath
        val endings = config?.supportFiles ?: emptyList()
        // A null from listFiles, as for a missing or unreadable folder, gives an empty list.
        // Folders sort before files, then by lowercase name, so Music, b.SRT, A.srt becomes Music,
        // A.srt, b.SRT.
        val files = dir.listFiles()
            ?.filter { f -> f.isDirectory || endings.any { f.name.endsWith(it.extension, true) } }
            ?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()
        // Below the start folder the first row, "..", leads to the parent.
        val parent = dir.parentFile
        // With root /storage/emulated/0, opening its Movies folder shows .. first; opening the
        // root itself shows no .. row.
        adapter.files = if (parent != null && dir != root) listOf(parent) + files else files
        adapter.notifyDataSetChanged()
    }

    private inner class FilesAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var files: List<File> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.screens_item_file, parent, false)
            ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val file = files[position]
            val row = holder.itemView as TextView
            // Matches the parent row that open put first.
            row.text = if (file == folder?.parentFile) ".." else file.name
            val icon = if (file.isDirectory) R.drawable.ic_folder
            else config?.supportFiles?.firstOrNull { file.name.endsWith(it.extension, true) }?.icon ?: 0
            row.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0)
            row.setOnClickListener {
                if (file.isDirectory) {
                    open(file)
                } else {
                    listener?.invoke(listOf(file))
                    dismiss()
                }
            }
        }

        override fun getItemCount(): Int = files.size
    }

    class Builder {
        private val fragment = FilePickerDialogFragment()

        fun configs(config: DialogConfig) = apply { fragment.config = config }

        fun onFilesSelected(listener: (List<File>?) -> Unit) = apply { fragment.listener = listener }

        fun build() = fragment
    }
}
