/*
 * Extension helpers for activities and fragments. They cover toast wrappers over VionUtils,
 * launching an activity by class, and window changes for full-screen display. The fragment
 * versions read the fragment's context, which is null when the fragment is detached.
 */
package com.dalvolix.xtreamdownloader.business.repository

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.fragment.app.Fragment
import com.brideto.app.core.VionUtils

/**
 * Any Throwable raised while showing the toast is caught and dropped, so reporting an error never
 * throws another one.
 */
fun Fragment.showErrorToast() {
    try {
        VionUtils.showToast(context, "error")
    } catch (t: Throwable) {
        //keep safe
    }
}

/**
 * Unlike showErrorToast, these wrappers catch nothing.
 */
fun Fragment.showToast(resStr: Int) = VionUtils.showToast(this.context, resStr)

fun Fragment.showToast(msg: String) = VionUtils.showToast(context, msg)

fun Activity.showErrorToast() {
    try {
        VionUtils.showToast(this, "error")
    } catch (t: Throwable) {
        //keep safe
    }
}

fun Activity.showToast(resStr: Int) = VionUtils.showToast(this, resStr)

fun Activity.showToast(msg: String) = VionUtils.showToast(this, msg)

fun <T> Activity.startAct(activityToStart: Class<T>) {
    startActivity(Intent(this, activityToStart))
}

fun <T> Fragment.startAct(activityToStart: Class<T>) {
    val context = context
    // When the fragment has no context, this returns without starting anything.
    if (context != null) startActivity(Intent(context, activityToStart))
}

/**
 * This only lets the window extend past the screen decorations. The system bars stay visible.
 */
fun Activity.fullscreen() {
    window.setFlags(
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
    )
}

/**
 * Content draws behind the system bars, which are hidden and come back briefly on a swipe from the
 * edge.
 */
fun Activity.enterFullScreen(mainContainer: View) {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val winInsetsCont = WindowInsetsControllerCompat(window, mainContainer)
    winInsetsCont.hide(WindowInsetsCompat.Type.systemBars())
    winInsetsCont.systemBarsBehavior =
        WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
}

/**
 * Reverses enterFullScreen by insetting content for the bars again and showing them. The swipe
 * behavior set earlier is left unchanged.
 */
fun Activity.exitFullScreen(mainContainer: View) {
    WindowCompat.setDecorFitsSystemWindows(window, true)
    val winInsetsCont = WindowInsetsControllerCompat(window, mainContainer)
    winInsetsCont.show(WindowInsetsCompat.Type.systemBars())
}
