/*
 * Hands an incoming URI to network playback. It stores the intent's data string in
 * NetworkService's shared field, opens NetworkPlayerActivity, then finishes itself.
 */
package com.brideto.app.tabVideo

import android.content.Intent
import android.os.Bundle

import com.brideto.app.core.MediaBaseActivity
import com.brideto.app.services.NetworkService

class VideoIntentActivity : MediaBaseActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NetworkService.network_url = intent.data.toString()
        startActivity(Intent(this, NetworkPlayerActivity::class.java))
        finish()
    }
}
