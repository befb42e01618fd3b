/*
 * Runs a full-screen video screen on top of VlcService. It starts and binds the service in
 * onResume, and once connected, onConnected attaches the service's media player to the
 * VLCVideoLayout and copies its LiveData into the controller views: position, duration, play
 * state, current video, ratio mode and A-B repeat. Most playback commands leave as broadcasts with
 * CONTRACT actions, while seek-bar drags and speed changes go straight to the media player.
 * Touches on the video pass through onTouch, which feeds MultiTouchListener and, for single-finger
 * events, the GestureDetector whose onScroll drives seeking, brightness and volume. A lock mode,
 * also used for picture-in-picture, hides the controller and stops touch and back handling.
 */
package com.brideto.app.tabVideo

import android.annotation.SuppressLint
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
import android.media.AudioManager.STREAM_MUSIC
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
import android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
import android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_IMMERSIVE
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
import android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
import android.view.View.SYSTEM_UI_FLAG_VISIBLE
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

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
import com.brideto.app.core.VionUtils.Companion.formatMillis
import com.brideto.app.core.VionUtils.Companion.getBackgroundPlay
import com.brideto.app.core.VionUtils.Companion.getRepeat
import com.brideto.app.core.VionUtils.Companion.immutable
import com.brideto.app.core.VionUtils.Companion.log
import com.brideto.app.core.VionUtils.Companion.setBackgroundPlay
import com.brideto.app.core.VionUtils.Companion.showToast
import com.brideto.app.core.VionUtils.Companion.storeRepeat
import com.brideto.app.core.VolumeDialog
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.dialogFilePicker.model.DialogConfig
import com.brideto.app.dialogFilePicker.model.SupportFile
import com.brideto.app.dialogFilePicker.view.FilePickerDialogFragment
import com.brideto.app.services.VlcService
import com.brideto.app.services.VlcSpeedDialog
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import com.brideto.app.tabVideo.zoom.MultiTouchListener
import com.brideto.app.tabVideo.zoom.MyPercentListener

import java.util.ArrayList

import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.videolan.libvlc.util.VLCVideoLayout

/**
 * Acts as the click listener, gesture listener, raw touch listener and MultiTouchListener gesture
 * target, so all of these callbacks meet in this one class and share its fields.
 */
