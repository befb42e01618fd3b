// Stand-in for FiveStarMe: monitor() counts launches and notes the first launch day in its own
// preferences; showRateDialogIfMeetsConditions shows a rate dialog once both thresholds are met (with
// debug, always) and then starts both counts again. "Rate now" opens the store page and, like
// "No, thanks", ends the prompts for good.
package five.star.me

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri

class FiveStarMe private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("five_star_me", Context.MODE_PRIVATE)
    private var installDays = 0
    private var launchTimes = 0
    private var debug = false

    fun setInstallDays(days: Int) = apply { installDays = days }

    fun setLaunchTimes(times: Int) = apply { launchTimes = times }

    fun setDebug(debug: Boolean) = apply { this.debug = debug }

    fun monitor() {
        val edit = prefs.edit().putInt(LAUNCHES, prefs.getInt(LAUNCHES, 0) + 1)
        if (!prefs.contains(FIRST)) edit.putLong(FIRST, System.currentTimeMillis())
        edit.apply()
    }

    private fun meetsConditions() = !prefs.getBoolean(DONE, false) &&
        prefs.getInt(LAUNCHES, 0) >= launchTimes &&
        System.currentTimeMillis() - prefs.getLong(FIRST, System.currentTimeMillis()) >= installDays * DAY

    companion object {
        private const val LAUNCHES = "launches"
        private const val FIRST = "first_launch"
        private const val DONE = "done"
        private const val DAY = 86_400_000L
        private var instance: FiveStarMe? = null

        @JvmStatic
        fun with(context: Context) = FiveStarMe(context.applicationContext).also { instance = it }

        @JvmStatic
        fun showRateDialogIfMeetsConditions(activity: Activity): Boolean {
            val me = instance ?: return false
            if (!me.debug && !me.meetsConditions()) return false
            me.prefs.edit().putInt(LAUNCHES, 0).putLong(FIRST, System.currentTimeMillis()).apply()
            AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate now") { _, _ ->
                    me.prefs.edit().putBoolean(DONE, true).apply()
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.packageName)))
                }
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks") { _, _ -> me.prefs.edit().putBoolean(DONE, true).apply() }
                .show()
            return true
        }
    }
}
