/*
 * Reports a failed rename to the listener, if any, with a fixed message.
 */
package com.brideto.app.core

import android.app.Activity
import com.brideto.app.interfaces.RenameTaskListener

internal fun renameFailed(renameTaskListener: RenameTaskListener?, activity: Activity) {
    renameTaskListener?.onRenameFailed(activity, "Operation failed")
}
