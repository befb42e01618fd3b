package com.brideto.app.core

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brideto.app.services.NetworkService
import com.brideto.app.tabVideo.NetworkPlayerActivity

/**
 * Takes the uri from the starting intent, resolves it to a path or url through
 * VionUtils.getPath and hands it to the network player.
 */
class ImplicitVideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without data there is nothing to open, so the activity finishes at once.
        if (intent.data == null) {
            finish()
            VionUtils.showToast(this, "Loading failed...")
            return
        }
        VionUtils.log("recieved content uri = " + intent.data)
        val uri = intent.data
        val fileOrUrl = uri?.let {
            VionUtils.getPath(this, it)

        }
        if (fileOrUrl == null) {
            VionUtils.showToast(this, "empty uri passed")
            finish()
            return
        }
        VionUtils.log("convertedTo= $fileOrUrl")
        NetworkService.network_url = fileOrUrl
        startActivity(Intent(this, NetworkPlayerActivity::class.java))
        finish()
    }
}
