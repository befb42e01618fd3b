/*
 * Gives typed access to the app's default SharedPreferences through static companion functions,
 * using fixed private key strings plus public integer codes for reference units, decoders and
 * stream formats. Each accessor looks up the default preferences from the supplied Context on
 * every call, so no state is held here. Most writes use apply, which is asynchronous, while the
 * yearly activation flag is written with commit. The generic put and get functions take
 * caller-supplied keys, and the long getter narrows its result to Int.
 */
package com.brideto.app.tabVideo

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/**
 * A utility class to easily access SharedPreferences.
 */
class Prefs {

    companion object {
        // Preference keys
        private const val KEY_REF_TYPE = "ref_type"
        /**
         * These strings are what gets stored on disk; changing one makes values saved under the
         * old string unreachable.
         */
        private const val KEY_REF_NO = "ref_no"
        private const val KEY_ACTIVATED = "activated"
        private const val KEY_ACTIVATED_ONE_TIME = "one_time_activated"
        private const val KEY_ACTIVATED_YEARLY = "yearly_activated"
        private const val KEY_STREAM_FORMAT = "st_formt"
        private const val KEY_PLAY_FIRST_CHANNEL = "play_f_chan"
        private const val KEY_AUTO_CLEAR_CACHE = "auto_clr_c"
        private const val KEY_PARENT_CODE = "parent_code"
        private const val KEY_SHOW_FULL_EPG = "show_full_epg"
        private const val KEY_AUTO_UPDATE_EPG = "auto_update_epg"
        private const val KEY_AUTO_PLAY_NEXT_EPISODE = "auto_play_n_epi"
        private const val KEY_AUTO_START = "auto_start"
        private const val KEY_AUTO_PLAY = "auto_play"
        private const val KEY_RECENT_ADDED_NUMBER = "recent_added"
        private const val KEY_RECENT_ADDED_BY_TIME = "recent_added_by_time"
        private const val KEY_RECENT_ADDED_TIME = "recent_added_time"
        private const val KEY_RECENT_WATCHED_NUMBER = "recent_watched"
        private const val KEY_DELAY_SECONDS = "delay_secs"
        private const val KEY_REFRESHED_MOVIES = "m_refr"
        private const val KEY_REFRESHED_SERIES = "s_refr"
        private const val KEY_REFRESHED_TV = "t_refr"
        private const val KEY_AUTO_RENEWING = "yearly_expiry_billing"
        private const val KEY_EXTERNAL_EPG = "ex_epg"
        private const val KEY_NEXT_BILLING = "yearly_next_billing"
        private const val KEY_IS_TRIAL_YEARLY = "yearly_is_trial"
        private const val KEY_DATE_FORMAT = "date_for"
        private const val KEY_LANGUAGE = "language"
        private const val KEY_DECODER = "decoder"
        private const val KEY_TIME_FORMAT = "time_for"
        private const val KEY_HAS_SETUP = "setup"
        private const val KEY_DIFF = "time_diff"
        private const val KEY_OPEN_GL = "open_gl"
        private const val KEY_OPEN_SL = "open_sl"
        private const val KEY_VPN = "vpn"
        private const val KEY_USER_AGENT = "agent"
        private const val KEY_CURRENT_USER = "cur_user"
        private const val KEY_ACTIVE_SUBTITLE = "active_subtitle"
        private const val KEY_ASPECT_RATIO = "aspect_ratio"

        /**
         * Distinct codes for day, week and month units; each group of codes below starts at 1.
         */
        const val REF_DAYS = 1
        const val REF_WEEKS = 2
        const val REF_MONTHS = 3

        // Decoder types
        const val DEC_NATIVE = 1
        const val DEC_HW = 2
        const val DEC_SW = 3

        // Stream types
        const val STREAM_DEFAULT = 1
        const val STREAM_TS = 2
        const val STREAM_HLS = 3


        /**
         * Gets the default SharedPreferences.
         */
        fun getPrefs(context: Context): SharedPreferences {
            // The framework caches SharedPreferences instances per file, so fetching it on every
            // accessor call stays cheap.
            return PreferenceManager.getDefaultSharedPreferences(context)
        }

        /**
         * Puts a long value into SharedPreferences.
         */
        fun put(context: Context, key: String, value: Long) {
            // apply updates the in-memory copy at once and writes to disk in the background, so a
            // read right after sees the new value.
            getPrefs(context).edit().putLong(key, value).apply()
        }

        /**
         * Puts a string value into SharedPreferences.
         */
        fun put(context: Context, key: String, value: String) {
            getPrefs(context).edit().putString(key, value).apply()
        }

        /**
         * Puts a boolean activation status for a yearly subscription.
         */
        fun putActivationYearly(context: Context, activated: Boolean) {
            // commit writes to disk synchronously on the calling thread; its success flag is
            // discarded.
            getPrefs(context).edit().putBoolean(KEY_ACTIVATED_YEARLY, activated).commit()
        }

        /**
         * Gets the boolean activation status for a yearly subscription.
         */
        fun getActivationYearly(context: Context): Boolean {
            return getPrefs(context).getBoolean(KEY_ACTIVATED_YEARLY, false)
        }

        /**
         * Gets a long value from SharedPreferences as an Int, defaulting to 0.
         */
        fun get(context: Context, key: String): Int {
            // Missing keys give 0; the Long is narrowed with toInt, so 4294967297 reads as 1, and
            // a key holding a non-long value throws ClassCastException.
            return getPrefs(context).getLong(key, 0).toInt()
        }

        /**
         * Gets a string value from SharedPreferences, defaulting to an empty string.
         */
        fun getString(context: Context, key: String): String {
            // The elvis guards the platform-typed result, so a missing key yields an empty string.
            return getPrefs(context).getString(key, "") ?: ""
        }

        /**
         * Puts the aspect ratio setting.
         */
        fun putAspectRatio(context: Context, value: String?) {
            // A null value leaves any stored ratio untouched rather than clearing it.
            value?.let {
                getPrefs(context).edit().putString(KEY_ASPECT_RATIO, it).apply()
            }
        }

        /**
         * Gets the aspect ratio setting, defaulting to "Default".
         */
        fun getAspectRatio(context: Context): String {
            // Falls back to "Default" when no ratio has been stored.
            return getPrefs(context).getString(KEY_ASPECT_RATIO, "Default") ?: "Default"
        }
    }
}
