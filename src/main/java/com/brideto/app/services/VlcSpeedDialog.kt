/*
 * Dialog that sets the playback rate of a libVLC MediaPlayer from a seek bar. onCreate sets up the
 * layout, the bar's range, and the reset and close buttons. Every progress change, whether from
 * the user or from code, becomes a rate that is applied to the player and shown as text. Finally
 * it reads the player's current rate and moves the bar to match.
 */
package com.brideto.app.services

import android.app.Activity
import android.app.Dialog
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.brideto.app.R
import org.videolan.libvlc.MediaPlayer

class VlcSpeedDialog(context: Activity, var mediaPlayer: MediaPlayer?) : Dialog(context) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_speed)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // SeekBar.setMin exists only from API 26, which is why the coercion below exists.
            findViewById<SeekBar>(R.id.seekbar).min = 25
        }
        findViewById<SeekBar>(R.id.seekbar).max = 400
        val seekbar = findViewById<SeekBar>(R.id.seekbar)
        // Progress 100 means 1.00x; setting progress fires the change listener, which applies the
        // rate to the player.
        findViewById<Button>(R.id.btn_reset).setOnClickListener { seekbar.progress = 100 }
        findViewById<ImageView>(R.id.btn_close).setOnClickListener { dismiss() }
        seekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Progress is hundredths of the rate: 150 gives 1.50x, and 400 gives 4.00x. Below API
                // 26 the bar has no minimum, so progress under 25 counts as 25.
                val speed = progress.coerceAtLeast(25) / 100f
                setSpeed(speed, mediaPlayer)
                findViewById<TextView>(R.id.tv_speed).run {
                    setTextOfTv(speed, this)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        // init
        mediaPlayer?.let {
            val currentSpeed = it.getRate()
            findViewById<TextView>(R.id.tv_speed).run {
                setTextOfTv(currentSpeed, this)
            }
            // A rate of 1.25 gives progress 125, and toInt truncates any finer fraction. A rate
            // above 4.00 is clamped by the bar to 400.
            seekbar.progress = (currentSpeed * 100).toInt()
        }
    }

    fun setTextOfTv(speed: Float, tv: TextView) {
        // String.format uses the default locale, so the decimal separator can be a comma, as in
        // 1,50x.
        tv.text = "${String.format("%.2f", speed)}x"
    }

    fun setSpeed(speed: Float, mediaPlayer: MediaPlayer?) {
        mediaPlayer?.setRate(speed)
    }
}
