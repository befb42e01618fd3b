/*
 * One-shot sleep timer: after a delay it shows a toast and broadcasts the kill actions for music,
 * video and the application. All state lives in the companion object, where scheduledOn and
 * willRunOn are -1 while idle. scheduleNow stops any earlier task and timer before scheduling a
 * fresh instance. cancel clears everything, and run resets the timestamps and instance once it
 * fires.
 */
package com.brideto.app.core

import android.content.Context
import android.content.Intent
import com.brideto.app.R
import java.util.Timer
import java.util.TimerTask

class SleepTimer(var context: Context?) : TimerTask() {

    companion object {
        /**
         * Start time in milliseconds, or -1 when no timer is pending.
         */
        var scheduledOn = -1L
        var willRunOn = -1L
        var instance: SleepTimer? = null
        /**
         * Each Timer owns a background thread that is stopped by cancel.
         */
        private var timer: Timer? = null

        /**
         * Also true after the task has run, because run clears instance.
         */
        fun isInstanceEmpty(): Boolean {
            return instance == null
        }

        fun cancel() {
            instance?.cancel()
            timer?.cancel()
            // A cancelled TimerTask can't be scheduled again
            instance = null
            scheduledOn = -1L
            willRunOn = -1L
        }

        /**
         * time is a delay in milliseconds. Scheduling at 1,000,000 with time 600,000 sets
         * willRunOn to 1,600,000. Each call starts a new Timer and stops the previous one.
         */
        fun scheduleNow(context: Context?, time: Long) {
            try {
                // instance is nulled so getInstance below builds a new task instead of returning
                // the cancelled one.
                instance?.cancel()
                instance = null
                timer?.cancel()
            } catch (e: Exception) {
            }
            scheduledOn = System.currentTimeMillis()
            willRunOn = scheduledOn + time
            timer = Timer().apply { schedule(getInstance(context), time) }
        }

        fun getInstance(context: Context?): SleepTimer {
            if (instance == null) {
                // Stores the application context so no activity is held; later callers' contexts
                // are ignored while an instance exists.
                instance = SleepTimer(context?.applicationContext)
            }
            return instance!!
        }
    }

    /**
     * Runs on the Timer's thread, not the main thread.
     */
    override fun run() {
        willRunOn = -1L
        scheduledOn = -1L
        VionUtils.showToast(
            context, context?.getString(R.string.exiting_due_to_sleep_timer)
        )

        context?.sendBroadcast(Intent(CONTRACT.ACTION_KILL_MUSIC_SERVICE))
        context?.sendBroadcast(Intent(CONTRACT.ACTION_KILL_VIDEO_SERVICE))
        context?.sendBroadcast(Intent(CONTRACT.ACTION_KILL_APPLICATION))
        // Cleared last so a later scheduleNow creates a new task.
        instance = null
    }
}
