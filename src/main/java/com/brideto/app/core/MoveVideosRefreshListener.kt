/*
 * Broadcasts CONTRACT.ACTION_REFRESH_LIST after a successful database transaction, so receivers
 * registered for that action can reload.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import com.brideto.app.core.database.TransactionListener

class MoveVideosRefreshListener(private val context: Activity) : TransactionListener {
    override fun onSuccess() {

        context.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST))

    }
}
