/*
 * Plays the video named by the launching intent's data URI with ExoPlayer and shows it in a
 * PlayerView. Once the custom controller layout is attached, its padding follows the system window
 * insets. Playback is paused in onPause, onStop and onUserLeaveHint, and the player is released in
 * onDestroy.
 */
package com.brideto.app.privateFolder.viewer

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.brideto.app.R

class VideoView : AppCompatActivity() {

    /**
     * Built in onCreate. The lifecycle callbacks dereference it with !! inside try blocks, so a
     * missing player ends in their empty catch.
     */
    var exoPlayer: ExoPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_view)

        val uri = intent.data

        exoPlayer = ExoPlayer.Builder(this).build()
        // The intent must carry a data URI: getMediaSource returns null for a null URI, and the !!
        // then throws before the view is bound.
        exoPlayer!!.prepare(getMediaSource(uri)!!)
        exoPlayer!!.playWhenReady = true
        val playerView: PlayerView = findViewById(R.id.player_view)
        playerView.player = exoPlayer

        // Apply the window insets to the controller once it is attached
        val customController = findViewById<RelativeLayout>(R.id.custom_controller)
        customController.addOnAttachStateChangeListener(object :
            View.OnAttachStateChangeListener {

            // resizeHuds only installs the insets listener, so the padding is applied the next
            // time insets are dispatched to the controller.
            override fun onViewAttachedToWindow(v: View?) {

                @Suppress("DEPRECATION")
                resizeHuds()
            }

            override fun onViewDetachedFromWindow(v: View?) {

            }
        })

    }


    @Suppress("DEPRECATION")
    private fun resizeHuds() {
        try {
            findViewById<RelativeLayout>(R.id.custom_controller)?.apply {
                // For example, insets of left 0, top 63, right 0 and bottom 126 become the same
                // padding. The consumed copy is returned so the system window insets are zeroed
                // past this view.
                setOnApplyWindowInsetsListener { _, insets ->
                    val customController = this@VideoView.findViewById<RelativeLayout>(R.id.custom_controller)
                    customController?.setPadding(
                        insets?.systemWindowInsetLeft ?: 0,
                        insets?.systemWindowInsetTop ?: 0,
                        insets?.systemWindowInsetRight ?: 0,
                        insets?.systemWindowInsetBottom ?: 0
                    )
                    insets?.consumeSystemWindowInsets()!!
                }
            }
        } catch (e: Exception) {
        }
    }


    /**
     * ProgressiveMediaSource reads a single media file rather than an adaptive stream. The default
     * data source factory chooses the reader from the URI, and "exoplayer" is its HTTP user agent.
     */
    private fun getMediaSource(uri: Uri?): MediaSource? {
        val dataSourceFactory: DataSource.Factory = DefaultDataSourceFactory(this, "exoplayer")
        val mediaSourceFactory = ProgressiveMediaSource.Factory(dataSourceFactory)
        if (uri == null) {
            return null
        }
        val videoSource: MediaSource =
            mediaSourceFactory.createMediaSource(MediaItem.fromUri(uri))
        return videoSource
    }

    /**
     * Only clears playWhenReady and keeps the player and its position; none of the shown callbacks
     * sets it back to true.
     */
    override fun onPause() {
        super.onPause()
        try {
            exoPlayer!!.playWhenReady = false // pause
        } catch (e: Exception) {
        }
    }

    override fun onStop() {
        super.onStop()
        try {
            exoPlayer!!.playWhenReady = false
        } catch (e: Exception) {
        }
    }

    /**
     * Called when the user leaves through Home or a similar action, which pauses playback before
     * onPause runs.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        try {
            exoPlayer!!.playWhenReady = false
        } catch (e: Exception) {
        }
    }


    /**
     * The player is released before super.onDestroy, and exoPlayer is not cleared, so it must not
     * be used after this point.
     */
    override fun onDestroy() {
        try {
            exoPlayer!!.playWhenReady = false
            exoPlayer!!.release()
        } catch (e: Exception) {
        }

        super.onDestroy()
    }


}
