/*
 * Outcome of a rename, each callback given a context for messages.
 */
package com.brideto.app.interfaces

import android.content.Context

interface RenameTaskListener {
    fun onRenameSuccess(context: Context, message: String?)

    fun onRenameFailed(context: Context, err: String?)
}
