/*
 * Connects an A-B repeat panel to the player service passed in, either a VlcService or a
 * NetworkService, and makes the panel visible when that service's abRepeat data turns true.
 * Tapping A or B calls the service's setANow or setBNow, and the service reports times back
 * through the ABListener methods, which relabel the buttons.
 */
package com.brideto.app.abRepeat

import android.app.Activity
import android.app.Service
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.services.NetworkService
import com.brideto.app.services.VlcService
import com.brideto.app.tabVideo.NetworkPlayerActivity
import com.brideto.app.tabVideo.VlcPlayerActivity

class ABRepeatConnector(activity: Activity, service: Service?, view: View) :
    ABListener {

    val buttonA: TextView
    val buttonB: TextView
    val buttonClose: ImageView

    init {
        if (service is VlcService) service.setABListener(this)
        if (service is NetworkService) service.setABListener(this)

        if (activity is VlcPlayerActivity && service is VlcService) {
            // The observer only ever shows the panel; a false value leaves it as it is, and only
            // the close button hides it again.
            service.abRepeat.observe(activity, Observer {
                if (it) view.visibility = View.VISIBLE
            })
        }
        if (activity is NetworkPlayerActivity && service is NetworkService) {
            service.abRepeat.observe(activity, Observer {
                if (it) view.visibility = View.VISIBLE
            })
        }
        buttonA = view.findViewById(R.id.btn_a)
        buttonB = view.findViewById(R.id.btn_b)
        buttonClose = view.findViewById(com.dalvolix.mzplayer.R.id.btn_close)
        buttonClose.setOnClickListener { view.visibility = View.GONE }

        // With a null service or any other service type, both taps do nothing.
        buttonA.setOnClickListener {
            if (service is VlcService) service.setANow()
            if (service is NetworkService) service.setANow()
        }
        buttonB.setOnClickListener {
            if (service is VlcService) service.setBNow()
            if (service is NetworkService) service.setBNow()
        }
    }

    /**
     * A negative time means the point is unset, so the label goes back to the letter: -1 shows
     * "A", while 65000 is passed to formatMillis.
     */
    override fun setATime(time: Long) {
        if (time < 0)
            buttonA.text = "A"
        else
            buttonA.text = VionUtils.formatMillis(time)
    }

    override fun setBTime(time: Long) {
        if (time < 0)
            buttonB.text = "B"
        else
            buttonB.text = VionUtils.formatMillis(time)
    }
}
