package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Shows nothing: it removes its task, so the app leaves the screen and recent apps, and the next
 * launch starts afresh.
 */
class ExitActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finishAndRemoveTask()
    }

    companion object {
        fun exit(activity: Activity) {
            activity.startActivity(
                Intent(activity, ExitActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                )
            )
        }
    }
}
