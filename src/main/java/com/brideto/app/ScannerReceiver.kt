/*
 * Handles media-scanner broadcasts. It logs each one and toasts the intent's data string. For
 * either scanner action, it then queues MyRefreshService work with the broadcast's data URI.
 */
package com.brideto.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brideto.app.core.VionUtils

class ScannerReceiver : BroadcastReceiver() {


    override fun onReceive(context: Context, intent: Intent) {
        VionUtils.log( "scanning intent received... processing" )
        VionUtils.showToast(context, "scanning ${intent.dataString}")

        when (intent.action) {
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
