/*
 * Tells the listener, when present, that the rename succeeded, with a fixed message.
 */
package com.brideto.app.core

import android.app.Activity
import com.brideto.app.interfaces.RenameTaskListener

internal fun renameSucceeded(renameTaskListener: RenameTaskListener?, activity: Activity) {
    renameTaskListener?.onRenameSuccess(activity, "Operation successful")
}
