/*
 * Shows a toast telling the user a rename is in progress.
 */
package com.brideto.app.core

import android.app.Activity

internal fun renameInProgress(activity: Activity) {
    VionUtils.showToast(activity, "Renaming in progress")
}
