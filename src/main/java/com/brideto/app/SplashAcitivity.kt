/*
 * Asks for storage read and write permissions through PermissionX when the screen is created. If
 * every permission is granted, it queues a full library rescan. One second later it opens the
 * screen picked by VionUtils.getHomepage and finishes. On any denial, it shows a retry button and
 * explanation text.
 */
package com.brideto.app

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.VionUtils
import com.brideto.app.tabMusic.setNoLimits
import com.permissionx.guolindev.PermissionX

class SplashAcitivity : AppCompatActivity() {


    companion object {
        interface ScanCompleteListener {
            fun onScanCompleted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        setNoLimits(this@SplashAcitivity)
        val btnAsk = findViewById<Button>(R.id.btn_ask)
        btnAsk.setOnClickListener {
            askPermissions()
        }
        // The request runs once automatically on creation. The button repeats the same request
        // after a denial.
        askPermissions()
    }

    /**
     * Reveals the retry button and its explanation. Nothing here hides them again, because a later
     * full grant finishes the activity.
     */
    fun deniedPerms() {
        val btnAsk = findViewById<Button>(R.id.btn_ask)
        btnAsk.visibility = View.VISIBLE
        val tvAsk = findViewById<TextView>(R.id.tv_ask)
        tvAsk.visibility = View.VISIBLE
    }

    fun askPermissions() {
        val permissionList = arrayListOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

        PermissionX.init(this)
            .permissions(permissionList)
            .onExplainRequestReason { scope, deniedList ->
                val message =
                    "Storage permissions are necessary for playing Videos and Audios"
                scope.showRequestReasonDialog(
                    deniedList,
                    message,
                    getString(R.string.ok),
                    getString(R.string.cancel)
                )
            }
            .onForwardToSettings { scope, deniedList ->
                val message = getString(R.string.perms_explanation_1)
                scope.showForwardToSettingsDialog(
                    deniedList, message,
                    getString(R.string.ok),
                    getString(R.string.cancel)
                )
            }
            .request { allGranted, grantedList, deniedList ->
                if (allGranted) {
                    launchActivity()
                } else {
                    deniedPerms()
                }
            }
    }

    private fun launchActivity() {
        // A null URI queues a full-library rescan. The application context keeps the work
        // independent of this activity.
        MyRefreshService.enqueueWork(applicationContext, null)
        Handler(mainLooper).postDelayed({

            // Any value other than the two contract constants falls back to the videos screen.
            when (VionUtils.getHomepage(this@SplashAcitivity)) {
                CONTRACT.HOMEPAGE_VIDEOS -> LaunchUtils.launchVideos(this@SplashAcitivity)
                CONTRACT.HOMEPAGE_MUSIC -> {}
                else -> LaunchUtils.launchVideos(this@SplashAcitivity)
            }
            // Finishing removes the splash from the back stack, so Back from the launched screen
            // does not return here.
            finish()
        }, 1000)
    }

}