class VlcPlayerActivity : AppCompatActivity(), View.OnClickListener, GestureDetector.OnGestureListener,
    View.OnTouchListener, MultiTouchListener.OnGestureControl {

    /**
     * modeLocked is set by btn_lock and on entering PiP, and cleared by btn_unlock. While it is
     * set, onTouch returns false at once and back presses only show a toast.
     */
    enum class ControlMode {
        modeLocked,
        modeUnlocked
    }

    /**
     * Recomputed from pointerCount on every touch event. While multiFinger, events go only to
     * MultiTouchListener and never to the GestureDetector.
     */
    enum class GestureMode {
        singleFinger,
        multiFinger
    }

    /**
     * Tracks whether mute() has set the stream to zero. A volume swipe above zero switches it back
     * to unmuted without restoring cachedVolume.
     */
    enum class VolumeMode {
        muted,
        unmuted;
    }

    /**
     * Starts unlocked, so touches and the back button work until btn_lock is pressed or PiP
     * begins.
     */
    private var controlMode = ControlMode.modeUnlocked
    private var gestureMode = GestureMode.singleFinger
    /**
     * Display size and its horizontal centre are re-read from displayMetrics on each scroll and
     * double tap, so rotation never leaves stale values here.
     */
    private var displayWidth = 0
    private var displayHeight = 0
    private var detector: GestureDetector? = null
    private var centreHorizontal = 0
    /**
     * Brightness at the start of the current swipe, or -1 between swipes. onScroll passes the
     * total distance since the finger went down, so each step adds to this fixed base rather than
     * to the last result. ACTION_UP resets it so the next swipe re-reads the window.
     */
    private var mCurBrightness = -1f
    /**
     * Stream volume at the start of the current swipe, or -1 between swipes. It works the same way
     * as mCurBrightness and is reset on ACTION_UP.
     */
    private var mCurVolume = -1
    private var mMaxVolume = 0
    /**
     * Time of the latest event with more than one pointer, or -1 before any. For 300 ms after it,
     * onTouch drops single-finger events, so lifting the fingers after a pinch does not turn into
     * a seek or a swipe.
     */
    private var pointerUptime = -1L
    /**
     * Set in onStop and cleared in onResume. If PiP ends while it is set,
     * onPictureInPictureModeChanged finishes the activity instead of unlocking it.
     */
    private var stopCalled = false
    /**
     * Stream volume saved by mute() and put back by unMute(). The starting 3 is overwritten by the
     * first mute().
     */
    private var cachedVolume: Int = 3
    private var volumeMode: VolumeMode = VolumeMode.unmuted
    /**
     * Kept current by the currentVideo observer in onConnected. The favourite button and the
     * online subtitles dialog read it.
     */
    private var currentVideo: ModelGenericFile? = null
    private var point: Point = Point(0,0)
    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Calls made through ?.
     * while it is null are skipped without error.
     */
    private var videoService: VlcService? = null
    /**
     * Built in onCreate. It stays null if the video layout is missing or construction throws, and
     * then onTouch's multi-finger branch returns false.
     */
    private var multiTouchListener: MultiTouchListener? = null

    /**
     * Bound in onResume and unbound in onDestroy. Connection is the only way videoService gets
     * set.
     */
    private val connection:ServiceConnection = object:ServiceConnection{
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            log("onServiceConnected")
            // The cast ties this activity to VlcService's own binder type, so any other binder
            // would throw ClassCastException here.
            val binder = service as VlcService.VideoBinder
            this@VlcPlayerActivity.videoService = binder.getService()
            onConnected()
        }

        // Only the reference is dropped. Observers registered in onConnected stay on the service's
        // LiveData until this activity's lifecycle ends.
        override fun onServiceDisconnected(name: ComponentName?) {
            this@VlcPlayerActivity.videoService = null
            log("onServiceDisconnected")
        }

    }

    /**
     * btn_back also routes here through onClick, so the lock blocks the on-screen back button as
     * well as the system one.
     */
    override fun onBackPressed() {
        if(controlMode == ControlMode.modeLocked){
            showToast(this, "locked")
            return
        }
        super.onBackPressed()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus comes back, for example, when a dialog window closes. The controller is then shown
        // again, unless the screen is locked (PiP locks it too), and the sleep-timer icon
        // refreshed, since the timer dialog may have changed it. Losing focus hides the controller.
        if (hasFocus) {
            val videoLayout = findViewById<VLCVideoLayout>(R.id.video_layout)
            if(videoLayout != null && controlMode != ControlMode.modeLocked){
                showController(videoLayout)
            }
            setupTimer()
        }
        else{
            val videoLayout = findViewById<VLCVideoLayout>(R.id.video_layout)
            if(videoLayout != null) {
                hideController(videoLayout)
            }
        }
    }

    /**
     * Wires every control to onClick, builds the GestureDetector and the zoom listener, then
     * applies the saved orientation and brightness and syncs the repeat and background-play icons.
     * Binding to the service waits until onResume.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context: Context = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        setContentView(R.layout.activity_vlc_player)
        // Must follow setContentView, because adjustConfiguration looks up btn_rw and btn_ff.
        adjustConfiguration(resources.configuration)

        title = ""

        setSupportActionBar(findViewById(R.id.toolbar))

        // PictureInPictureParams and RemoteAction need API 26, so the PiP button is removed below
        // it.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
            findViewById<ImageView>(R.id.btn_pip).visibility = View.GONE
        }

        findViewById<ImageView>(R.id.btn_back).setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_collapse).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_expand).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_rotate).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_rotate_1).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_pip).setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_background_play).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_background_play_1).setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_set_timer).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_speed).setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_shuffle).setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_volume1).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_mute).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_mute_1).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_screenshot).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_screenshot_1).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_brightness).setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_night).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_ab_repeat).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_favourite).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_name).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_lock).setOnClickListener(this)

        findViewById<ImageButton>(R.id.btn_rw).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_prev).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_toggle).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_next).setOnClickListener(this)
        findViewById<ImageButton>(R.id.btn_ff).setOnClickListener(this)

        findViewById<ImageView>(R.id.btn_crop).setOnClickListener(this)
        findViewById<ImageView>(R.id.btn_unlock).setOnClickListener(this)

        // Receives this activity's OnGestureListener callbacks. It is fed only from onTouch, so
        // locking or the 300 ms multi-finger guard also mutes it.
        detector = GestureDetector(context, this)
        findViewById<VLCVideoLayout>(R.id.video_layout).setOnTouchListener(this)

        // One handler drives every info-overlay timer. Each show clears all its pending callbacks
        // first, so only the latest hideInfo is left scheduled.
        handler = Handler(Looper.getMainLooper())

        // resizeHuds installs the insets listener once the controller is attached to a window, the
        // point from which it can receive insets.
        findViewById<View>(R.id.controller).addOnAttachStateChangeListener(object:View.OnAttachStateChangeListener{
            override fun onViewAttachedToWindow(v: View) {
                resizeHuds()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }

        })


        // Any exception here is swallowed and leaves multiTouchListener null, so touches then
        // reach only the GestureDetector.
        try {
            val layout = findViewById<VLCVideoLayout>(R.id.video_layout)
            if (layout != null) {
                // Zoom defaults to on and pan to off when the preferences have never been written.
                val zoomEnabled = prefs.getBoolean(getString(R.string.key_zoom), true)
                val panEnabled = prefs.getBoolean(getString(R.string.key_pan), false)

                if (zoomEnabled) {
                    // With zoom on, every scale change shows a percentage in tv_seeking and hides
                    // the brightness and volume overlays.
                    multiTouchListener = MultiTouchListener(layout, panEnabled, zoomEnabled).apply {
                        setMyPercentListener(object: MyPercentListener {
                            @SuppressLint("SetTextI18n")
                            override fun onScale(scale: Float) {
                                // Clears earlier hides so that the 300 ms one posted below is the
                                // only one left. The percentage stays up until scaling pauses.
                                handler?.removeCallbacksAndMessages(null)
                                // The scale is truncated, not rounded. For example, 1.5 shows
                                // "150%" and 1.257 shows "125%".
                                val percent = "${(scale * 100).toInt()}%"
                                findViewById<ProgressBar>(R.id.seekbar_brightness).visibility = View.GONE
                                findViewById<ProgressBar>(R.id.seekbar_volume).visibility = View.GONE
                                findViewById<TextView>(R.id.tv_volume).visibility = View.GONE
                                findViewById<TextView>(R.id.tv_brightness).visibility = View.GONE
                                findViewById<TextView>(R.id.tv_seeking).text = percent
                                findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
                                handler?.postDelayed(hideInfo, 300)
                            }
                        })
                    }
                } else {
                    // With zoom off, the listener is still built, with pan and zoom both false, so
                    // onTouch has a target and setOnGestureControl below still registers this
                    // activity.
                    multiTouchListener = MultiTouchListener(layout, false, false)
                }

                multiTouchListener?.setOnGestureControl(this)
            }
        } catch (e: Exception) {
        }

        // Shows the repeat mode already stored, before any click cycles it.
        setProperIcon(VionUtils.getRepeat(context))
        // Finishes the screen on either kill action. It is registered in onStart and unregistered
        // in onDestroy, which is why it must exist before onStart.
        killReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                try {
                    finish()
                } catch (ignore: Throwable) {
                }
            }
        }

        // Long-press opens the A-B repeat panel. Returning true consumes the press, so the click
        // handler's toggle does not also run.
        findViewById<ImageView>(R.id.btn_ab_repeat).setOnLongClickListener {
            findViewById<View>(R.id.layout_ab_repeat).visibility = View.VISIBLE
            true
        }


        // The A-B panel gets its own MultiTouchListener with pan and zoom on, separate from the
        // video's.
        findViewById<View>(R.id.layout_ab_repeat).setOnTouchListener(MultiTouchListener(findViewById(R.id.layout_ab_repeat),true, true))
        // "system" and any unknown value leave requestedOrientation as declared for the activity.
        when (prefs.getString(getString(R.string.key_orientation), "sensor")) {
            "sensor" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            "system" -> {}
        }

        // Restores the last swipe brightness only if the key_brightness preference (default on) is
        // set. -1 means no value was ever saved.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(getString(R.string.key_brightness), true)) {
            val bright = VionUtils.getPrefs(context)?.getFloat(CONTRACT.BRIGHTNESS_KEY, -1f)
            if (bright != null && bright != -1f) {
                val lp: WindowManager.LayoutParams = window.attributes
                lp.screenBrightness = bright
                // Clamped to the range 0.01 to 1: a stored 1.3 becomes 1 and 0 becomes 0.01. The
                // positive floor matters because a negative screenBrightness means the system
                // default.
                if (lp.screenBrightness >= 1) {
                    lp.screenBrightness = 1f
                } else if (lp.screenBrightness <= 0.01f) {
                    lp.screenBrightness = 0.01f
                }
                window.attributes = lp
            }
        }

        // Called without click, so it only mirrors the stored background-play flag onto both
        // buttons.
        setupBackgroundPlay()

    }

    /**
     * Null, meaning no video or an unknown state, is shown as not favourite.
     */
    private fun setFavouriteBtnRes(isFavourite: Boolean?) {
        if(isFavourite == true){
            findViewById<ImageView>(R.id.btn_favourite).isActivated = true
            findViewById<ImageView>(R.id.btn_favourite).setImageResource(R.drawable.ic_favorite)
        }else{
            findViewById<ImageView>(R.id.btn_favourite).isActivated = false
            findViewById<ImageView>(R.id.btn_favourite).setImageResource(R.drawable.ic_not_favourite)
        }
    }

    /**
     * Hides the status and navigation bars on the video layout. The LAYOUT flags keep the content
     * size stable, so the video does not jump when the bars come back after an edge swipe.
     */
    private fun hideSystemUi() {
        try {
            val layout = findViewById<VLCVideoLayout>(R.id.video_layout)
            if (layout != null) {
                layout.systemUiVisibility = (SYSTEM_UI_FLAG_FULLSCREEN
                        or SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or SYSTEM_UI_FLAG_IMMERSIVE
                        or SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or SYSTEM_UI_FLAG_HIDE_NAVIGATION)
            }
        } catch (e: java.lang.Exception) {
        }
    }

    /**
     * Runs on each service connection. Every LiveData is observed with this activity as lifecycle
     * owner, so observers stop when it is destroyed. Most blocks have their own try, so one
     * failure does not skip the rest, and the play broadcast goes out only after all wiring.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun onConnected(){

        // The connector's reference is not kept. It is handed the service, possibly null, and the
        // A-B panel view.
        ABRepeatConnector(this,videoService, findViewById(R.id.layout_ab_repeat))

        try {
            // A non-seekable stream disables the seek bar. The duration goes INVISIBLE rather than
            // GONE, so the layout keeps its space.
            videoService?.isSeekable?.let { it ->
                    it.observe(this) {
                        findViewById<SeekBar>(R.id.exo_progress_placeholder)?.isEnabled = it
                        if (it)
                            findViewById<TextView>(R.id.exo_duration).visibility = View.VISIBLE
                        else
                            findViewById<TextView>(R.id.exo_duration).visibility = View.INVISIBLE
                    }
            }
        }catch (ignore: Throwable){}

        try {
            videoService?.abRepeat?.let { it ->
                it.observe(this) {
                    findViewById<ImageView>(R.id.btn_ab_repeat).isActivated = it
                    if(it){
                        collapse()
                    }
                }
            }
        }catch (ignore:Throwable){}

        try {
            videoService?.mediaPlayer?.let{
                // Under libVLC's attachViews, the arguments mean no display manager, subtitles
                // enabled and no TextureView. onResume repeats this for returns to an already
                // bound screen.
                it.attachViews(findViewById(R.id.video_layout), null, true, false)
            }
        }catch (ignore:Throwable){}

        try {
            videoService?.currentVideo?.let{
                it.observe(this) {
                    // A null video clears the title text and the favourite state together.
                    findViewById<TextView>(R.id.tv_name).text = it?.name
                    currentVideo = it
                    setFavouriteBtnRes(it?.isFavourite)
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }


        try {
            videoService?.isPlaying?.let {
                // Each play-state change rebuilds the PiP actions so the toggle icon matches.
                // setPipParams returns without effect outside PiP.
                it.observe(this){
                    setPipParams()
                    val button = findViewById<ImageButton>(R.id.btn_toggle)
                    button.setImageResource(if (it) {
                        R.drawable.ic_pause
                    } else {
                        R.drawable.ic_play
                    })
                }
            }
        }catch (ignore:Throwable){}

        try {
            videoService?.vidWidth?.let { it ->
                it.observe(this){
                    // A new video size matters only while in PiP, where it changes the window's
                    // aspect ratio.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode){
                        setPipParams()
                    }
                }
            }
        }catch (e:Exception){}

        try {
            videoService?.timeSeeked?.let { it ->
                it.observe(this) {
                    // tv_seeking shows the seek target over the length, both through formatMillis.
                    // The length falls back to 0 when there is no player.
                    val time = formatMillis(it)
                    val duration = formatMillis(videoService?.mediaPlayer?.length?:0L)
                    findViewById<TextView>(R.id.tv_seeking).text = "$time / $duration"
                }
            }
        }catch (ignore:Throwable){}

        try {
            videoService?.position?.let {
                it.observe(this){
                    // Progress and max are in milliseconds. toInt caps the usable range at
                    // Int.MAX_VALUE ms, about 24.8 days.
                    findViewById<TextView>(R.id.exo_position).text = formatMillis(it)
                    findViewById<SeekBar>(R.id.exo_progress_placeholder).progress = it.toInt()
                }
            }

            videoService?.duration?.let { it ->
                it.observe(this){
                    findViewById<SeekBar>(R.id.exo_progress_placeholder).max = it.toInt()
                    findViewById<TextView>(R.id.exo_duration).text = formatMillis(it)
                }
            }
        }catch (ignore:Throwable){}

        // This block has no try, unlike the ones above.
        videoService?.let{
            it.ratioMode?.let { it ->
                it.observe(this) {
                    handler?.removeCallbacksAndMessages(null)
                    findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
                    // Modes 1 to 4 set both the overlay label and the crop icon. Any other value
                    // shows tv_seeking with whatever text it already had.
                    when(it){
                        1 -> {
                            findViewById<TextView>(R.id.tv_seeking).text = "  Fit  "
                            findViewById<ImageView>(R.id.btn_crop).setImageResource(R.drawable.ic_fit)
                        }
                        2 -> {
                            findViewById<TextView>(R.id.tv_seeking).text = "  Fill  "
                            findViewById<ImageView>(R.id.btn_crop).setImageResource(R.drawable.ic_fill)
                        }
                        3 -> {
                            findViewById<TextView>(R.id.tv_seeking).text = "  Stretched  "
                            findViewById<ImageView>(R.id.btn_crop).setImageResource(R.drawable.ic_stretch)
                        }
                        4 -> {
                            findViewById<TextView>(R.id.tv_seeking).text = "  VideoSize  "
                            findViewById<ImageView>(R.id.btn_crop).setImageResource(R.drawable.ic_video_size)
                        }
                    }

                    // The handler is set in onCreate, which runs before onResume binds the
                    // service, so the non-null assertion holds here.
                    handler!!.postDelayed(hideInfo, 600)
                }
            }

            // A reset signal puts the video layout's scale back to 1, whatever zoom
            // MultiTouchListener had applied.
            it.resetScale?.let{ it ->
                it.observe(this){
                    findViewById<VLCVideoLayout>(R.id.video_layout).scaleX = 1f
                    findViewById<VLCVideoLayout>(R.id.video_layout).scaleY = 1f
                }
            }
        }

        // Only user drags seek the player. Updates from the position observer come with fromUser
        // false, so they do not feed back into a seek.
        findViewById<SeekBar>(R.id.exo_progress_placeholder).setOnSeekBarChangeListener(object:SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if(fromUser){
                    videoService?.mediaPlayer?.time = progress.toLong()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })


        // Sent last, so playback starts only once every observer is attached.
        sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
    }

    /**
     * Assigned in onCreate, which must run before onStart registers it.
     */
    private lateinit var killReceiver: BroadcastReceiver
    private var handler: Handler? = null
    /**
     * Registered on every start and unregistered only in onDestroy.
     */
    override fun onStart() {
        super.onStart()
        val filter = IntentFilter().apply {
            addAction(CONTRACT.ACTION_KILL_APPLICATION)
            addAction(CONTRACT.ACTION_KILL_VIDEO_SERVICE)
        }
        // Not exported: only this app's own broadcasts reach it.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(killReceiver, filter, RECEIVER_NOT_EXPORTED)
        else registerReceiver(killReceiver, filter)
    }

    /**
     * The service is started as well as bound, so under Android's rules it keeps running after
     * unbindService in onDestroy. That is what lets background play continue.
     */
    override fun onResume() {
        super.onResume()
        stopCalled = false
        if(videoService == null){
            startService(Intent(this, VlcService::class.java))
            bindService(Intent(this, VlcService::class.java), connection, BIND_AUTO_CREATE)
        }
        try{
            // Re-attaches the player's output on every resume once bound. On the first resume this
            // is skipped and onConnected attaches instead.
            videoService?.mediaPlayer?.let { it.attachViews(findViewById(R.id.video_layout), null, true, false) }
        }catch (ignore:Throwable){}
    }


    override fun onPause() {
        super.onPause()
        // Before API 24 there is no multi-window or PiP, so a paused activity is hidden and
        // pausing playback here is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (!getBackgroundPlay(this)) {
                sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
            }
        }
    }

    override fun onStop() {
        super.onStop()
        stopCalled = true
        // From API 24 a paused activity can still be visible in multi-window or PiP, so playback
        // pauses only on stop, unless background play is on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!getBackgroundPlay(this)) {
                sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
            }
        }
    }

    override fun onWindowAttributesChanged(params: WindowManager.LayoutParams?) {
        super.onWindowAttributesChanged(params)
    }


    /**
     * Leaving multi-window re-applies the inset listener, because system bar sizes may have
     * changed.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)
        if (!isInMultiWindowMode) {

            resizeHuds()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        adjustConfiguration(newConfig)
    }

    /**
     * Portrait hides the rewind and fast-forward buttons, and every other orientation shows them.
     */
    fun adjustConfiguration(newConfig: Configuration) {

            if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT || newConfig.orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT){
                findViewById<ImageButton>(R.id.btn_rw).visibility = View.GONE
                findViewById<ImageButton>(R.id.btn_ff).visibility = View.GONE
            }else{
                findViewById<ImageButton>(R.id.btn_rw).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.btn_ff).visibility = View.VISIBLE
            }

    }

    /**
     * Skipped in PiP. Otherwise it pads the controller by the system window insets and gives the
     * unlock button, both slider overlays and the A-B panel margins of inset plus 25 px on each
     * side.
     */
    fun resizeHuds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode) {
            return
        }
        try {
            findViewById<View>(R.id.controller)?.setOnApplyWindowInsetsListener { _: View?, insets: WindowInsets? ->
                findViewById<View>(R.id.controller)?.setPadding(
                    insets?.systemWindowInsetLeft ?: 0, insets?.systemWindowInsetTop ?: 0,
                    insets?.systemWindowInsetRight ?: 0, insets?.systemWindowInsetBottom ?: 0)
                val unlockParams = findViewById<ImageView>(R.id.btn_unlock).layoutParams as ConstraintLayout.LayoutParams
                val volumeParams = findViewById<ProgressBar>(R.id.seekbar_volume).layoutParams as ConstraintLayout.LayoutParams
                val brightnessParams = findViewById<ProgressBar>(R.id.seekbar_brightness).layoutParams as ConstraintLayout.LayoutParams
                val abRepeatParams = findViewById<LinearLayout>(R.id.layout_ab_repeat).layoutParams as ConstraintLayout.LayoutParams
                // For example, a top inset of 63 px gives a top margin of 88 px. With null insets
                // each margin is just 25 px.
                val left = (if (insets == null) 0 else insets.systemWindowInsetLeft) + 25
                val top = (if (insets == null) 0 else insets.systemWindowInsetTop)+25
                val right = (if (insets == null) 0 else insets.systemWindowInsetRight)+25
                val bottom = (if (insets == null) 0 else insets.systemWindowInsetBottom)+25
                unlockParams.setMargins(left, top, right, bottom)
                volumeParams.setMargins(left, top, right, bottom)
                brightnessParams.setMargins(left, top, right, bottom)
                abRepeatParams.setMargins(left, top, right, bottom)
                findViewById<ImageView>(R.id.btn_unlock).layoutParams = unlockParams
                findViewById<ProgressBar>(R.id.seekbar_volume).layoutParams = volumeParams
                findViewById<ProgressBar>(R.id.seekbar_brightness).layoutParams = brightnessParams
                findViewById<LinearLayout>(R.id.layout_ab_repeat).layoutParams = abRepeatParams

                // Returns the insets with the system window part consumed, so this listener
                // handles them in place of the default padding logic.
                insets?.consumeSystemWindowInsets()!!
            }
        } catch (ignore: java.lang.Exception) {
        }
    }

    /**
     * Tears down in a fixed order: receiver, player views, binding, then a stop broadcast only
     * when background play is off, so enabled background play survives the screen closing.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(killReceiver)
        // The player outlives this screen with background play, so it lets go of its views here.
        videoService?.mediaPlayer?.detachViews()
        unbindService(connection)
        if (!getBackgroundPlay(this)) {
            sendBroadcast(Intent(CONTRACT.ACTION_STOP_BACKGROUND_PLAYING))
        }
    }

    /**
     * Saves the current level before zeroing it, so unMute can restore it. Flag 0 means no system
     * volume UI is shown.
     */
    private fun mute() {
        volumeMode = VolumeMode.muted
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        cachedVolume = audioManager.getStreamVolume(STREAM_MUSIC)
        audioManager.setStreamVolume(STREAM_MUSIC, 0, 0)
        findViewById<ImageView>(R.id.btn_mute).isActivated = true
        findViewById<ImageView>(R.id.btn_mute_1).isActivated = true
    }

    /**
     * Restores cachedVolume even if a swipe changed the volume while muted.
     */
    fun unMute() {
        volumeMode = VolumeMode.unmuted
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        audioManager.setStreamVolume(STREAM_MUSIC, cachedVolume, 0)
        findViewById<ImageView>(R.id.btn_mute).isActivated = false
        findViewById<ImageView>(R.id.btn_mute_1).isActivated = false
    }


    /**
     * Central dispatch by view id. onPictureInPictureModeChanged also calls it directly with
     * btn_lock and btn_unlock to reuse their logic.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.btn_back -> onBackPressed()
            R.id.btn_collapse -> collapse()
            R.id.btn_expand -> expand()
            R.id.btn_rw -> sendBroadcast(Intent(CONTRACT.ACTION_DOUBLE_TAP_SEEK_BACKWARD))
            R.id.btn_ff -> sendBroadcast(Intent(CONTRACT.ACTION_DOUBLE_TAP_SEEK_FORWARD))
            R.id.btn_toggle -> sendBroadcast(Intent(CONTRACT.ACTION_TOGGLE_VIDEO))

            // Only the database is written. The button image changes only through
            // setFavouriteBtnRes, which the currentVideo observer calls.
            R.id.btn_favourite ->{
                val video = currentVideo
                if(video != null && video.isFavourite){
                    CoroutineScope(Dispatchers.IO).launch {
                        VionDatabase.getInstance(this@VlcPlayerActivity).DAO.setNotFavouriteVideo(video.id)
                    }
                }else{
                    // If no video is known yet, this branch launches the coroutine and does
                    // nothing.
                    CoroutineScope(Dispatchers.IO).launch {
                        video?.let {
                            VionDatabase.getInstance(this@VlcPlayerActivity).DAO.setFavouriteVideo(it.id)
                        }
                    }
                }
            }

            R.id.btn_screenshot -> {}
            R.id.btn_screenshot_1 -> {}
            R.id.btn_volume1 -> {
                VolumeDialog(this).show()
            }
            // Both mute buttons share one toggle, and mute and unMute keep both activated states
            // in step.
            R.id.btn_mute -> if (volumeMode == VolumeMode.unmuted) {
                mute()
            } else {
                unMute()
            }
            R.id.btn_mute_1 -> if (volumeMode == VolumeMode.unmuted) {
                mute()
            } else {
                unMute()
            }
            // The cover's own visibility is the state. GONE means night mode is off, and any other
            // value turns it off.
            R.id.btn_night -> {
                if (findViewById<View>(R.id.player_night_cover).visibility == View.GONE) {
                    findViewById<View>(R.id.player_night_cover).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.btn_night).isActivated = true
                } else {
                    findViewById<View>(R.id.player_night_cover).visibility = View.GONE
                    findViewById<ImageView>(R.id.btn_night).isActivated = false
                }
            }
            R.id.btn_brightness -> {
                BrightnessDialog(this).show()
            }
            R.id.btn_ab_repeat -> {
                // A null value counts as off, so the first press turns A-B repeat on. postValue is
                // asynchronous, so the observer in onConnected updates the button afterwards.
                if (videoService?.abRepeat?.value != null && videoService?.abRepeat?.value == true) {
                    videoService?.abRepeat?.let { it.postValue(false) }
                } else {
                    videoService?.abRepeat?.let { it.postValue(true) }
                }
            }

            R.id.btn_shuffle -> {
                val newMode: Int
                try {
                    // Cycles NONE to SHUFFLE to ONE to ALL and back to NONE. An unknown stored
                    // value restarts at NONE. A failure skips both the store and the icon.
                    when (getRepeat(this)) {
                        CONTRACT.REPEAT_MODE_ALL -> newMode = CONTRACT.REPEAT_MODE_NONE
                        CONTRACT.REPEAT_MODE_ONE -> newMode = CONTRACT.REPEAT_MODE_ALL
                        CONTRACT.REPEAT_MODE_SHUFFLE -> newMode = CONTRACT.REPEAT_MODE_ONE
                        CONTRACT.REPEAT_MODE_NONE -> newMode = CONTRACT.REPEAT_MODE_SHUFFLE
                        else -> newMode = CONTRACT.REPEAT_MODE_NONE
                    }
                    storeRepeat(this, newMode)
                    setProperIcon(newMode)
                } catch (ignore: Exception) {
                }
            }

            // Requests the opposite sensor orientation. Any state that is not landscape, including
            // square or undefined, goes to landscape.
            R.id.btn_rotate -> {
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            R.id.btn_rotate_1 -> {
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) requestedOrientation =
                    ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT else requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            R.id.btn_pip -> {
                enterPip()
            }
            // Both background-play buttons flip the same stored flag.
            R.id.btn_background_play -> {
                setupBackgroundPlay(true)
            }
            R.id.btn_background_play_1 -> {
                setupBackgroundPlay(true)
            }
            R.id.btn_set_timer -> {
                openSleepTimer()
            }
            R.id.btn_speed -> {
                // The dialog is handed the player even when the service is not yet bound, in which
                // case it gets null.
                VlcSpeedDialog(this, videoService?.mediaPlayer).show()
            }
            R.id.btn_prev -> {
                sendBroadcast(Intent(CONTRACT.ACTION_PREVIOUS_VIDEO))
            }
            R.id.btn_next -> {
                sendBroadcast(Intent(CONTRACT.ACTION_NEXT_VIDEO))
            }
            R.id.btn_crop -> {
                videoService?.changeRatio()
            }
            // Locking hides the controller and system bars and shows an activated unlock button as
            // the only way back.
            R.id.btn_lock -> {
                val videoLayout = findViewById<VLCVideoLayout>(R.id.video_layout)
                hideController(videoLayout)
                controlMode = ControlMode.modeLocked
                findViewById<ImageView>(R.id.btn_unlock).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.btn_unlock).isActivated = true
            }
            // The unlock button goes GONE again, and the controller and system bars return.
            R.id.btn_unlock -> {
                controlMode = ControlMode.modeUnlocked
                findViewById<ImageView>(R.id.btn_unlock).visibility = View.GONE
                val videoLayout = findViewById<VLCVideoLayout>(R.id.video_layout)
                showController(videoLayout)
            }
        }
    }

    /**
     * Exactly one of the two containers is visible after expand or collapse.
     */
    fun expand() {
        findViewById<View>(R.id.collapsed_container).visibility = View.GONE
        findViewById<View>(R.id.expanded_container).visibility = View.VISIBLE
    }

    fun collapse(){
        findViewById<View>(R.id.expanded_container).visibility = View.GONE
        findViewById<View>(R.id.collapsed_container).visibility = View.VISIBLE
    }


    /**
     * Does nothing outside API 26 to 29 or outside PiP. It rebuilds the three PiP actions with a
     * toggle icon that matches the play state, and sets the video's aspect ratio when one is
     * known.
     */
    fun setPipParams(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q && isInPictureInPictureMode) {
                try {
                    // PIP actions for Android 10 and lower.
                    val previous = Intent(CONTRACT.ACTION_PREVIOUS_VIDEO)
                    // Request codes 1 to 3 match enterPip's, so both build the same
                    // PendingIntents.
                    val previousIntent = PendingIntent.getBroadcast(this,1, previous, immutable)
                    val toggle = Intent(CONTRACT.ACTION_TOGGLE_VIDEO)
                    val toggleIntent = PendingIntent.getBroadcast(this,2, toggle, immutable)
                    val next = Intent(CONTRACT.ACTION_NEXT_VIDEO)
                    val nextIntent = PendingIntent.getBroadcast(this,3, next, immutable)

                    val previousIcon = Icon.createWithResource(this,R.drawable.ic_previous)
                    // A null play state shows the play icon.
                    val toggleIcon = if(videoService?.isPlaying?.value == true){
                        Icon.createWithResource(this,R.drawable.exo_icon_pause)
                    }else{
                        Icon.createWithResource(this,R.drawable.exo_icon_play)
                    }
                    val nextIcon = Icon.createWithResource(this, R.drawable.ic_next)

                    val actions = ArrayList<RemoteAction>().apply {
                        add(RemoteAction(previousIcon, "Previous", "Previous video in the queue", previousIntent))
                        add(RemoteAction(toggleIcon, "Toggle", "Toggle playback", toggleIntent))
                        add(RemoteAction(nextIcon, "Next", "Next video in the queue", nextIntent))
                    }

                    // With no video track both sides are 0, and Rational(0, 0) is not a valid
                    // aspect ratio, so no ratio is set then and the actions still are. The
                    // platform also rejects ratios outside its allowed range. Then the call
                    // throws, the catch absorbs it, and the params already set stay in place.
                    val h = videoService?.mediaPlayer?.currentVideoTrack?.height ?: 0
                    val w = videoService?.mediaPlayer?.currentVideoTrack?.width ?: 0
                    val aspectRatio = Rational(w, h)
                    setPictureInPictureParams(PictureInPictureParams.Builder().setAspectRatio(if (w > 0 && h > 0) aspectRatio else null).setActions(actions).build())
                }catch (ignore:Throwable){}
            }
        }
    }

    /**
     * Unknown modes leave the current icon unchanged.
     */
    private fun setProperIcon(mode: Int) {
        when (mode) {
            CONTRACT.REPEAT_MODE_ALL ->         findViewById<ImageView>(R.id.btn_shuffle).setImageResource(R.drawable.exo_controls_repeat_all)
            CONTRACT.REPEAT_MODE_ONE ->         findViewById<ImageView>(R.id.btn_shuffle).setImageResource(R.drawable.exo_icon_repeat_one)
            CONTRACT.REPEAT_MODE_SHUFFLE ->         findViewById<ImageView>(R.id.btn_shuffle).setImageResource(R.drawable.exo_icon_shuffle_on)
            CONTRACT.REPEAT_MODE_NONE ->         findViewById<ImageView>(R.id.btn_shuffle).setImageResource(R.drawable.exo_icon_repeat_off)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.player_menu, menu)
        return true
    }

    /**
     * Returns true for every item, handled or not.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_open_subtitle -> {
                chooseSubtitles()
            }
            R.id.item_audio_tracks -> {
                PlayerUtils.showAudioTrackDialog(this, videoService?.mediaPlayer)
            }

            R.id.item_online_subtitle -> {
                // Passes the current video as is, which may be null before the first currentVideo
                // emission.
                OnlineSubtitlesDialog(currentVideo).show(supportFragmentManager, "")
            }

            R.id.item_subtitle_tracks -> {
                PlayerUtils.showSubtitlesTrackDialog(this, videoService?.mediaPlayer)
            }
        }
        return true
    }

    /**
     * Opens a file picker at the external storage root, filtered to eight subtitle extensions.
     * Only the first selected file is loaded.
     */
    private fun chooseSubtitles() {

        val builder = DialogConfig.Builder()
        // Environment.getExternalStorageDirectory is deprecated from API 29, and scoped storage
        // may hide files under it.
        val path = Environment.getExternalStorageDirectory().absolutePath
        val config = builder.initialDirectory(path).supportFiles(
            SupportFile(".srt", R.drawable.ic_caption),
            SupportFile(".ssa", R.drawable.ic_caption),
            SupportFile(".ass", R.drawable.ic_caption),
            SupportFile(".xml", R.drawable.ic_caption),
            SupportFile(".ttml", R.drawable.ic_caption),
            SupportFile(".dfxp", R.drawable.ic_caption),
            SupportFile(".sub", R.drawable.ic_caption),
            SupportFile(".vtt", R.drawable.ic_caption),
        ).build()

        FilePickerDialogFragment.Builder()
            .configs(config)
            .onFilesSelected {
                // A null or empty selection does nothing, with no error toast.
                if (it != null && it.isNotEmpty()) {
                    try {

                        videoService?.addSubtitles(Uri.fromFile(it[0]))

                    } catch (ignored: Exception) {
                        showToast(this, R.string.title_error)
                    }
                }
            }.build().show(supportFragmentManager, null)
    }

    /**
     * Without click, it only mirrors the stored flag. With click, it flips and stores the flag
     * first, so both buttons show the new value.
     */
    private fun setupBackgroundPlay(click: Boolean = false) {
        val context: Context = this
        var isEnabled = getBackgroundPlay(context)
        if (click) {
            setBackgroundPlay(context, !isEnabled)
            isEnabled = !isEnabled
        }
        findViewById<ImageView>(R.id.btn_background_play).isActivated = isEnabled
        findViewById<ImageView>(R.id.btn_background_play_1).isActivated = isEnabled
    }


    /**
     * The timer counts as set only when willRunOn is not -1 and still lies in the future, so a
     * timer that has already fired shows as off.
     */
    fun setupTimer() {
        val isSet = SleepTimer.willRunOn != -1L && SleepTimer.willRunOn > System.currentTimeMillis()
        findViewById<ImageView>(R.id.btn_set_timer).isActivated = isSet
    }

    fun openSleepTimer() {
        SleepTimerDialog().show(supportFragmentManager, "")
    }

    /**
     * Needs API 26 and the PiP system feature. Up to Q it enters without params and leaves the
     * actions to setPipParams, which acts only once isInPictureInPictureMode is true. Above Q the
     * actions go straight into the enter call.
     */
    fun enterPip(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if(packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)){

                val context = this
                val previous = Intent(CONTRACT.ACTION_PREVIOUS_VIDEO)
                val previousIntent = PendingIntent.getBroadcast(context,1, previous, immutable)

                val toggle = Intent(CONTRACT.ACTION_TOGGLE_VIDEO)
                val toggleIntent = PendingIntent.getBroadcast(context,2, toggle, immutable)

                val next = Intent(CONTRACT.ACTION_NEXT_VIDEO)
                val nextIntent = PendingIntent.getBroadcast(context,3, next, immutable)

                val previousIcon = Icon.createWithResource(context,R.drawable.ic_previous)
                // Always the pause icon here. The playing observer and setPipParams correct it
                // only on API 29 and below.
                val toggleIcon = Icon.createWithResource(context,R.drawable.ic_pause)
                val nextIcon = Icon.createWithResource(context, R.drawable.ic_next)

                val actions = ArrayList<RemoteAction>().apply {
                    add(RemoteAction(previousIcon, "Previous", "Previous video in the queue", previousIntent))
                    add(RemoteAction(toggleIcon, "Toggle", "Toggle playback", toggleIntent))
                    add(RemoteAction(nextIcon, "Next", "Next video in the queue", nextIntent))
                }

                // The params passed above Q include no aspect ratio, so the window uses the
                // platform's default ratio.
                if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q){
                    enterPictureInPictureMode()
                }else{
                    enterPictureInPictureMode(PictureInPictureParams.Builder().setActions(actions).build())
                }
                setPipParams()
            }else{
                showToast(this,"PIP is disabled by your phone.")
            }
        }
    }

    /**
     * Maps subtitle extensions to MIME types and returns null for anything else. The match is
     * case-sensitive, so "a.ass" gives text/x-ssa while "a.SRT" gives null.
     */
    private fun getMimeType(url: String): String? {
        var type: String? = null
        if (url.endsWith(".srt")) {
            type = "application/x-subrip"
        } else if (url.endsWith(".ssa") || url.endsWith(".ass")) {
            type = "text/x-ssa"
        } else if (url.endsWith(".vtt")) {
            type = "text/vtt"
        } else if (url.endsWith(".ttml") || url.endsWith(".dfxp") || url.endsWith(".xml")) {
            type = "application/ttml+xml"
        }
        return type
    }

    /**
     * For ACTION_DOWN, GestureDetector returns what onDown returns. Returning true makes onTouch
     * claim the gesture, so the later move events keep reaching the video layout.
     */
    override fun onDown(e: MotionEvent?): Boolean {
        return true
    }

    override fun onShowPress(e: MotionEvent?) {

    }

    override fun onSingleTapUp(e: MotionEvent?): Boolean {
        return true
    }

    /**
     * Horizontal drags send one seek broadcast per scroll event past the threshold, so a long drag
     * seeks many times. Vertical drags on the left half set brightness and on the right half set
     * volume, scaled by total travel over display height.
     */
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {

        try {
            val displayMetrics = resources.displayMetrics
            displayHeight = displayMetrics.heightPixels
            displayWidth = displayMetrics.widthPixels
            centreHorizontal = displayWidth / 2
            // A null start event throws here, and the catch turns that into a false return.
            val x1 = e1!!.rawX
            val x2 = e2!!.rawX
            val y = e1.rawY - e2.rawY
            // One axis must beat the other by more than HIGHEST_USER_FINGER_OFFSET px per event.
            // With distanceX 10 and distanceY 8, 10 > 11 fails and 8 > 13 fails, so a diagonal
            // move does nothing. distanceX is old minus new, so a positive value is a leftward
            // move, which seeks backward.
            if (abs(distanceX) > abs(distanceY) + HIGHEST_USER_FINGER_OFFSET) {
                if (distanceX > 0) seekBackward() else seekForward()
                formatMillis(0)
            } else if (abs(distanceY) > abs(distanceX) + HIGHEST_USER_FINGER_OFFSET) {
                // e1.x is measured from the video layout's left edge. A start exactly on the
                // centre line matches neither branch.
                if (e1.x < centreHorizontal) {
                    //left side
                    onVerticalScroll(y / displayHeight, 1)
                } else if (e1.x > centreHorizontal) {
                    onVerticalScroll(y / displayHeight, 2)
                }
            }
            return true
        }catch (e:Throwable){
            e.printStackTrace()
        }
        return false
    }

    override fun onLongPress(e: MotionEvent?) {

    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent?, velocityX: Float, velocityY: Float): Boolean {

        return true
    }

    /**
     * Hides every overlay and clears tv_seeking's text, so a later show that sets no text starts
     * blank.
     */
    private val hideInfo = Runnable {
        try {
            findViewById<ProgressBar>(R.id.seekbar_volume).visibility = View.GONE
            findViewById<ProgressBar>(R.id.seekbar_brightness).visibility = View.GONE

            findViewById<TextView>(R.id.tv_seeking).visibility = View.GONE
            findViewById<TextView>(R.id.tv_brightness).visibility = View.GONE
            findViewById<TextView>(R.id.tv_volume).visibility = View.GONE

            findViewById<TextView>(R.id.tv_seeking).text = ""
        } catch (e: Exception) {
        }
    }

    /**
     * Shows tv_seeking, whose text comes from the timeSeeked observer. Clearing earlier callbacks
     * restarts the 700 ms hide, so the overlay stays up while seeks keep arriving.
     */
    private fun seekBackward() {
        handler?.removeCallbacksAndMessages(null)
        findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
        sendBroadcast(Intent(CONTRACT.ACTION_SEEK_BACKWARD))
        handler?.postDelayed(hideInfo, INFO_HIDE_DELAY.toLong())
    }

    private fun seekForward() {
        handler?.removeCallbacksAndMessages(null)
        findViewById<TextView>(R.id.tv_seeking).visibility = View.VISIBLE
        sendBroadcast(Intent(CONTRACT.ACTION_SEEK_FORWARD))
        handler?.postDelayed(hideInfo, INFO_HIDE_DELAY.toLong())
    }

    /**
     * Gatekeeper for all touches on the video. Locked returns false, multi-finger events go only
     * to MultiTouchListener, and single-finger events go to both listeners unless a multi-finger
     * event happened within the last 300 ms.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        if(controlMode == ControlMode.modeLocked){
            return false
        }

        event ?: return false

        // Each multi-pointer event refreshes pointerUptime, so the 300 ms guard counts from the
        // last one, not the first.
        if (event.pointerCount > 1) {
            gestureMode = GestureMode.multiFinger
            pointerUptime = System.currentTimeMillis()
        } else {
            gestureMode = GestureMode.singleFinger
        }
        // Resetting the bases here makes the next swipe start from the current brightness and
        // volume. The overlays hide after 1 s.
        if (event.actionMasked == MotionEvent.ACTION_UP) {
            mCurVolume = -1
            mCurBrightness = -1f
            handler?.postDelayed(hideInfo, 1000)
        }

        // The first branch needs the video layout to exist, and otherwise falls through to the
        // single-finger branches.
        return when {
            gestureMode == GestureMode.multiFinger && findViewById<VLCVideoLayout>(R.id.video_layout) != null-> {
                multiTouchListener?.onTouch(findViewById(R.id.video_layout), event)?:false
            }
            // For example, a pinch whose last two-finger event is at time t drops every
            // single-finger event until t + 300 ms, and then both listeners resume.
            pointerUptime != -1L && System.currentTimeMillis() - pointerUptime > 300 -> { multiTouchListener?.onTouch(findViewById(R.id.video_layout), event)
                detector!!.onTouchEvent(event)
            }
            pointerUptime < 0L -> {
                multiTouchListener?.onTouch(findViewById(R.id.video_layout), event)
                detector!!.onTouchEvent(event)
            }
            else -> false
        }
    }

    /**
     * Doubling the fraction means half the display height covers the full range. A swipe up of 0.5
     * becomes 1.0, enough to go from the lowest brightness to the highest.
     */
    private fun onVerticalScroll(percent: Float, direction: Int) {
            findViewById<TextView>(R.id.tv_seeking).visibility = View.GONE
            handler?.removeCallbacksAndMessages(null)

            if (direction == 1) {
                changeBrightness(percent * 2)
            } else {
                changeVolume(percent * 2)
            }
    }

    /**
     * Adds the swipe fraction to the brightness at swipe start, clamps it to 0.01 to 1, applies
     * and saves it, then shows it as 0 to 100.
     */
    private fun changeBrightness(percent: Float) {
        findViewById<ProgressBar>(R.id.seekbar_volume).visibility = View.GONE
        findViewById<TextView>(R.id.tv_volume).visibility = View.GONE
        findViewById<ProgressBar>(R.id.seekbar_brightness).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_brightness).visibility = View.VISIBLE

        findViewById<ProgressBar>(R.id.seekbar_brightness).max = 100

        // An unset window brightness reads as negative, the system default, and is raised to 0.01.
        // The first swipe then starts from the bottom of the range.
        if (mCurBrightness == -1f) {
            mCurBrightness = window.attributes.screenBrightness
            if (mCurBrightness <= 0.01f) {
                mCurBrightness = 0.01f
            }
        }
        val lp: WindowManager.LayoutParams = window.attributes
        // For example, a base of 0.3 and a quarter-height upward swipe (0.25 × 2 = 0.5) give 0.8.
        lp.screenBrightness = (mCurBrightness + percent)
        if (lp.screenBrightness >= 1) {
            lp.screenBrightness = 1f
        } else if (lp.screenBrightness <= 0.01f) {
            lp.screenBrightness = 0.01f
        }
        window.attributes = lp

        // Saved on every step, so onCreate can restore the last value next time.
        val p = VionUtils.getPrefs(this)
        p?.edit()?.putFloat(CONTRACT.BRIGHTNESS_KEY, lp.screenBrightness)?.apply()

        // 0.8 shows as 80, and the 0.01 floor shows as 1.
        val result = lp.screenBrightness * 100
        findViewById<ProgressBar>(R.id.seekbar_brightness).progress = result.toInt()
        @SuppressLint("SetTextI18n")
        findViewById<TextView>(R.id.tv_brightness).text = "Brightness : ${result.toInt()}"
    }

    /**
     * Sets the music stream to the swipe-start volume plus the swipe fraction of the maximum,
     * clamped to 0 to max, and shows the step count.
     */
    private fun changeVolume(percent: Float) {
        val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        mMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        findViewById<TextView>(R.id.tv_brightness).visibility = View.GONE
        findViewById<ProgressBar>(R.id.seekbar_brightness).visibility = View.GONE
        findViewById<ProgressBar>(R.id.seekbar_volume).visibility = View.VISIBLE
        findViewById<TextView>(R.id.tv_volume).visibility = View.VISIBLE

        findViewById<ProgressBar>(R.id.seekbar_volume).max = mMaxVolume

        // The Int is compared with a Float, so this turns any negative reading into 0.
        if (mCurVolume == -1) {
            mCurVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
            if (mCurVolume < 0.01f) mCurVolume = 0
        }

        // toInt truncates toward zero. With max 15 and percent 0.4, that is 6 + base 5 = 11. With
        // percent 0.05, 15 × 0.05 = 0.75 truncates to 0 and the volume does not change.
        var volume = (mMaxVolume * percent).toInt() + mCurVolume

        if (volume > mMaxVolume) volume = mMaxVolume
        if (volume < 0.01f) volume = 0

        // Raising above zero counts as unmuting without touching cachedVolume, and both mute
        // buttons are cleared.
        if (volume > 0 && volumeMode == VolumeMode.muted) {
            volumeMode = VolumeMode.unmuted
            findViewById<ImageView>(R.id.btn_mute_1).isActivated = false
            findViewById<ImageView>(R.id.btn_mute).isActivated = false
        }

        // Flag 0 means the system volume panel is not shown. Only this activity's overlay shows
        // the change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)

        findViewById<ProgressBar>(R.id.seekbar_volume).progress = volume
        @SuppressLint("SetTextI18n")
        findViewById<TextView>(R.id.tv_volume).text = "Volume : ${volume}"
    }

    /**
     * Entering PiP reuses the lock path, then hides the unlock button so the small window shows
     * only video.
     */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        if(isInPictureInPictureMode){
            onClick(findViewById(R.id.btn_lock))
            findViewById<ImageView>(R.id.btn_unlock).visibility = View.GONE
        }
        else{
            // If PiP ends after onStop, the activity finishes instead of coming back unlocked.
            if(stopCalled){
                finish()
                return
            }
            onClick(findViewById(R.id.btn_unlock))
        }
    }

    /**
     * Toggles the controller. Hiding it also hides the system bars through hideController.
     */
    override fun onCustomViewSingleClick(e: MotionEvent?, view: View?) {
                if (isControllerVisible(findViewById(R.id.video_layout))) {
                    hideController(findViewById(R.id.video_layout))
                } else {
                    showController(findViewById(R.id.video_layout))
                }

    }

    override fun onCustomViewDoubleTap(e: MotionEvent?, view: View?) {

        val displayMetrics = resources.displayMetrics
        displayHeight = displayMetrics.heightPixels
        displayWidth = displayMetrics.widthPixels
        centreHorizontal = displayWidth / 2


        e ?: return

        if (e.x < centreHorizontal) {
        } else {
        }

    }

    override fun onCustomViewLongClick(e: MotionEvent?, view: View?) {

    }

    /**
     * Only the controller's visibility counts, so INVISIBLE and GONE both read as hidden.
     */
    fun isControllerVisible(layout: VLCVideoLayout):Boolean{
        return findViewById<View>(R.id.controller).visibility == View.VISIBLE
    }
    /**
     * Also re-applies immersive mode, so the bars disappear together with the controller.
     */
    fun hideController(layout: VLCVideoLayout){
        findViewById<View>(R.id.controller).visibility = View.GONE
        hideSystemUi()
    }

    /**
     * Clearing all flags brings the status and navigation bars back with the controller.
     */
    fun showController(layout: VLCVideoLayout){
        findViewById<View>(R.id.controller).visibility = View.VISIBLE
        findViewById<VLCVideoLayout>(R.id.video_layout)?.systemUiVisibility = SYSTEM_UI_FLAG_VISIBLE
    }

    companion object {
        /**
         * HIGHEST_USER_FINGER_OFFSET is the per-event pixel margin onScroll needs before treating
         * a move as horizontal or vertical. INFO_HIDE_DELAY is how long the seek overlay stays
         * after the last seek, in milliseconds.
         */
        private const val HIGHEST_USER_FINGER_OFFSET = 3

        private const val INFO_HIDE_DELAY = 700
    }
}
