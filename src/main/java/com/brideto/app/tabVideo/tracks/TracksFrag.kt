/*
 * The adapter comes through the constructor or the field before the fragment is shown;
 * onCreateView attaches it to the list and shows the show() tag as the title.
 */
package com.brideto.app.tabVideo.tracks

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R

/**
 * Track chooser; its title is the tag it was shown with.
 */
class TracksFrag(var adapter: TracksAdapter? = null) : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.screens_dialog_tracks, container, false)
        // A null tag leaves the title empty.
        view.findViewById<TextView>(R.id.tv_title).text = tag
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
        return view
    }
}
