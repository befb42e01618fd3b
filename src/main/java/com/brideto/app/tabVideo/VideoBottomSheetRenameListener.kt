/*
 * Shows either the success message or the error text as a toast and does nothing else on either
 * outcome.
 */
package com.brideto.app.tabVideo

import android.content.Context
import com.brideto.app.core.VionUtils
import com.brideto.app.interfaces.RenameTaskListener

/**
 * Reports the bottom sheet's rename with a toast.
 */
class VideoBottomSheetRenameListener : RenameTaskListener {
    override fun onRenameSuccess(context: Context, message: String?) {
        VionUtils.showToast(context, message)
    }

    override fun onRenameFailed(context: Context, err: String?) {
        VionUtils.showToast(context, err)
    }
}
