/*
 * Reports on the main thread that deletion finished, then broadcasts the list-refresh action even
 * if the listener is null.
 */
package com.brideto.app.core

import android.app.Activity
import android.content.Intent
import com.brideto.app.interfaces.DeleteTaskListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportDeletionSuccess(
  listener: DeleteTaskListener?,
  activity: Activity
) {
  withContext(Dispatchers.Main) {
    listener?.onDeletionSuccess(activity, "Operation successfull")
    activity.sendBroadcast(Intent(CONTRACT.ACTION_REFRESH_LIST));

  }
}
