package com.brideto.app.tabVideo

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.HandlerThread
import android.view.PixelCopy
import android.view.SurfaceView

import androidx.appcompat.app.AppCompatActivity

import com.brideto.app.R
import com.brideto.app.tabVideo.tracks.TracksAdapter
import com.brideto.app.tabVideo.tracks.TracksFrag

import org.videolan.libvlc.MediaPlayer

/**
 * Utility class for player-related operations.
 */
class PlayerUtils {
    companion object {
        /**
         * Uses the PixelCopy API to capture a SurfaceView's content as a Bitmap.
         *
         * @param videoView The SurfaceView to capture.
         * @param callback Receives the resulting bitmap, or null if the copy request is rejected or
         * the copy fails.
         */
        fun usePixelCopy(videoView: SurfaceView, callback: (Bitmap?) -> Unit) {
            // The bitmap takes the view's current size, and PixelCopy scales the surface content
            // to fit it.
            val bitmap: Bitmap = Bitmap.createBitmap(
                videoView.width, videoView.height, Bitmap.Config.ARGB_8888
            )
            // The copy result arrives on this dedicated thread, so the callback runs off the
            // main thread and must post any UI work itself.
            val handlerThread = HandlerThread("PixelCopier")
            handlerThread.start()
            try {
                PixelCopy.request(
                    videoView, bitmap,
                    { copyResult ->
                        if (copyResult == PixelCopy.SUCCESS) {
                            callback(bitmap)
                        } else callback(null)
                        // The thread is quit after every copy result, success or not, so each
                        // completed request leaves no thread running.
                        handlerThread.quitSafely()
                    },
                    Handler(handlerThread.looper)
                )
            } catch (e: IllegalArgumentException) {
                handlerThread.quitSafely()
                callback(null)
                e.printStackTrace()
            }
        }

        /**
         * Shows a dialog to allow the user to select an audio track.
         *
         * @param context The context; the dialog is only shown for an AppCompatActivity.
         * @param mediaPlayer The MediaPlayer instance.
         */
        fun showAudioTrackDialog(context: Context?, mediaPlayer: MediaPlayer?) {
            // The type check also excludes null; only an AppCompatActivity supplies the
            // supportFragmentManager the dialog needs.
            if (context != null && context is AppCompatActivity) {
                // With a null player the track list and media are null, and track clicks do
                // nothing.
                val tracks = mediaPlayer?.audioTracks
                val adapter = TracksAdapter().apply {
                    media = mediaPlayer?.media
                    setList(tracks)
                    setClickListener { _, position -> mediaPlayer?.setAudioTrack(position) }
                }
                val frag = TracksFrag(adapter).also { adapter.setDialog(it) }
                // The localized title string also serves as the fragment tag.
                frag.show(context.supportFragmentManager, context.getString(R.string.audio_tracks))
            }
        }

        /**
         * Shows a dialog to allow the user to select a video track.
         *
         * @param context The context; the dialog is only shown for an AppCompatActivity.
         * @param mediaPlayer The MediaPlayer instance.
         */
        fun showVideoTrackDialog(context: Context?, mediaPlayer: MediaPlayer?) {
            if (context != null && context is AppCompatActivity) {
                val tracks = mediaPlayer?.videoTracks
                // The audio track adapter is reused for video tracks; only the list and the setter
                // passed to the click listener differ.
                val adapter = TracksAdapter().apply {
                    media = mediaPlayer?.media
                    setList(tracks)
                    setClickListener { _, position -> mediaPlayer?.setVideoTrack(position) }
                }
                val frag = TracksFrag(adapter).also { adapter.setDialog(it) }
                frag.show(context.supportFragmentManager, context.getString(R.string.video_tracks))
            }
        }

        /**
         * Shows a dialog to allow the user to select a subtitle track.
         *
         * @param context The context; the dialog is only shown for an AppCompatActivity.
         * @param mediaPlayer The MediaPlayer instance.
         */
        fun showSubtitlesTrackDialog(context: Context?, mediaPlayer: MediaPlayer?) {
            if (context != null && context is AppCompatActivity) {
                val tracks = mediaPlayer?.spuTracks
                // Same adapter again, here filled with subtitle tracks and switching via
                // setSpuTrack.
                val adapter = TracksAdapter().apply {
                    media = mediaPlayer?.media
                    setList(tracks)
                    setClickListener { _, position -> mediaPlayer?.setSpuTrack(position) }
                }
                val frag = TracksFrag(adapter).also { adapter.setDialog(it) }
                frag.show(context.supportFragmentManager, context.getString(R.string.subtitle_tracks))
            }
        }
    }
}
