/*
 * Handles a database transaction's success by broadcasting CONTRACT.ACTION_REFRESH_LIST from the
 * given activity, posted on the main thread with a 500 ms delay.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import android.os.Handler
import com.brideto.app.core.database.TransactionListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RenameFolderNowSuccessListener(private val activity: Activity) :
    TransactionListener {
    override fun onSuccess() {
        // when database work completes successfully
        // we have to send broadcast info
        CoroutineScope(Dispatchers.Main).launch {
            // With no argument, the Handler binds to the current thread's looper, which is the
            // main looper here because of the Dispatchers.Main launch.
            val handler = Handler()
            handler.postDelayed({
                val intent = Intent(CONTRACT.ACTION_REFRESH_LIST)
                activity.sendBroadcast(intent)
            }, 500)
        }
    }
}
