/*
 * Reports a failed rename to the optional listener with a fixed message; a null listener does
 * nothing.
 */
package com.brideto.app.core

import android.app.Activity
import com.brideto.app.interfaces.RenameTaskListener

internal class RenameNowFailureNotice(
    private val renameTaskListener: RenameTaskListener?,
    private val activity : Activity

) {
    suspend fun run() {
        renameTaskListener?.onRenameFailed(activity, "Operation failed")
    }
}
