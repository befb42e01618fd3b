/*
 * Requests and releases Android audio focus through the AndroidX compat classes, and turns each
 * focus change into a call on an OnFocusListener. play builds the focus-change callback, the audio
 * attributes and the focus request once, keeps each in a field, then asks for focus and reports
 * granted or not granted. Because the cached objects are reused, later play calls keep the
 * listener, loss flag, usage and content type captured by the first call; only onGranted and
 * onNotGranted go to the newly passed listener. abandon releases the cached request and does
 * nothing before play has built one.
 */
package com.brideto.app.services

import android.content.Context
import android.media.AudioManager
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

@Suppress("MemberVisibilityCanBePrivate", "unused")
class MyFocusManager {

    /**
     * Every callback defaults to a no-op, so callers override only the events they care about.
     */
    open class OnFocusListener {
        open fun onGranted() {}
        open fun onNotGranted() {}
        open fun onTransientLoss() {}
        open fun onTransientLossCanDuck() {}
        open fun onFocusLoss() {}
        open fun onFocusGain() {}
    }

    private var playbackAttributes: AudioAttributesCompat? = null
    private var listener: AudioManager.OnAudioFocusChangeListener? = null
    private var focusRequest: AudioFocusRequestCompat? = null

    @Suppress("DEPRECATION")
    fun play(
        context: Context,
        audioManager: AudioManager?,
        onFocusListener: OnFocusListener,
        propagateAllLossesToOnFocusLoss: Boolean = false,
        willPauseWhenDucked: Boolean = true,
        usage: Int = AudioAttributesCompat.USAGE_MEDIA,
        contentType: Int = AudioAttributesCompat.CONTENT_TYPE_MUSIC
    ) {

        // When no manager is passed, the system audio service is used instead.
        val audioManager = audioManager ?: context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        if (listener == null) {
            listener = AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS -> onFocusListener.onFocusLoss()
                    AudioManager.AUDIOFOCUS_GAIN -> onFocusListener.onFocusGain()
                    // With the flag set, a duckable transient loss fires onTransientLossCanDuck
                    // and then onFocusLoss.
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                        onFocusListener.onTransientLossCanDuck()
                        if (propagateAllLossesToOnFocusLoss) {
                            onFocusListener.onFocusLoss()
                        }
                    }
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        onFocusListener.onTransientLoss()
                        if (propagateAllLossesToOnFocusLoss) {
                            onFocusListener.onFocusLoss()
                        }
                    }
                }
            }
        }
        if (playbackAttributes == null) {
            playbackAttributes = AudioAttributesCompat.Builder()
                .setUsage(usage)
                .setContentType(contentType)
                .build()
        }
        if (focusRequest == null) {
            focusRequest = AudioFocusRequestCompat.Builder(AudioManager.AUDIOFOCUS_GAIN).run {
                // The elvis return leaves play itself, not just this block, so neither onGranted
                // nor onNotGranted would fire.
                playbackAttributes?.let { setAudioAttributes(it) } ?: return
                setWillPauseWhenDucked(willPauseWhenDucked)
                // The listener field was filled earlier in this same call if it was empty, so the
                // assertion holds.
                setOnAudioFocusChangeListener(listener!!)
                build()
            }
        }
        val requestedFocus = audioManager?.let {
            // Only AUDIOFOCUS_REQUEST_GRANTED counts as success; a failed or delayed result goes
            // to onNotGranted.
            AudioManagerCompat.requestAudioFocus(it, focusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } ?: false
        if (requestedFocus) {
            onFocusListener.onGranted()
        } else {
            onFocusListener.onNotGranted()
        }
    }

    /** Gives the focus asked for by play back once playback stops, with its listener. */
    fun abandon(audioManager: AudioManager) {
        // The field is kept after abandoning, so a later play reuses the same request and its
        // captured settings.
        focusRequest?.let { AudioManagerCompat.abandonAudioFocusRequest(audioManager, it) }
    }
}
