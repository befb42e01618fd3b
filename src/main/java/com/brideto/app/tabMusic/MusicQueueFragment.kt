/*
 * Shows the queued audio entries in a list. Once the view exists, an IO coroutine gets a LiveData
 * of the queue from the app database. It then observes that LiveData on the main thread under the
 * view lifecycle, so each change replaces the adapter's list, and an empty queue calls
 * LaunchUtils.launchPlaylists. SelectConnector adds multi-select on the same adapter.
 * Pull-to-refresh only hides its spinner.
 */
package com.brideto.app.tabMusic

import android.os.Bundle
import android.view.View

import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [MusicQueueFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class MusicQueueFragment : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null

    lateinit var recyclerView: RecyclerView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    override fun getLayout(): Int {
        return R.layout.fragment_music_queue
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // MusicActivity builds this fragment with the no-argument constructor, so arguments is
        // null there and both params stay null.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.recycler_view_music_queue)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout_music_queue)
        // The same adapter instance is given to SelectConnector and filled by the observer below,
        // so selection works on the list the observer sets.
        val adapter = VideosAdapter(requireContext())
        recyclerView.adapter = adapter
//        multiselection
        context?.let { SelectConnector(it, adapter,
            view.findViewById(R.id.layout_select_mode)
        ) }

        // The database lookup runs off the main thread; context is checked again because the
        // fragment may be detached by the time the coroutine runs.
        CoroutineScope(Dispatchers.IO).launch {
            context?.let {
                val videosLiveData= VionDatabase.getInstance(it).DAO.getQueue(CONTRACT.GENERIC_TYPE_AUDIO)

                // LiveData.observe must be called on the main thread; viewLifecycleOwner stops
                // updates when the view is destroyed, and it throws IllegalStateException if the
                // view is already gone, which the try block absorbs.
                withContext(Dispatchers.Main){
                    try {
                        videosLiveData?.observe(viewLifecycleOwner, Observer<List<ModelGenericFile>> {queue ->
                            VionUtils.log("queue recieved size= ${queue?.size}")
                            adapter.changeList(queue as ArrayList<ModelGenericFile>)
                            // A queue of size 0 calls launchPlaylists; runCatching covers
                            // requireContext throwing once the fragment is detached.
                            if (queue?.size == 0) kotlin.runCatching { LaunchUtils.launchPlaylists(requireContext()) }
                        })
                    }catch (e: Exception){

                    }
                }
            }

        }
        // No reload happens here, because updates arrive only through the LiveData observer, so
        // the spinner is cleared at once.
        swipeRefreshLayout.setOnRefreshListener { swipeRefreshLayout.isRefreshing = false }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment MusicQueueFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MusicQueueFragment().apply {
                // The values go under the same keys that onCreate reads back into param1 and
                // param2.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
