/*
 * Shows the success message or the error as a toast; progress calls are ignored, since one file
 * needs no counts.
 */
package com.brideto.app.tabVideo

import android.content.Context
import com.brideto.app.core.VionUtils
import com.brideto.app.interfaces.DeleteTaskListener

/**
 * Reports the bottom sheet's one-file deletion with a toast.
 */
class VideoBottomSheetDeleteListener : DeleteTaskListener {
    override fun onDeletionSuccess(context: Context, message: String?) {
        VionUtils.showToast(context, message)
    }

    /**
     * Left empty: no per-file count is shown.
     */
    override fun onDeletionProcess(context: Context, deletedFileCount: Int, totalFileCount: Int) {
    }

    override fun onDeletionFailed(context: Context, err: String?) {
        VionUtils.showToast(context, err)
    }
}
