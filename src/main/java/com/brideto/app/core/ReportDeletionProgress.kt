/*
 * Reports deletion progress on the main thread. The zero-based index becomes a count, so index 0
 * of five files is reported as 1 of 5.
 */
package com.brideto.app.core

import android.app.Activity
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.interfaces.DeleteTaskListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reportDeletionProgress(
  listener: DeleteTaskListener?,
  activity: Activity,
  i: Int,
  modelGenericFileList: List<ModelGenericFile>
) {
  withContext(Dispatchers.Main) {
    listener?.onDeletionProcess(activity, i + 1, modelGenericFileList.size)
  }
}
