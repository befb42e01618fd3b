/*
 * Shows every video stored in the app database as a list. Once the view exists, onViewCreated
 * binds the views and sets an adapter. refreshList then reads all videos off the main thread,
 * sorts them with VionUtils and hands the result to the adapter on the main thread. The fragment's
 * arguments carry two optional strings that onCreate reads back, and newInstance is the way to
 * fill them.
 */
package com.brideto.app.tabVideo.fragments

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.adapters.VideosAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AllVideosFragment : BaseFragment() {

    private var param1: String? = null
    private var param2: String? = null
    var dialog: ProgressDialog? = null
    var adapter: VideosAdapter? = null
    lateinit var recyclerView: RecyclerView
    var swipeRefreshLayout: SwipeRefreshLayout? = null
    private var progressBar: ProgressBar? = null

    /**
     * Reuses the music-queue layout, so each view id looked up in onViewCreated must exist in that
     * layout.
     */
    override fun getLayout(): Int {
        return R.layout.fragment_music_queue
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are null when the fragment was built without newInstance, which leaves both
        // params null.
        arguments?.let {
            param1 = it.getString("param1")
            param2 = it.getString("param2")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog = ProgressDialog(context)
        recyclerView = view.findViewById(R.id.recycler_view_music_queue)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_music_queue)
        progressBar = view.findViewById(R.id.progress_bar_music_queue)
        // The adapter stays null if the fragment has no context, and the adapter?. calls in
        // refreshList then skip the update.
        adapter = context?.let { VideosAdapter(it) }
        recyclerView.adapter = adapter
        // Loads data as soon as the views exist, so videos show without the user having to swipe.
        refreshList()
    }

    override fun refreshList() {
        super.refreshList()
        // The database read and the sort run on the IO dispatcher. Only the adapter and the swipe
        // indicator are touched back on Main, because views must be changed on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            context?.let {
                val list = VionDatabase.getInstance(it).DAO.getAllVideos() as ArrayList<ModelGenericFile>
                val sortedList = VionUtils.sortVideos(requireContext(), list)
                withContext(Dispatchers.Main) {
                    // The refresh spinner is cleared only when sorting returned a list.
                    if (sortedList != null) {
                        swipeRefreshLayout?.isRefreshing = false
                        adapter?.changeList(sortedList)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment AllVideosFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AllVideosFragment().apply {
                // Values are stored under the same keys that onCreate reads back.
                arguments = Bundle().apply {
                    putString("param1", param1)
                    putString("param2", param2)
                }
            }
    }
}
