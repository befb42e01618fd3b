/*
 * Full-screen player for a network video whose playback lives in NetworkService. The activity
 * starts and binds that service in onResume. Once connected, it attaches the service's VLC player
 * to video_layout and observes the service's LiveData (play state, position, duration, title,
 * seekability, aspect mode, A-B repeat) to keep the controller views current. Play, toggle and
 * seek commands go out as CONTRACT broadcasts, while seek-bar drags, speed, track and subtitle
 * choices reach the player through the bound service. onTouch sends multi-finger touches to
 * MultiTouchListener for zoom and pan, and single-finger ones to a GestureDetector whose swipes
 * seek, change brightness or change volume. A lock mode, also used for picture-in-picture,
 * disables touches and back presses, and one main-looper handler schedules hideInfo to clear the
 * transient overlays.
 */
package com.brideto.app.tabVideo

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.graphics.drawable.Icon
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Rational
import android.view.GestureDetector
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.preference.PreferenceManager

import com.brideto.app.R
import com.brideto.app.abRepeat.ABRepeatConnector
import com.brideto.app.core.BrightnessDialog
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.SleepTimer
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.VolumeDialog
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.dialogFilePicker.model.DialogConfig
import com.brideto.app.dialogFilePicker.model.SupportFile
import com.brideto.app.dialogFilePicker.view.FilePickerDialogFragment
import com.brideto.app.services.NetworkService
import com.brideto.app.services.VlcSpeedDialog
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import com.brideto.app.tabVideo.zoom.MultiTouchListener
import com.brideto.app.tabVideo.zoom.MyPercentListener

import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_vlc_player.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Implementing the click, gesture, touch and multi-touch callbacks on the activity itself lets one
 * instance handle them all: every button click goes through onClick, raw touches on video_layout
 * go through onTouch, and MultiTouchListener reports taps back through the onCustomView* methods.
 */
