/*
 * Rescans media in the background from queued work. An Intent whose data holds a path scans just
 * that directory. A null data URI rescans the whole library through Loader.
 */
package com.brideto.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.JobIntentService
import com.brideto.app.core.Loader

class MyRefreshService : JobIntentService() {

    companion object {

        fun enqueueWork(context: Context, data: Uri?) {
            val work = Intent(context, MyRefreshService::class.java)
            work.data = data
            // JobIntentService requires this same job id for every enqueue into this class.
            enqueueWork(
                context,
                MyRefreshService::class.java, 3451 /* some unique int per MyRefreshService */,
                work
            )
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onHandleWork(intent: Intent) {
        if (intent.data != null) {
            Loader.scanDirectory(this, intent.data?.path ?: "")
        } else {
            Loader.scanLibrary(this)
        }
    }

}
