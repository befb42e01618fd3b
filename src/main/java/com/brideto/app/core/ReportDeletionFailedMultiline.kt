/*
 * Sends the same failure report, but puts the path on its own line after a line break. It runs on
 * the main thread and skips a null listener.
 */
package com.brideto.app.core

import android.app.Activity
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.DeleteTaskListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportDeletionFailedMultiline(
  listener: DeleteTaskListener?,
  activity: Activity,
  video: ModelGenericFile
) {
  withContext(Dispatchers.Main) {
    listener?.onDeletionFailed(activity, "Deletion failed\n${video.path}")

  }
}
