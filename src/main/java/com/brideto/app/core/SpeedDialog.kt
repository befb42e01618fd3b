/*
 * Shows a seek bar that sets the ExoPlayer playback speed, reading progress as hundredths of the
 * speed, so 0 to 200 covers 0x to 2x and the reset button's 100 means 1x. Each change applies the
 * speed and updates the label, and the bar starts from the player's current speed.
 */
package com.brideto.app.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Point
import android.media.AudioManager
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.PlaybackParameters
import com.brideto.app.R

class SpeedDialog(
    context: Activity,
    var windowManager: WindowManager?,
    var exoPlayer: ExoPlayer?
) : Dialog(context) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.dialog_speed)


        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val size = Point()
        if (windowManager != null) {
            val display =
                windowManager!!.defaultDisplay
            if (display != null) {
                display.getSize(size)
            }
        }
        try {
            if (window != null) window!!.setLayout(
                size.x * 10 / 11,
                WindowManager.LayoutParams.WRAP_CONTENT
            )
        } catch (e: Exception) {
        }

        // Max becomes 200, so the top of the bar is 2.00x.
        val VOLUME = 2
        var bar: SeekBar = findViewById<SeekBar>(R.id.seekbar)
        bar.max = VOLUME * 100
        bar = findViewById(R.id.seekbar)
        val btnReset: Button = findViewById(R.id.btn_reset)
        btnReset.setOnClickListener {
            bar.progress = 100
        }
        // Fires for user drags and for programmatic changes alike, so the reset button and the
        // initial position below both apply the speed through here.
        bar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                val speed = (progress.toFloat() / 100F)
                setSpeed(speed, exoPlayer)
                val tvSpeed = findViewById<TextView>(R.id.tv_speed)
                setTextOfTv(speed, tvSpeed)
            }

        })

        val initSpeed = exoPlayer?.playbackParameters?.speed
        if (initSpeed != null) {
            val tvSpeed = findViewById<TextView>(R.id.tv_speed)
            setTextOfTv(initSpeed, tvSpeed)
            // Truncates to whole hundredths: a speed of 1.333 gives progress 133, which is applied
            // back as 1.33x when the position changes.
            bar.progress = (initSpeed * 100).toInt()
        }

    }

    fun setTextOfTv(speed: Float, tv: TextView) {
        // Two decimals plus an x, for example 1.5 shows as 1.50x.
        tv.text = "%.2f".format(speed) + "x"
    }


    fun setSpeed(speed: Float, exoPlayer: ExoPlayer?) {
        var finalSpeed = speed
        // Progress 0 would give speed 0, so anything at or below zero is raised to 0.1x before
        // building PlaybackParameters.
        if (speed <= 0) {
            finalSpeed = 0.1f
        }
        val parameters = PlaybackParameters(finalSpeed)
        exoPlayer?.playbackParameters = parameters
    }


}
