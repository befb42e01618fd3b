/*
 * Schedules a list-refresh broadcast one second later through a Handler bound to the calling
 * thread's looper.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import android.os.Handler

internal class RenameNowRefresh(
    private val activity : Activity
) {
    suspend fun run() =
        Runnable {
            activity.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))
        }.let { Handler().postDelayed(it, 1 * 1000L) }
}
