/*
 * Registers a receiver for media-scanner broadcasts with file: data and creates two low-importance
 * notification channels when the process starts. Received scans are handed to MyRefreshService as
 * queued work that carries the scanned URI.
 */
package com.brideto.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import com.brideto.app.core.VionUtils

class BrowserApp : Application() {
    companion object {
        const val CHANNEL_MUSIC = "Now playing"
        const val CHANNEL_VIDEO_BACKGROUND = "Background playing"
        private const val TAG = "BrowserApp"

        /**
         * Runs once when the class loads, before any instance exists. Vector-drawable compat
         * loading from resources is turned on only for API level 19.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(Build.VERSION.SDK_INT == 19)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The receiver is registered on the application rather than an activity, so it keeps
        // receiving broadcasts while the process is alive.
        registerMediaScannerListener()
        createNotificationChannels()
    }

    /**
     * This stays null until the first registration. The null check below keeps repeat calls from
     * registering a second receiver.
     */
    var mMediaScannerReceiver: BroadcastReceiver? = null

    /* If a user deletes, moves, or adds files we should refresh the library */
    fun registerMediaScannerListener() {
        if (mMediaScannerReceiver == null) {
            mMediaScannerReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    VionUtils.log("scanning intent received... processing")
                    when (intent.action) {
                        // Both actions queue the same work with the broadcast's data URI. A null
                        // URI makes the service rescan the whole library instead of one directory.
                        Intent.ACTION_MEDIA_SCANNER_FINISHED -> {
                            MyRefreshService.enqueueWork(context, intent.data)
                        }
                        Intent.ACTION_MEDIA_SCANNER_SCAN_FILE
                        -> {
                            MyRefreshService.enqueueWork(context, intent.data)
                        }

                    }
                }
            }
            val filter = IntentFilter()
            filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // With a data scheme set, the filter matches only broadcasts whose data is a file:
            // URI.
            filter.addDataScheme("file")
            registerReceiver(mMediaScannerReceiver, filter)

        }
    }

    /**
     * Channels exist only from API 26. Below that, the else branch does nothing. Creating a
     * channel again with the same id on a later launch does not make a duplicate.
     */
    private fun createNotificationChannels() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val musicChannel = NotificationChannel(
            CHANNEL_MUSIC,
            CHANNEL_MUSIC,
            NotificationManager.IMPORTANCE_LOW
        )
        musicChannel.description = "Notification channel for now playing..."
        val serviceChannel = NotificationChannel(
            CHANNEL_VIDEO_BACKGROUND,
            CHANNEL_VIDEO_BACKGROUND,
            NotificationManager.IMPORTANCE_LOW
        )
        serviceChannel.description = "Notification channel for video background playing..."

        val notificationManager: NotificationManager = getSystemService(NotificationManager::class.java)
        notificationManager.createNotificationChannel(musicChannel)
        notificationManager.createNotificationChannel(serviceChannel)
    } else {

    }
}
