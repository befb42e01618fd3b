package com.brideto.app.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.brideto.app.AppRun
import com.brideto.app.R
import com.brideto.app.core.SleepTimer
import com.brideto.app.privateFolder.PrivateAuthenticateActivity
import com.brideto.app.services.VlcService
import com.brideto.app.tabVideo.VlcPlayerActivity
import com.luseen.spacenavigation.SpaceNavigationView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/** The ways into this area's screens from the home screen, and what the tests read back. */
object SetRun {
    val app get() = AppRun.app
    val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    /** The home screen, with no timer left over from an earlier test. */
    fun home(): Activity {
        SleepTimer.cancel()
        return AppRun.launch()
    }

    /** The bottom bar's item [index] (0 Queue .. 3 Settings; the centre button, -1, sits in the middle). */
    fun tapBar(from: Activity, index: Int) = from.findViewById<SpaceNavigationView>(R.id.space_nav)
        .getChildAt(if (index < 0) 2 else if (index < 2) index else index + 1).performClick()

    fun settings(home: Activity): SettingsActivity {
        tapBar(home, 3)
        check(shadowOf(home).peekNextStartedActivityForResult().requestCode == 44)
        return AppRun.next(home, SettingsActivity::class.java).also { AppRun.idle() }
    }

    fun prefList(settings: FragmentActivity): RecyclerView = settings.supportFragmentManager.fragments
        .filterIsInstance<PreferenceFragmentCompat>().single().listView

    /** Taps the row of [list] that shows [text]. */
    fun tap(list: RecyclerView, text: String) {
        val i = AppRun.rows(list).indexOfFirst { text in it }
        check(i >= 0) { "no row $text in ${AppRun.rows(list)}" }
        list.getChildAt(i).performClick()
        AppRun.idle()
    }

    /** The Videos menu's lock item. */
    fun lock(home: Activity): PrivateAuthenticateActivity {
        shadowOf(home).clickMenuItem(R.id.item_secure_folder)
        return AppRun.next(home, PrivateAuthenticateActivity::class.java)
    }

    /** The system's part of opening the video player [from] asked for: VlcService created and bound. */
    fun videoPlayer(from: Activity): Pair<ActivityController<VlcPlayerActivity>, VlcService> {
        val service = Robolectric.buildService(VlcService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, VlcService::class.java), service.onBind(Intent()))
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == VlcPlayerActivity::class.java.name) { "started $intent" }
        return Robolectric.buildActivity(VlcPlayerActivity::class.java, intent).setup() to service
    }

    fun primary(context: Context) =
        TypedValue().also { context.theme.resolveAttribute(R.attr.colorPrimary, it, true) }.data

    /** colorPrimary of theme 1..5's style. */
    fun primaryOf(theme: Int) = primary(ContextThemeWrapper(app, listOf(R.style.VionTheme,
        R.style.MagentaTheme, R.style.GreenTheme, R.style.PurpleTheme, R.style.SeaTheme)[theme - 1]))

    fun <T : View> first(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { first(view.getChildAt(it), type) }
        else -> null
    }
}
