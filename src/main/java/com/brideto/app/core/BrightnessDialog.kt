package com.brideto.app.core

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.provider.Settings
import android.view.Window
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.brideto.app.R

/**
 * Sets the owner window's brightness in percent and stores it under "bright", which the players
 * reapply on start.
 */
class BrightnessDialog(private val activity: Activity) : Dialog(activity) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.screens_dialog_brightness)
        val seekBar = findViewById<SeekBar>(R.id.seekbar)
        seekBar.max = 100
        // A window without its own brightness reports a negative value; the system level is shown
        // then (0..255).
        var brightness = activity.window.attributes.screenBrightness
        if (brightness < 0) {
            brightness = Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS, 128) / 255f
        }
        // Set before the listener is attached, so opening the dialog changes nothing.
        seekBar.progress = (brightness * 100).toInt()
        findViewById<TextView>(R.id.tv_progress).text = seekBar.progress.toString()
        findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar, progress: Int, fromUser: Boolean) {
                // Kept within 0.01..1, as the players' brightness drag does.
                val lp = activity.window.attributes
                lp.screenBrightness = progress.coerceAtLeast(1) / 100f
                activity.window.attributes = lp
                VionUtils.getPrefs(activity)?.edit()?.putFloat(CONTRACT.BRIGHTNESS_KEY, lp.screenBrightness)?.apply()
                findViewById<TextView>(R.id.tv_progress).text = progress.toString()
            }

            override fun onStartTrackingTouch(seek: SeekBar) {}
            override fun onStopTrackingTouch(seek: SeekBar) {}
        })
    }
}
