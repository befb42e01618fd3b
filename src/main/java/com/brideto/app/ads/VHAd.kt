/*
 * View holder for ad rows: getInstance inflates ad_container without attaching it to the parent,
 * and container exposes the LinearLayout inside it that holds the ad views.
 */
package com.brideto.app.ads

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.R

class VHAd(var v: View) : RecyclerView.ViewHolder(v) {
    val container: LinearLayout = v.findViewById(R.id.container)


    companion object {
        @JvmStatic
        fun getInstance(parent: ViewGroup, isList: Boolean): VHAd {
            val v = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.ad_container, parent,
                    false
                )
            return VHAd(v)
        }


    }

}
