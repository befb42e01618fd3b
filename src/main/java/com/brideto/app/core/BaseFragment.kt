/*
 * Base fragment that inflates the subclass's layout and, only while resumed, listens for three
 * library broadcasts, calling refreshList for each. The receiver is built and registered in
 * onResume and unregistered in onPause, so subclasses that override refreshList get updates only
 * between those two calls. The default refreshList does nothing.
 */
package com.brideto.app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

/**
 * A base [Fragment] that inflates [getLayout] and refreshes its list on library broadcasts.
 */
abstract class BaseFragment : Fragment() {

    abstract fun getLayout(): Int

    /**
     * Holds the receiver registered in onResume so that onPause can unregister that same instance;
     * every resume replaces it with a new one.
     */
    var rec: BroadcastReceiver? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getLayout(), container, false)
    }

    override fun onPause() {
        super.onPause()
        // Unregistering a receiver that was never registered throws, for example when the context
        // was null at resume, so any failure here is caught and dropped.
        try {
            context?.unregisterReceiver(rec)
            VionUtils.log("BaseFragment onPause")
        } catch (e: Throwable) {
            // ignore unregister failures
        }
    }

    override fun onResume() {
        super.onResume()
        context?.let { ctx ->

            rec = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    VionUtils.log("BaseFragment onREceive " + intent?.action)
                    // All three actions lead to the same refresh.
                    when (intent?.action) {
                        CONTRACT.ACTION_REFRESH_LIST ->
                            refreshList()
                        CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED ->
                            refreshList()
                        CONTRACT.ACTION_RESORT ->
                            refreshList()
                    }
                }
            }
            val filter = IntentFilter()
            filter.addAction(CONTRACT.ACTION_REFRESH_LIST)
            filter.addAction(CONTRACT.ACTION_RESORT)
            filter.addAction(CONTRACT.ACTION_LIBRARY_SCAN_COMPLETED)
            ctx.registerReceiver(rec, filter)
        }
    }

    open fun refreshList() {

    }

}