class NetworkPlayerActivity : AppCompatActivity(), View.OnClickListener,
    GestureDetector.OnGestureListener, View.OnTouchListener,
    MultiTouchListener.OnGestureControl {

    /**
     * Records whether the mute buttons last muted the music stream. changeVolume also sets it back
     * to unmuted when a swipe raises the volume above zero.
     */
    enum class VolumeMode { muted, unmuted }
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected. onResume uses its null
     * state to decide whether to start and bind the service again. Most uses go through ?. so they
     * do nothing before binding completes.
     */
    private var videoService: NetworkService? = null

    /**
     * While modeLocked, onTouch ignores every event, back presses only show a toast, and
     * btn_unlock is the only control shown.
     */
    enum class ControlMode {
        modeLocked,
        modeUnlocked
    }

    /**
     * Recomputed from the pointer count on every touch event in onTouch.
     */
    enum class GestureMode {
        singleFinger,
        multiFinger
    }

    /**
     * Finishes the activity on either kill action. It is registered in onStart and unregistered in
     * onDestroy.
     */
    private var killReceiver: BroadcastReceiver? = null
    private lateinit var detector: GestureDetector
    private var multiTouchListener: MultiTouchListener? = null
    private var controlMode = ControlMode.modeUnlocked
    private var gestureMode = GestureMode.singleFinger
    private var displayWidth = 0
    private var displayHeight = 0
    private var centreHorizontal = 0
    /**
     * A value of -1 means "read the window brightness on the next swipe". onScroll reports the
     * total distance since the gesture began, so this base must stay fixed for a whole gesture.
     * ACTION_UP resets it so the next gesture starts from the current brightness.
     */
    private var mCurBrightness: Float = -1F
    /**
     * Per-gesture volume base, kept with the same -1 sentinel and reset as mCurBrightness.
     */
    private var mCurVolume: Int = -1
    private var mMaxVolume = 0
    private var handler: Handler? = null
    private var point: Point = Point(0, 0)
    /**
     * Wall-clock time of the latest multi-finger event, or -1 if there has been none. onTouch uses
     * it to ignore single-finger input for 300 ms after a pinch, so lifting the fingers one by one
     * does not start a seek or a swipe.
     */
    private var pointerUptime: Long = -1
    /**
     * Set in onStop and cleared in onResume. onPictureInPictureModeChanged reads it to finish the
     * activity when a PiP exit follows a stop.
     */
    private var stopCalled = false
    /**
     * Stream volume saved by mute and restored by unMute. The default of 3 is used only if unMute
     * runs without a prior mute.
     */
    private var cachedVolume = 3
    private var volumeMode = VolumeMode.unmuted
    /**
     * Passed to OnlineSubtitlesDialog and read by the favourite button. While it is null, the
     * favourite branch launches a coroutine that does nothing.
     */
    private var currentVideo: ModelGenericFile? = null

    /**
     * INFO_HIDE_DELAY is how long, in ms, the seek overlay stays after a swipe seek.
     * HIGHEST_USER_FINGER_OFFSET is the pixel margin by which one axis must dominate before a
     * scroll counts. SCROLL_LEFT and SCROLL_RIGHT tag which screen half a vertical swipe started
     * on.
     */
    companion object {
        private const val INFO_HIDE_DELAY = 700
        private const val HIGHEST_USER_FINGER_OFFSET = 3
        private const val SCROLL_LEFT = 1
        private const val SCROLL_RIGHT = 2
    }

    override fun onBackPressed() {
        // A locked screen swallows the back press so the player cannot be left by accident.
        if (controlMode == ControlMode.modeLocked) {
            VionUtils.showToast(this, "locked")
            return
        }
        super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Regaining focus, for example after a dialog closes, shows the controller and re-reads
        // SleepTimer so the timer button reflects any change made in SleepTimerDialog. Losing
        // focus hides the controller and re-enters immersive mode.
        if (hasFocus) {
            findViewById<VLCVideoLayout>(R.id.video_layout)?.let {
                showController(it)
            }
            setupTimer()
        } else {
            findViewById<VLCVideoLayout>(R.id.video_layout)?.let {
                hideController(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read once here for the zoom, pan and orientation settings. The brightness setting below
        // is read again through a fresh getDefaultSharedPreferences call.
        val sharePrefs = PreferenceManager.getDefaultSharedPreferences(this)
        setContentView(R.layout.activity_vlc_player)
        title = ""
        setSupportActionBar(toolbar)
        // PictureInPictureParams and enterPip's PiP path need API 26, so the button is hidden on
        // older systems.
        if (Build.VERSION.SDK_INT < 26) {
            findViewById<ImageView>(R.id.btn_pip).visibility = View.GONE
        }
        btn_back.setOnClickListener(this)
        btn_collapse.setOnClickListener(this)
        btn_expand.setOnClickListener(this)
        btn_rotate.setOnClickListener(this)
        btn_rotate_1.setOnClickListener(this)
        btn_pip.setOnClickListener(this)
        btn_background_play.setOnClickListener(this)
        btn_background_play_1.setOnClickListener(this)
        btn_set_timer.setOnClickListener(this)
        btn_speed.setOnClickListener(this)
        btn_shuffle.setOnClickListener(this)
        btn_volume1.setOnClickListener(this)
        btn_mute.setOnClickListener(this)
        btn_mute_1.setOnClickListener(this)
        btn_screenshot.setOnClickListener(this)
        btn_screenshot_1.setOnClickListener(this)
        btn_brightness.setOnClickListener(this)
        btn_night.setOnClickListener(this)
        btn_ab_repeat.setOnClickListener(this)
        btn_favourite.setOnClickListener(this)
        tv_name.setOnClickListener(this)
        btn_lock.setOnClickListener(this)
        btn_rw.setOnClickListener(this)
        btn_prev.setOnClickListener(this)
        btn_toggle.setOnClickListener(this)
        btn_next.setOnClickListener(this)
        btn_ff.setOnClickListener(this)
        btn_crop.setOnClickListener(this)
        btn_unlock.setOnClickListener(this)
        // Network playback shows the rewind and fast-forward buttons but hides the favourite,
        // repeat, previous and next controls.
        btn_ff.visibility = View.VISIBLE
        btn_rw.visibility = View.VISIBLE
        (btn_favourite.parent as ViewGroup).visibility = View.GONE
        (btn_shuffle.parent as ViewGroup).visibility = View.GONE
        btn_prev.visibility = View.GONE
        btn_next.visibility = View.GONE
        detector = GestureDetector(this, this)
        // Every touch on the video goes through onTouch, which decides between the gesture
        // detector and the multi-touch listener.
        video_layout.setOnTouchListener(this)
        // Bound to the main looper so hideInfo and the other posted overlay changes run on the UI
        // thread.
        handler = Handler(Looper.getMainLooper())
        // The insets listener in resizeHuds is installed only once the controller is attached to a
        // window.
        controller.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) {
                this@NetworkPlayerActivity.resizeHuds()
            }
            override fun onViewDetachedFromWindow(v: View?) {}
        })
        // If anything here throws, multiTouchListener stays null. onTouch's ?. calls then skip
        // zoom and pan, but swipe gestures still work.
        try {
            video_layout?.let {
                val pinchZoom: Boolean =
                    sharePrefs.getBoolean(getString(R.string.key_zoom), true)
                val pan: Boolean =
                    sharePrefs.getBoolean(getString(R.string.key_pan), false)
                // With pinch zoom off, a listener is still built with both pinch and pan disabled,
                // and setOnGestureControl below is applied in either case.
                if (pinchZoom) {
                    multiTouchListener = MultiTouchListener(it, pinch = pinchZoom, pan = pan)
                    multiTouchListener?.setMyPercentListener(object : MyPercentListener {
                        override fun onScale(scale: Float) {
                            // Cancels any pending hide, hides the brightness and volume overlays,
                            // and shows the zoom level as a percentage (a scale of 1.5 becomes
                            // "150%"). The percentage is hidden 300 ms after the last scale event.
                            handler?.removeCallbacksAndMessages(null)
                            val myText = "${(scale * 100).toInt()}%"
                            seekbar_brightness.visibility = View.GONE
                            seekbar_volume.visibility = View.GONE
                            tv_volume.visibility = View.GONE
                            tv_brightness.visibility = View.GONE
                            tv_seeking.text = myText
                            tv_seeking.visibility = View.VISIBLE
                            handler?.postDelayed(
                                hideInfo,
                                300
                            )
                        }
                    })
                } else
                    multiTouchListener = MultiTouchListener(it, pinch = false, pan = false)
                multiTouchListener?.setOnGestureControl(this)
            }
        } catch (e: Exception) {
        }
        // Shows the stored repeat mode on btn_shuffle even though its parent is hidden above.
        setProperIcon(VionUtils.getRepeat(this))
        // finish() is wrapped so a late broadcast during teardown cannot crash the receiver.
        killReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    finish()
                } catch (e: Throwable) {
                }
            }
        }
        // A long press on the A-B button reveals its panel. The panel gets its own
        // MultiTouchListener with pinch and pan enabled, so it can be moved and resized.
        btn_ab_repeat.setOnLongClickListener {
            this.findViewById<View>(R.id.layout_ab_repeat).visibility = View.VISIBLE
            true
        }
        this.findViewById<View>(R.id.layout_ab_repeat).setOnTouchListener(
            MultiTouchListener(
                this.findViewById<View>(R.id.layout_ab_repeat),
                pinch = true,
                pan = true
            )
        )
        // The default is "sensor". A stored value other than the three listed leaves
        // requestedOrientation as it is.
        sharePrefs.getString(getString(R.string.key_orientation), "sensor")?.let {
            when (it) {
                "sensor" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
        }
        // Restores the last brightness saved by changeBrightness when the setting is on. A stored
        // -1 means nothing was saved. The clamp to [0.01, 1] matches the one changeBrightness
        // applies.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_brightness), true)
        ) {
            VionUtils.getPrefs(this)?.getFloat(CONTRACT.BRIGHTNESS_KEY, -1F)?.let {
                if (it != -1F) {
                    val lp = window.attributes
                    lp.apply {
                        screenBrightness = it
                        if (screenBrightness >= 1)
                            screenBrightness = 1F
                        else if (screenBrightness <= 0.01f)
                            screenBrightness = 0.01f
                    }
                    window.attributes = lp
                }
            }
        }
        // Without the toggle flag this only syncs both background-play buttons to the stored
        // setting.
        setupBackgroundPlay()
    }

    private fun setFavouriteBtnRes(isFavourite: Boolean?) {
        // A null value is treated as not favourite.
        if (isFavourite == true) {
            btn_favourite.isActivated = true
            btn_favourite.setImageResource(R.drawable.ic_favorite)
        } else {
            btn_favourite.isActivated = false
            btn_favourite.setImageResource(R.drawable.ic_not_favourite)
        }
    }

    private fun hideSystemUi() {
        try {
            video_layout?.let {
                // IMMERSIVE with HIDE_NAVIGATION and FULLSCREEN hides both system bars until the
                // user swipes from a screen edge. LAYOUT_STABLE and LAYOUT_HIDE_NAVIGATION keep
                // the layout from jumping when the bars come and go.
                it.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Runs from onServiceConnected. The observers use the activity as lifecycle owner, so they
     * stop at onDestroy. The play broadcast is sent last, after the views are attached and the
     * observers registered. Each call wraps its steps in try blocks so a failing step does not
     * stop the ones after it.
     */
    private fun onConnected() {
        // Connects the A-B repeat panel to the service. The instance is not stored.
        ABRepeatConnector(this, videoService, findViewById(R.id.layout_ab_repeat))
        try {
            // When the stream is not seekable, the progress bar is disabled and the duration is
            // made INVISIBLE, which keeps its layout space so the controls do not shift.
            videoService?.isSeekable?.observe(this, { isSeekable ->
                exo_progress_placeholder?.let {
                    it.isEnabled = isSeekable
                }
                if (isSeekable) {
                    exo_duration.visibility = View.VISIBLE
                } else {
                    exo_duration.visibility = View.INVISIBLE
                }
            })
        } catch (ex: Throwable) {
        }
        try {
            // Turning A-B repeat on switches the controls to the collapsed container.
            videoService?.abRepeat?.observe(this, {
                btn_ab_repeat.isActivated = it
                if (it)
                    collapse()
            })
        } catch (ex: Throwable) {
        }
        try {

            // libVLC attachViews arguments: the video layout, no DisplayManager, subtitles
            // enabled, and a SurfaceView rather than a TextureView.
            videoService?.mediaPlayer?.attachViews(findViewById(R.id.video_layout), null, true, false)
        } catch (ex: Throwable) {
        }
        try {
            videoService?.name?.observe(this, { title ->
                tv_name.text = title
            })
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            // Refreshes the PiP parameters so the toggle icon in the PiP window follows the play
            // state.
            videoService?.isPlaying?.observe(this, {
                setPipParams()
                btn_toggle.setImageResource(if (it) R.drawable.ic_pause else R.drawable.ic_play)
            })
        } catch (ex: Throwable) {
        }
        try {
            // Inside PiP, the window's aspect ratio is rebuilt whenever the video width changes.
            videoService?.vidWidth?.observe(this, {
                if (Build.VERSION.SDK_INT >= 24 && isInPictureInPictureMode)
                    setPipParams()
            })
        } catch (e: Exception) {
        }
        try {
            // Builds text such as "01:30 / 45:00" from the seek time and the player's length. When
            // there is no service or player, the length shown is formatMillis(0).
            videoService?.timeSeeked?.observe(this, {
                val seekText = VionUtils.formatMillis(it)
                var duration: Long = 0
                videoService?.let { vidService->
                    vidService.mediaPlayer?.let { mediaPlayer->
                        duration = mediaPlayer.length
                    }
                }
                val durationText = VionUtils.formatMillis(duration)
                val myText = "$seekText / $durationText"
                tv_seeking.text = myText
            })
        } catch (ex: Throwable) {
        }
        try {
            // The seek bar counts in milliseconds. toInt() holds for lengths up to Int.MAX_VALUE
            // ms, about 24.8 days.
            videoService?.position?.observe(this, { position ->
                exo_position.text = VionUtils.formatMillis(position)
                exo_progress_placeholder.progress = position.toInt()
            })
            videoService?.duration?.observe(this, { duration ->
                exo_progress_placeholder.max = duration.toInt()
                exo_duration.text = VionUtils.formatMillis(duration)
            })
        } catch (ex: Throwable) {
        }
        // Modes 1 to 4 set both the label and the crop icon. Any other value shows the overlay
        // with whatever text it already had. Pending hides are cancelled first, and the label is
        // hidden after 600 ms.
        videoService?.ratioMode?.observe(this, {
            handler?.removeCallbacksAndMessages(null)
            tv_seeking.visibility = View.VISIBLE
            when (it) {
                1 -> {
                    tv_seeking.text = "  Fit  "
                    btn_crop.setImageResource(R.drawable.ic_fit)
                }
                2 -> {
                    tv_seeking.text = "  Fill  "
                    btn_crop.setImageResource(R.drawable.ic_fill)
                }
                3 -> {
                    tv_seeking.text = "  Stretched  "
                    btn_crop.setImageResource(R.drawable.ic_stretch)
                }
                4 -> {
                    tv_seeking.text = "  VideoSize  "
                    btn_crop.setImageResource(R.drawable.ic_video_size)
                }
            }
            handler!!.postDelayed(
                hideInfo,
                600
            )
        })
        // Undoes any pinch zoom applied to video_layout.
        videoService?.resetScale?.observe(this, {
            video_layout.scaleX = 1f
            video_layout.scaleY = 1f
        })
        // Only user drags seek the player. Progress set by the position observer arrives with
        // fromUser false, so it does not loop back into a seek.
        exo_progress_placeholder.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seek: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser)
                    videoService?.let { vidService ->
                        vidService.mediaPlayer?.let { mediaPlayer ->
                            mediaPlayer.time = progress.toLong()
                        }
                    }
            }

            override fun onStartTrackingTouch(seek: SeekBar?) {}
            override fun onStopTrackingTouch(seek: SeekBar?) {}
        })
        sendBroadcast(Intent(CONTRACT.ACTION_PLAY_NETWORK_VIDEO))
    }

    private val connection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            VionUtils.log("onServiceConnected")
            // The cast relies on this connection being bound only to NetworkService in onResume.
            val videoBinder: NetworkService.VideoBinder = service as NetworkService.VideoBinder
            videoService = videoBinder.service
            onConnected()

        }

        override fun onServiceDisconnected(name: ComponentName) {
            // Clearing the reference makes the next onResume start and bind the service again.
            videoService = null
            VionUtils.log("onServiceDisconnected")
        }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().also {
            it.addAction(CONTRACT.ACTION_KILL_APPLICATION)
            it.addAction(CONTRACT.ACTION_KILL_NETWORK_SERVICE)
        }
        // Not exported: only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(killReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(killReceiver, filter)
    }



    /**
     * The service is started before it is bound, so as a started service it keeps running after
     * unbindService in onDestroy. When the service is already bound, the views are re-attached,
     * for example after returning from the background.
     */
    override fun onResume() {
        super.onResume()
        stopCalled = false
        if (videoService == null) {
            startService(Intent(this, NetworkService::class.java))
            bindService(Intent(this, NetworkService::class.java), connection, Context.BIND_AUTO_CREATE)
        }
        try {
            videoService?.mediaPlayer?.attachViews(findViewById(R.id.video_layout), null, true, false)
        } catch (ex: Throwable) {
        }

    }

    override fun onPause() {
        super.onPause()
        // Before Android N, pause is done on onPause. From N on, a paused activity can still be
        // visible in multi-window or PiP, so onStop handles it instead. Either way it is skipped
        // when background play is enabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !VionUtils.getBackgroundPlay(this))
            sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_NETWORK_VIDEO))
    }

    override fun onStop() {
        super.onStop()
        stopCalled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !VionUtils.getBackgroundPlay(this))
            sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_NETWORK_VIDEO))
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        super.onWindowAttributesChanged(params)
    }

    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        // Leaving multi-window re-applies the inset padding and margins.
        if (!isInMultiWindowMode)
            resizeHuds()
    }

    /**
     * Skipped inside PiP. The installed listener pads the controller by the system-window insets
     * and gives the unlock button, both seekbars and the A-B panel margins of 25 px plus each
     * inset. For example, a left inset of 48 gives a left margin of 73. The insets are then
     * consumed so child views do not apply them again.
     */
    fun resizeHuds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode)
            return
        try {
            controller?.setOnApplyWindowInsetsListener { _, insets ->
                this@NetworkPlayerActivity.findViewById<View>(R.id.controller)?.let { ctrl ->
                    ctrl.setPadding(
                        insets?.systemWindowInsetLeft ?: 0,
                        insets?.systemWindowInsetTop ?: 0,
                        insets?.systemWindowInsetRight ?: 0,
                        insets?.systemWindowInsetBottom ?: 0
                    )
                }
                val lockParams =
                    btn_unlock.layoutParams as ConstraintLayout.LayoutParams
                val volParams =
                    seekbar_volume.layoutParams as ConstraintLayout.LayoutParams
                val brightnessParams =
                    seekbar_brightness.layoutParams as ConstraintLayout.LayoutParams
                val repeatParams =
                    layout_ab_repeat.layoutParams as ConstraintLayout.LayoutParams
                lockParams.setMargins(
                    (insets?.systemWindowInsetLeft ?: 0) + 25,
                    (insets?.systemWindowInsetTop ?: 0) + 25,
                    (insets?.systemWindowInsetRight ?: 0) + 25,
                    (insets?.systemWindowInsetBottom ?: 0) + 25
                )
                volParams.setMargins(
                    (insets?.systemWindowInsetLeft ?: 0) + 25,
                    (insets?.systemWindowInsetTop ?: 0) + 25,
                    (insets?.systemWindowInsetRight ?: 0) + 25,
                    (insets?.systemWindowInsetBottom ?: 0) + 25
                )
                brightnessParams.setMargins(
                    (insets?.systemWindowInsetLeft ?: 0) + 25,
                    (insets?.systemWindowInsetTop ?: 0) + 25,
                    (insets?.systemWindowInsetRight ?: 0) + 25,
                    (insets?.systemWindowInsetBottom ?: 0) + 25
                )
                repeatParams.setMargins(
                    (insets?.systemWindowInsetLeft ?: 0) + 25,
                    (insets?.systemWindowInsetTop ?: 0) + 25,
                    (insets?.systemWindowInsetRight ?: 0) + 25,
                    (insets?.systemWindowInsetBottom ?: 0) + 25
                )
                btn_unlock.layoutParams = lockParams
                seekbar_volume.layoutParams = volParams
                seekbar_brightness.layoutParams = brightnessParams
                layout_ab_repeat.layoutParams = repeatParams
                insets?.consumeSystemWindowInsets()!!
            }
        } catch (ex: Exception) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Registered in onStart, this is the matching unregister.
        unregisterReceiver(killReceiver)
        // The player outlives this screen with background play, so it lets go of its views here.
        videoService?.mediaPlayer?.detachViews()
        unbindService(connection)
        // Without background play, the service is told to stop as soon as the screen is destroyed.
        if (!VionUtils.getBackgroundPlay(this))
            sendBroadcast(Intent(CONTRACT.ACTION_STOP_BACKGROUND_PLAYING))
    }


    /**
     * Saves the current music volume, then sets it to zero and marks both mute buttons active.
     */
    private fun mute() {
        volumeMode = VolumeMode.muted
        val amanager: AudioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        cachedVolume = amanager.getStreamVolume(AudioManager.STREAM_MUSIC)
        amanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        btn_mute.isActivated = true
        btn_mute_1.isActivated = true
    }

    /**
     * Restores the volume saved by mute, or the default 3 if no mute came first.
     */
    fun unMute() {
        volumeMode = VolumeMode.unmuted
        val amanager: AudioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        amanager.setStreamVolume(AudioManager.STREAM_MUSIC, cachedVolume, 0)
        btn_mute.isActivated = false
        btn_mute_1.isActivated = false
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btn_back ->{
                onBackPressed()
            }
            R.id.btn_collapse -> {
                collapse()
            }
            R.id.btn_expand -> {
                expand()
            }
            R.id.btn_rw -> {
                sendBroadcast(Intent(CONTRACT.ACTION_DOUBLE_TAP_SEEK_BACKWARD))
            }
            R.id.btn_ff -> {
                sendBroadcast(Intent(CONTRACT.ACTION_DOUBLE_TAP_SEEK_FORWARD))
            }
            R.id.btn_toggle -> {
                sendBroadcast(Intent(CONTRACT.ACTION_TOGGLE_NETWORK_VIDEO))
            }
            R.id.btn_favourite -> {
                // The database write runs on Dispatchers.IO to keep it off the main thread. A
                // non-null video that is already favourite is cleared; otherwise setFavouriteVideo
                // marks it.
                val video = currentVideo
                if (video != null && video.isFavourite) {
                    CoroutineScope(Dispatchers.IO).launch {
                        VionDatabase.getInstance(this@NetworkPlayerActivity)
                            .DAO.setNotFavouriteVideo(video.id)
                    }
                } else {
                    CoroutineScope(Dispatchers.IO).launch {
                        video?.let { setFavouriteVideo(it, this@NetworkPlayerActivity) }
                    }
                }
            }
            R.id.btn_screenshot,R.id.btn_screenshot_1 -> {
            }
            R.id.btn_volume1 -> {
                VolumeDialog(this).show()
            }
            // Toggles according to volumeMode, which a volume swipe may also have reset to
            // unmuted.
            R.id.btn_mute, R.id.btn_mute_1 -> {
                (if (volumeMode == VolumeMode.unmuted) mute() else unMute())
            }
            R.id.btn_night -> {
                // The night cover is an overlay toggled by visibility. Only GONE counts as off, so
                // any other visibility state turns it off on the next tap.
                if (findViewById<LinearLayout>(R.id.player_night_cover).visibility == View.GONE) {
                    findViewById<LinearLayout>(R.id.player_night_cover).visibility =
                        View.VISIBLE
                    btn_night.isActivated = true
                } else {
                    findViewById<LinearLayout>(R.id.player_night_cover).visibility = View.GONE
                    btn_night.isActivated = false
                }
            }
            R.id.btn_brightness -> {
                BrightnessDialog(this).show()
            }
            R.id.btn_ab_repeat -> {
                // A missing value counts as off. postValue delivers asynchronously, so the
                // onConnected observer updates the button and collapses the controls on a later
                // main-loop pass.
                val abRepeatOn = videoService?.abRepeat?.value ?: false
                if (abRepeatOn) videoService?.abRepeat?.postValue(false) else videoService?.abRepeat?.postValue(true)
            }
            R.id.btn_shuffle -> {
                try {
                    // Cycles the repeat modes 4 -> 3 -> 2 -> 1 -> 4
                    val new = when (VionUtils.getRepeat(this)) {
                        CONTRACT.REPEAT_MODE_ONE -> CONTRACT.REPEAT_MODE_ALL
                        CONTRACT.REPEAT_MODE_SHUFFLE -> CONTRACT.REPEAT_MODE_ONE
                        CONTRACT.REPEAT_MODE_NONE -> CONTRACT.REPEAT_MODE_SHUFFLE
                        else -> CONTRACT.REPEAT_MODE_NONE
                    }
                    // The mode is stored before the icon is updated, so the next onCreate shows
                    // the same mode through getRepeat.
                    VionUtils.storeRepeat(
                        this,
                        new
                    )
                    setProperIcon(new)
                } catch (ex: Exception) {
                }
            }
            R.id.btn_prev -> {
            }
            R.id.btn_crop -> {
                videoService?.changeRatio()
            }
            R.id.btn_lock -> {
                // Hides the controller first, then shows btn_unlock as the only way back.
                video_layout?.let {
                    hideController(it)
                }
                controlMode = ControlMode.modeLocked
                btn_unlock.visibility = View.VISIBLE
                btn_unlock.isActivated = true
            }
            R.id.btn_unlock -> {
                controlMode = ControlMode.modeUnlocked
                btn_unlock.visibility = View.GONE
                video_layout?.let {
                    showController(it)
                }
            }
            R.id.btn_rotate,R.id.btn_rotate_1 -> {
                // Switches to the sensor variant of the opposite orientation, so the device can
                // still turn 180 degrees within it.
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            R.id.btn_pip -> {
                enterPip()
            }
            R.id.btn_background_play,R.id.btn_background_play_1 -> {
               setupBackgroundPlay(true)
            }
            R.id.btn_set_timer -> {
                 openSleepTimer()
            }
            R.id.btn_speed -> {
                // The dialog receives the player, which is null if the service is not bound yet.
                VlcSpeedDialog(this,videoService?.mediaPlayer).show()
            }
            R.id.btn_next -> {
            }
            else->{

            }
        }
    }

    /**
     * expanded_container and collapsed_container are alternatives. expand and collapse leave
     * exactly one of them visible.
     */
    fun expand() {
        collapsed_container.visibility = View.GONE
        expanded_container.visibility = View.VISIBLE
    }

    fun collapse() {
        expanded_container.visibility = View.GONE
        collapsed_container.visibility = View.VISIBLE
    }
    /**
     * Acts only while in PiP on API 26 to 29. Above Q it returns early and leaves the parameters
     * that enterPip set. The request codes 1, 2 and 3 keep the three PendingIntents distinct,
     * because PendingIntents with the same action and code would match.
     */
    fun setPipParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
                return
            try {
                val previous = PendingIntent.getBroadcast(
                    this,
                    1,
                    Intent(CONTRACT.ACTION_PREVIOUS_VIDEO),
                    VionUtils.immutable
                )
                val toggle = PendingIntent.getBroadcast(
                    this,
                    2,
                    Intent(CONTRACT.ACTION_TOGGLE_NETWORK_VIDEO),
                    VionUtils.immutable
                )
                val next = PendingIntent.getBroadcast(
                    this,
                    3,
                    Intent(CONTRACT.ACTION_NEXT_VIDEO),
                    VionUtils.immutable
                )
                val previousIcon = Icon.createWithResource(this, R.drawable.ic_previous)
                // The icon reflects the current play state, so it shows pause while playing.
                val toggleIcon: Icon = if (videoService?.isPlaying?.value == true)
                    Icon.createWithResource(this, R.drawable.exo_icon_pause)
                else
                    Icon.createWithResource(this, R.drawable.exo_icon_play)
                val nextIcon = Icon.createWithResource(this, R.drawable.ic_next)
                val actions = ArrayList<RemoteAction>()

                // Only the toggle action is added to the PiP window.
                actions.add(RemoteAction(toggleIcon, "Toggle", "Toggle playback", toggle))
                val height: Int
                val width: Int
                val videoTrack = videoService?.mediaPlayer?.currentVideoTrack
                if (videoTrack!=null){
                    height = videoTrack.height
                    width = videoTrack.width
                } else {
                    height = 0
                    width = 0
                }
                // A 1920×1080 track gives 1920/1080. Unless both sides are positive, null is
                // passed instead of this ratio.
                val aspectRatio = Rational(width, height)
                setPictureInPictureParams(
                    PictureInPictureParams.Builder()
                        .setAspectRatio(if (width > 0 && height > 0) aspectRatio else null)
                        .setActions(actions)
                        .build()
                )
            } catch (ex: Throwable) {
            }
        }
    }



    /**
     * An unrecognised mode leaves the current icon unchanged.
     */
    private fun setProperIcon(newMode: Int) {
        when (newMode) {
            CONTRACT.REPEAT_MODE_ALL -> btn_shuffle.setImageResource(R.drawable.exo_controls_repeat_all)
            CONTRACT.REPEAT_MODE_ONE -> btn_shuffle.setImageResource(R.drawable.exo_icon_repeat_one)
            CONTRACT.REPEAT_MODE_SHUFFLE -> btn_shuffle.setImageResource(R.drawable.exo_icon_shuffle_on)
            CONTRACT.REPEAT_MODE_NONE -> btn_shuffle.setImageResource(R.drawable.exo_icon_repeat_off)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.player_menu, menu)
        return true
    }

    /**
     * Returns true for every item, including ids not listed here.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.item_audio_tracks -> {
            PlayerUtils.showAudioTrackDialog(this, videoService?.mediaPlayer)
            true
        }
        R.id.item_subtitle_tracks -> {
            PlayerUtils.showSubtitlesTrackDialog(this, videoService?.mediaPlayer)
            true
        }
        R.id.item_open_subtitle -> {
            chooseSubtitles()
            true
        }
        R.id.item_online_subtitle -> {
            OnlineSubtitlesDialog(currentVideo).show(supportFragmentManager, "")

            true
        }
        else -> true
    }

    private fun chooseSubtitles() {
        // The picker opens at the external storage root and lists only the subtitle extensions
        // below.
        val initialDirectory = Environment.getExternalStorageDirectory().absolutePath
        val properties = DialogConfig.Builder()
            .initialDirectory(initialDirectory)
            .supportFiles(
                SupportFile(".srt", R.drawable.ic_cc),
                SupportFile(".ssa", R.drawable.ic_cc),
                SupportFile(".ass", R.drawable.ic_cc),
                SupportFile(".xml", R.drawable.ic_cc),
                SupportFile(".ttml", R.drawable.ic_cc),
                SupportFile(".dfxp", R.drawable.ic_cc),
                SupportFile(".sub", R.drawable.ic_cc),
                SupportFile(".vtt", R.drawable.ic_cc)
            )
            .build()
        FilePickerDialogFragment.Builder()
            .configs(properties)
            .onFilesSelected {
                // A null or empty selection is ignored. Otherwise only the first file is passed to
                // the service, and an exception from addSubtitles shows an error toast.
                if (it == null)
                    return@onFilesSelected
                if (it.isNotEmpty()){
                    try {
                        videoService?.addSubtitles(Uri.fromFile(it[0]))
                    } catch (ex: Exception) {
                        VionUtils.showToast(this, R.string.title_error)
                    }
                }
            }
            .build().show(supportFragmentManager, null)
    }


    private fun setupBackgroundPlay(toggle: Boolean = false) {
        var isEnabled: Boolean = VionUtils.getBackgroundPlay(this)
        // With toggle set, the stored setting is flipped and the new value is used for both
        // buttons.
        if (toggle) {
            VionUtils.setBackgroundPlay(this, !isEnabled)
            isEnabled = !isEnabled
        }

        btn_background_play.isActivated = isEnabled
        btn_background_play_1.isActivated = isEnabled
    }

    fun setupTimer() {
        // The button is active only when a stop time is set (not -1) and still in the future. A
        // past time shows it inactive.
        val willStop = SleepTimer.willRunOn
        btn_set_timer.isActivated =
                (willStop != -1L && willStop > System.currentTimeMillis())

    }
    fun openSleepTimer() {
        SleepTimerDialog().show(supportFragmentManager, "")
    }

    /**
     * Up to Q this uses the parameterless call, and setPipParams then adds the toggle action and
     * aspect ratio. Above Q the params carry the toggle action directly, and the trailing
     * setPipParams returns at once. Devices without the PiP feature get a toast instead.
     */
    fun enterPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                val previous = PendingIntent.getBroadcast(
                    this,
                    1,
                    Intent(CONTRACT.ACTION_PREVIOUS_VIDEO),
                    VionUtils.immutable
                )
                val toggle = PendingIntent.getBroadcast(
                    this,
                    2,
                    Intent(CONTRACT.ACTION_TOGGLE_NETWORK_VIDEO),
                    VionUtils.immutable
                )
                val next = PendingIntent.getBroadcast(
                    this,
                    3,
                    Intent(CONTRACT.ACTION_NEXT_VIDEO),
                    VionUtils.immutable
                )
                val previousIcon = Icon.createWithResource(this, R.drawable.ic_previous)
                val toggleIcon = Icon.createWithResource(this, R.drawable.ic_pause)
                val nextIcon = Icon.createWithResource(this, R.drawable.ic_next)
                val actions = ArrayList<RemoteAction>()

                actions.add(RemoteAction(toggleIcon, "Toggle", "Toggle playback", toggle))
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    enterPictureInPictureMode()
                } else {
                    enterPictureInPictureMode(
                        PictureInPictureParams.Builder()
                            .setActions(actions)
                            .build()
                    )
                }
                setPipParams()
            } else {
                VionUtils.showToast(this, "PIP is disabled by your phone.")
            }
        }

    }

    private fun getMimeType(path: String): String? {
        // Matching is by suffix and is case-sensitive, so "movie.SRT" yields null.
        return when {
            path.endsWith(".srt") -> "application/x-subrip"
            path.endsWith(".ssa") || path.endsWith(".ass") -> "text/x-ssa"
            path.endsWith(".vtt") -> "text/vtt"
            path.endsWith(".ttml") || path.endsWith(".dfxp") || path.endsWith(".xml") -> "application/ttml+xml"
            else -> null
        }
    }


    override fun onDown(e: MotionEvent): Boolean {
        // Returning true claims the gesture, which GestureDetector needs in order to report the
        // later scroll events.
        return true
    }

    /**
     * GestureDetector's distances are the previous position minus the current one, so a positive
     * DistanceX means the finger moved left. A move must pass the threshold on one axis: DistanceX
     * 10 against DistanceY 6 is horizontal (10 > 9), while DistanceX 8 against DistanceY 6 counts
     * as neither. Each horizontal event sends one seek broadcast. The vertical fraction is
     * measured from the gesture start: 540 px upward on a 1080 px screen gives 0.5. A start
     * exactly on the centre line changes nothing.
     */
    override fun onScroll(
        e1: MotionEvent?,
        e2: MotionEvent?,
        DistanceX: Float,
        DistanceY: Float
    ): Boolean {
        // Get screen width & height
        try {
            resources.displayMetrics.apply {
                displayHeight = heightPixels
                displayWidth = widthPixels
            }

            // Find out halfway along X-axis
            centreHorizontal = displayWidth / 2

            // Get current X & Y values of finger
            val currentX = e1!!.rawX
            val finalX = e2!!.rawX
            val currentY = e1.rawY
            val finalY = e2.rawY

            // It's time to ACT. Find out if we were scrolling left or right and if we were scrolling up or down
            if (abs(DistanceX) > abs(DistanceY) + HIGHEST_USER_FINGER_OFFSET) {
                // We were scrolling WIDTHWise (left or right)
                if (DistanceX > 0) {
                    // We scrolled from right to left...
                    seekBackward()
                } else {
                    // We scrolled from left to right...
                    seekForward()
                }
                VionUtils.formatMillis(0)
            } else if (abs(DistanceY) > abs(DistanceX) + HIGHEST_USER_FINGER_OFFSET) {
                // We were scrolling HEIGHT-wise (up or down)
                // Decide which half of the screen the scroll started on
                if (e1.x < centreHorizontal) {
                    // We scrolled on the left half of the screen
                    onVerticalScroll((currentY - finalY) / displayHeight, SCROLL_LEFT)
                } else if (e1.x > centreHorizontal) {
                    // We scrolled on the right half of the screen
                    onVerticalScroll((currentY - finalY) / displayHeight, SCROLL_RIGHT)
                }
            }
        } catch (ex: Throwable) {
            // A missing start or end event ends up here, and false tells the detector the scroll
            // was not handled.
            ex.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Cancels pending hides and shows tv_seeking, whose text the timeSeeked observer sets. The
     * seek itself is broadcast, and the overlay hides INFO_HIDE_DELAY ms after the last seek.
     */
    private fun seekBackward() {
        handler?.removeCallbacksAndMessages(null)
        tv_seeking.visibility = View.VISIBLE
        sendBroadcast(Intent(CONTRACT.ACTION_SEEK_BACKWARD))

        handler?.postDelayed(
            hideInfo,
            INFO_HIDE_DELAY.toLong()
        )
    }

    private fun seekForward() {
        handler?.removeCallbacksAndMessages(null)

        tv_seeking.visibility = View.VISIBLE

        sendBroadcast(Intent(CONTRACT.ACTION_SEEK_FORWARD))
        handler?.postDelayed(
            hideInfo,
            INFO_HIDE_DELAY.toLong()
        )
        return
    }

    override fun onLongPress(e: MotionEvent) {}
    override fun onFling(e1: MotionEvent?, e2: MotionEvent, vX: Float, vY: Float): Boolean {
        return true
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent) {}
    /**
     * Clears every transient overlay and the seek text. The try guards against views that are no
     * longer available when the delayed run fires.
     */
    private val hideInfo = Runnable {
        try {
            seekbar_volume.visibility = View.GONE
            seekbar_brightness.visibility = View.GONE
            tv_seeking.visibility = View.GONE
            tv_brightness.visibility = View.GONE
            tv_volume.visibility = View.GONE
            tv_seeking.text = ""
        } catch (ex: Exception) {
        }
    }

    /**
     * Locked mode returns false at once. ACTION_UP resets the per-gesture bases and schedules
     * hideInfo after 1 s. Multi-finger events go only to the zoom listener. Single-finger events
     * go to both the zoom listener and the detector, except within 300 ms of the last multi-finger
     * event, when false is returned. For example, a finger lifted 100 ms after a pinch is ignored,
     * while a new touch 500 ms later is handled.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if (controlMode == ControlMode.modeLocked)
            return false
        if (event == null) return false
        gestureMode = if (event.pointerCount > 1) {
            // User has 2 or more fingers on screen. This is a multi-touch gesture.
            pointerUptime = System.currentTimeMillis()
            GestureMode.multiFinger
        } else {
            // User has a single finger on screen
            GestureMode.singleFinger
        }
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            mCurVolume = -1
            mCurBrightness = -1F
            handler?.postDelayed(
                hideInfo,
                1000
            )
        }
        if (gestureMode == GestureMode.multiFinger && video_layout != null) {
            return multiTouchListener?.onTouch(video_layout, event) ?: false
        }
        if (pointerUptime != -1L && System.currentTimeMillis() - pointerUptime > 300) {
            multiTouchListener?.onTouch(video_layout, event)
            return detector.onTouchEvent(event)
        } else if (pointerUptime < 0L) {
            multiTouchListener?.onTouch(video_layout, event)
            return detector.onTouchEvent(event)
        }
        return false
    }

    /**
     * Doubling the fraction makes a swipe over half the screen height cover the full range. For
     * example, 0.5 becomes 1.0.
     */
    private fun onVerticalScroll(percent: Float, Orient: Int) {
        tv_seeking.visibility = View.GONE
        handler?.removeCallbacksAndMessages(null)
        if (Orient == SCROLL_LEFT) {
            changeBrightness(percent * 2)
        } else {
            changeVolume(percent * 2)
        }
    }

    /**
     * The base is read from the window once per gesture. A screenBrightness of -1, the
     * system-default override, falls under the 0.01 floor. For example, a base of 0.4 with percent
     * 0.3 gives 0.7 and a seekbar value of 70. The result is clamped to [0.01, 1] and saved on
     * every event so onCreate can restore it.
     */
    private fun changeBrightness(percent: Float) {
        seekbar_volume.visibility = View.GONE
        tv_volume.visibility = View.GONE
        seekbar_brightness.visibility = View.VISIBLE
        tv_brightness.visibility = View.VISIBLE
        seekbar_brightness.max = 100
        if (mCurBrightness == -1f) {
            mCurBrightness = window.attributes.screenBrightness
            if (mCurBrightness <= 0.01f)
                mCurBrightness = 0.01f
        }
        val lpa: WindowManager.LayoutParams = window.attributes
        lpa.apply {
            screenBrightness = mCurBrightness + percent
            if (screenBrightness >= 1)
                screenBrightness = 1F
            else if (screenBrightness <= 0.01f)
                screenBrightness = 0.01f
        }
        window.attributes = lpa
        VionUtils.getPrefs(this)?.edit()?.putFloat(
            CONTRACT.BRIGHTNESS_KEY,
            lpa.screenBrightness
        )?.apply()
        val info = (lpa.screenBrightness * 100).toInt().toString()
        seekbar_brightness.progress = (lpa.screenBrightness * 100).toInt()
        tv_brightness.text = "Brightness : $info"
    }

    /**
     * The max volume is re-read on each call. With a max of 15, a base of 5 and percent 0.4, the
     * result is 5 + 6 = 11, clamped to [0, max]. Raising the volume above zero while muted clears
     * the mute state and buttons, but leaves cachedVolume as it is.
     */
    private fun changeVolume(percent: Float) {
        val audioManager: AudioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        tv_brightness.visibility = View.GONE
        seekbar_brightness.visibility = View.GONE
        seekbar_volume.visibility = View.VISIBLE
        tv_volume.visibility = View.VISIBLE

        seekbar_volume.max = mMaxVolume
        if (mCurVolume == -1) {
            mCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (mCurVolume < 0.01f)
                mCurVolume = 0
        }
        var result = mCurVolume + (percent * mMaxVolume).toInt()
        if (result > mMaxVolume)
            result = mMaxVolume
        if (result < 0.01f)
            result = 0
        if (result > 0 && volumeMode == VolumeMode.muted) {
            volumeMode = VolumeMode.unmuted
            btn_mute_1.isActivated = false
            btn_mute.isActivated = false
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, result, 0)
        val info = result.toString()
        seekbar_volume.progress = result
        tv_volume.text = "Volume : $info"
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)
        // Entering PiP reuses the lock branch to hide the controller and block touches, then hides
        // the btn_unlock that the lock branch showed.
        if (isInPictureInPictureMode) {
            onClick(findViewById(R.id.btn_lock))
            btn_unlock.visibility = View.GONE
        } else {
            // A PiP exit that follows onStop finishes the activity instead of restoring the
            // controls. Otherwise the unlock branch brings the controller back.
            if (stopCalled) {
                finish()
                return
            }
            onClick(btn_unlock)
        }
    }

    override fun onCustomViewSingleClick(event: MotionEvent?, view: View?) {
        // A single tap reported by MultiTouchListener toggles the controller.
        if (video_layout?.let { isControllerVisible(it) } == true)
            video_layout?.let { hideController(it) }
        else
            video_layout?.let { showController(it) }
    }

    override fun onCustomViewDoubleTap(event: MotionEvent?, view: View?) {
        // Get screen width & height
        resources.displayMetrics.apply {
            // Overwrites the display size and centre fields that onScroll also shares, using the
            // current metrics.
            displayHeight = heightPixels
            displayWidth = widthPixels
        }

        // Find out halfway along X-axis
        centreHorizontal = displayWidth / 2
        if (event == null) return
        // This just tells us which side of the screen (left or right) the finger is on
        if (event.x < centreHorizontal) {
        } else {
        }
    }

    /**
     * Answers from the controller view's visibility. pLayout is not read.
     */
    fun isControllerVisible(pLayout: VLCVideoLayout): Boolean {
        return findViewById<View>(R.id.controller).visibility == View.VISIBLE
    }

    override fun onCustomViewLongClick(event: MotionEvent?, view: View?) {
    }


    fun hideController(pLayout: VLCVideoLayout) {
        // Hiding the controller also re-enters immersive mode.
        findViewById<View>(R.id.controller).visibility = View.GONE
        hideSystemUi()
    }

    fun showController(pLayout: VLCVideoLayout) {
        findViewById<View>(R.id.controller).visibility = View.VISIBLE
        // SYSTEM_UI_FLAG_VISIBLE clears the immersive flags, so the system bars return together
        // with the controller.
        video_layout?.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
    }


}
