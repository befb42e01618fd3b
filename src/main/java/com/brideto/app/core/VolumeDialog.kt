/*
 * A dialog with no title whose seek bar shows and sets the music stream volume. In onCreate the
 * bar's range is set to the stream's maximum, its position to the current level, and a text view
 * shows that number. Each progress change writes the level back to the stream and updates the
 * text. The close icon dismisses the dialog.
 */
package com.brideto.app.core

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.view.Window
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.brideto.app.R

class VolumeDialog(context: Activity) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must run before setContentView, because Android rejects window feature requests
        // once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_volume)
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        // One bar step equals one volume index. For example, with a maximum of 15, dragging to 7
        // sets index 7.
        findViewById<SeekBar>(R.id.seekbar).max = maxVolume
        findViewById<SeekBar>(R.id.seekbar).progress = am.getStreamVolume(AudioManager.STREAM_MUSIC)
        var seekBar: SeekBar = findViewById(com.dalvolix.mzplayer.R.id.seekbar)
        findViewById<TextView>(R.id.tv_progress).text = findViewById<SeekBar>(R.id.seekbar).progress.toString()
        findViewById<ImageView>(R.id.btn_close).setOnClickListener {
            this.dismiss()
        }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            override fun onStopTrackingTouch(seek: SeekBar) {

            }


            override fun onStartTrackingTouch(seek: SeekBar) {
            }


            // fromUser is not checked, so any progress change, including one set in code, also
            // changes the system volume.
            override fun onProgressChanged(seek: SeekBar,
                                           progress: Int, fromUser: Boolean) {
                // Flags of 0 set the volume without showing the system volume panel or playing a
                // sound.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                findViewById<TextView>(R.id.tv_progress).text = progress.toString()
            }
        })
    }
}
