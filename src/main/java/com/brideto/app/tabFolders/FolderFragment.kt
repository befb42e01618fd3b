/*
 * Lists the folders that hold media of one generic type, kept live from the database. newInstance
 * stores the type under "param1", and onCreate reads it back before any view exists. onViewCreated
 * builds the FoldersAdapter and the swipe-to-refresh handler, then calls refreshList. refreshList
 * subscribes to the DAO's allFolders LiveData, and each emission replaces the adapter's list. A
 * swipe runs Loader.scanLibrary and then subscribes again.
 */
package com.brideto.app.tabFolders

import android.os.Bundle
import android.view.View

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.Loader
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile

/**
 * A simple [Fragment] subclass.
 * Use the [FolderFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FolderFragment : BaseFragment() {
    lateinit var recyclerView: RecyclerView

    var adapter: FoldersAdapter? = null
    private var genericFileType: String? = null
    private var param2: String? = null
    private var swipeLayout: SwipeRefreshLayout? = null
    /**
     * Keeps the current LiveData so the next refreshList can remove its observer before replacing
     * it.
     */
    private var folders: LiveData<List<ModelGenericFile>>? = null

    override fun getLayout(): Int
        = R.layout.fragment_folders

    override fun refreshList() {
        super.refreshList()
        val context = context
        if (context != null) {
            // Each call drops the previous call's observer and registers a new one. It is tied to
            // the view lifecycle, so it stops when the view is destroyed.
            folders?.removeObservers(viewLifecycleOwner)
            // A null file type is queried as an empty string.
            folders = VionDatabase.getInstance(context).DAO.allFolders(genericFileType ?: "")
            folders!!.observe(viewLifecycleOwner, object : Observer<List<ModelGenericFile>> {
                override fun onChanged(files: List<ModelGenericFile>) {
                    // Each emission hands the whole folder list to the adapter, replacing what it
                    // showed.
                    adapter?.changeList(files as ArrayList<ModelGenericFile>)
                }
            })
        }
        // The spinner is cleared right after subscribing, not when data arrives, and this also
        // happens when there is no context.
        swipeLayout?.isRefreshing = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view_music_queue)
        val context = context
        // Without a context the adapter stays null, and the later adapter?.changeList calls do
        // nothing.
        adapter = if (context == null) null else FoldersAdapter(context, genericFileType ?: "")
        recyclerView.setAdapter(adapter)
        swipeLayout = view.findViewById<View>(R.id.swipe_refresh_layout_music_queue) as SwipeRefreshLayout?
        if (swipeLayout != null) {
            swipeLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
                override fun onRefresh() {
                    // The library scan is started before the observer is replaced.
                    Loader.scanLibrary(getContext())
                    refreshList()
                }
            })
        }
        // Initial load, run once the adapter and swipe layout exist.
        refreshList()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are absent when the fragment is built without newInstance, so the file type
        // stays null and is queried as an empty string.
        if (getArguments() != null) {
            // The "param1" key must match the one newInstance writes.
            genericFileType = getArguments()!!.getString("param1")
            param2 = getArguments()!!.getString("param2")
        }
    }

    companion object {
        /**
         * Exposes newInstance to Java callers as a static method on FolderFragment.
         */
        @JvmStatic
        fun newInstance(genericFileType: String, param2: String): FolderFragment {
            val fragment = FolderFragment()
            val args = Bundle()
            args.putString("param1", genericFileType)
            args.putString("param2", param2)
            fragment.setArguments(args)
            return fragment
        }
    }
}
