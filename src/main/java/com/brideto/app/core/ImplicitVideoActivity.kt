package com.brideto.app.core

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Takes the uri from the starting intent and resolves it to a path or url through
 * VionUtils.getPath.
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
            return
        }
        VionUtils.log("convertedTo= $fileOrUrl")
    }
}
