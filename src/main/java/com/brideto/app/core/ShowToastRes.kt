/*
 * Shows a short toast from a string resource, cancelling the previous one held in
 * VionUtils.shownToast.
 */
package com.brideto.app.core

import android.content.Context
import android.widget.Toast

suspend fun showToastRes(context: Context, msg: Int) {
    // Any exception from building or showing the toast is printed and swallowed.
    try {
        if (VionUtils.shownToast != null) VionUtils.shownToast!!.cancel()
        VionUtils.shownToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT)
        if (VionUtils.shownToast != null) VionUtils.shownToast!!.show()
    } catch (exception: Exception) {
        exception.printStackTrace()
    }
}
