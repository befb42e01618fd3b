/*
 * Reports a successful rename to the optional listener with a fixed message; a null listener does
 * nothing.
 */
package com.brideto.app.core

import android.app.Activity
import com.brideto.app.interfaces.RenameTaskListener

internal class RenameNowSuccessNotice(
    private val renameTaskListener: RenameTaskListener?,
    private val activity : Activity
) {
    suspend fun run() {
        renameTaskListener?.onRenameSuccess(activity, "Operation successful")
    }
}
