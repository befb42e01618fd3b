/*
 * Shows the fixed "Renaming in progress" toast for the given activity.
 */
package com.brideto.app.core

import android.app.Activity

internal class RenameNowProgressToast(
    private val activity : Activity
) {
    suspend fun run() {
        VionUtils.showToast(activity, "Renaming in progress")
    }
}
