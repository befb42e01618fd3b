/*
 * Shows files of one generic type, video or audio, that match a search query. newInstance stores
 * both values in the arguments, and onCreate reads them back. onViewCreated fetches a matching
 * observable list on an IO coroutine, then observes it on Main and pushes each result into a
 * VideosAdapter. A receiver registered during resume rebuilds the view when a resort broadcast
 * arrives.
 */
package com.brideto.app.searchTab

import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.multiSelect.SelectConnector
import com.brideto.app.tabVideo.adapters.VideosAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Argument keys: ARG_PARAM1 holds the query and ARG_PARAM2 the generic type.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [SearchVideosFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SearchVideosFragment : BaseFragment() {
    var query: String? = null
    private var genericType: String? = null
    lateinit var recyclerView: RecyclerView


    var dialog: ProgressDialog? = null
    /**
     * Created anew in every onResume and unregistered in onPause, so each registration is paired
     * with one unregistration.
     */
    var resort: BroadcastReceiver? = null
    var adapter: VideosAdapter? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog = ProgressDialog(context)
        recyclerView = view.findViewById(R.id.recycler_view_music_queue)
        VionUtils.log("onViewCreated " + query)

        val context = context
        // The adapter stays null while the fragment has no context, and every later adapter?. call
        // then does nothing.
        adapter = if (context == null) null else VideosAdapter(context)

        context?.let {
            SelectConnector(it, adapter, view.findViewById(R.id.layout_select_mode))
        }
        recyclerView.adapter = adapter

        // The DAO call runs on IO, and observation starts on a Main coroutine, because observe
        // with a lifecycle owner is made on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            this@SearchVideosFragment.context?.let { current ->
                genericType?.let { type ->
                    VionDatabase.getInstance(current).DAO.searchFiles("%$query%", type).run {
                        CoroutineScope(Dispatchers.Main).launch {
                            // Any exception is discarded, for instance when viewLifecycleOwner is
                            // read after the view has been destroyed.
                            kotlin.runCatching {
                                this@run?.observe(viewLifecycleOwner) {
                                    VionUtils.log("Recieved for query $query size ${it?.size}")
                                    adapter?.query = query
                                    // Each emission replaces the whole list. The adapter receives
                                    // the query before the list arrives.
                                    adapter?.changeList(it as ArrayList<ModelGenericFile>)

                                }
                            }
                        }
                    }
                }
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // UNREGISTER RECEIVER
        activity?.unregisterReceiver(resort)
    }

    override fun onResume() {
        super.onResume()
        // REGISTER A RESORT BROADCAST RECEIVER
        resort = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                try {

                    // Detaching and reattaching destroys and rebuilds the view, so onViewCreated
                    // runs again and re-queries the database.
                    parentFragmentManager.beginTransaction().detach(this@SearchVideosFragment).attach(this@SearchVideosFragment).commit()


                } catch (e: Exception) {
                }
            }
        }
        val intentFilter = IntentFilter(CONTRACT.ACTION_RESORT)
        activity?.registerReceiver(resort, intentFilter)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            query = it.getString(ARG_PARAM1)
            genericType = it.getString(ARG_PARAM2)

        }
    }

    override fun getLayout(): Int = R.layout.fragment_music_queue

    /**
     * Passes the values through arguments so that onCreate can restore them when the system
     * recreates the fragment.
     */
    companion object {
        @JvmStatic
        fun newInstance(query: String, genericType: String) =
            SearchVideosFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, query)
                    putString(ARG_PARAM2, genericType)
                }
            }

    }
}
