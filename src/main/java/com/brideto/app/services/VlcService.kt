/*
 * Runs a LibVLC video player inside a lifecycle-aware Android service and exposes its state as
 * LiveData fields, which bound clients reach through VideoBinder. The video that plays is chosen
 * by the database. An observer on the "is playing" row loads new media and broadcasts play. Next,
 * previous and shuffle only write a new playing row through QueueUpdater and let that observer
 * react. Controls arrive as broadcasts handled by MyBroadcastReceiver, which notification buttons,
 * media buttons, audio-focus changes and the service itself all send, so each route to play or
 * pause shares the same handlers. The LibVLC event listener tracks playback state, resume
 * positions and repeat, and a main-looper runnable enforces A-B repeat once a second.
 */
package com.brideto.app.services

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat
import androidx.preference.PreferenceManager
import com.brideto.app.core.CONTRACT
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.brideto.app.R
import com.brideto.app.abRepeat.ABListener
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.QueueUpdater
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabVideo.VlcPlayerActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

class VlcService : LifecycleService(), AudioManager.OnAudioFocusChangeListener,
    MediaSessionConnector.MediaButtonEventHandler {

    /**
     * Null until LibVLC starts in onCreate or in its delayed retry, and set back to null by
     * killService; callers use ?. calls, so they do nothing while it is null.
     */
    var mediaPlayer: MediaPlayer? = null
    /**
     * Start of the A-B loop in player milliseconds; -1 means unset, and the runner only jumps
     * while both aTime and bTime differ from -1.
     */
    var aTime: Long = -1
    /**
     * Posted with the target time after each seek that the receiver applies, so observers learn
     * where a skip landed.
     */
    val timeSeeked = MutableLiveData(0L)
    val duration = MutableLiveData(0L)
    val position = MutableLiveData(0L)
    /**
     * End of the A-B loop, with -1 meaning unset; setANow and setBNow swap the points when needed,
     * so aTime is never later than bTime once both are set.
     */
    var bTime: Long = -1
    /**
     * When this reads false, the next run of ab clears both points and stops rescheduling itself.
     */
    val abRepeat = MutableLiveData(false)
    private var abListener: ABListener? = null
    /**
     * Created on the main looper in onCreate; the A-B runner posts to it, and disableABRunner
     * clears every callback on it.
     */
    var handler: Handler? = null
    private val binder: VideoBinder = VideoBinder()
    val isSeekable = MutableLiveData(true)
    val isPlaying = MutableLiveData(false)
    val playerPosition = MutableLiveData(0L)
    var videoWidth = -1
    var videoHeight = -1
    var vidWidth = MutableLiveData(0)
    /**
     * Scale type applied to the player by setCurrentRatio; changeRatio advances it one step per
     * call.
     */
    var ratio = MediaPlayer.ScaleType.SURFACE_BEST_FIT
    var ratioMode = MutableLiveData<Int>()
    /**
     * Flipped on each setCurrentRatio call, so observers react to the change itself rather than to
     * a particular value.
     */
    var resetScale = MutableLiveData<Boolean>()
    var libVLC: LibVLC? = null
    var prefs: SharedPreferences? = null
    /**
     * Queue row marked as playing for the video type; its value drives media loading,
     * notifications, resume-position keys and queue navigation.
     */
    var currentVideo: LiveData<ModelGenericFile?>? = null

    private var mediaSession: MediaSessionCompat? = null
    private var player: SimpleExoPlayer? = null
    /**
     * Path of the last media handed to the player, compared with each new emission so that an
     * update to the same row does not reload the video or count another play.
     */
    private var previousPath: String? = null
    private var broadcast: MyBroadcastReceiver? = null
    /**
     * Video queue from the database, read directly by gotoNext, gotoPrevious and selectShuffled
     * through its current value.
     */
    var queue: LiveData<List<ModelGenericFile>>? = null
    internal var audioManager: AudioManager? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    /**
     * Built on each play broadcast and reused when the pause handler abandons focus, so the
     * abandon call matches the latest request.
     */
    private var focusRequest: AudioFocusRequestCompat? = null

    /**
     * Set only when a transient focus loss paused a video that was playing; the next gain sends
     * play and clears it, and while it is true the pause handler keeps the focus request.
     */
    private var playOnFocus = false
    private var notificationManager: NotificationManagerCompat? = null

    /**
     * Guards the resume seek for the loaded path: cleared when a new path loads, set by the
     * Playing event when resume is on. TimeChanged saves positions only after it is set, so the
     * opening seconds of a new video do not overwrite the saved time; with resume off it stays
     * false and nothing is saved.
     */
    private var resumed = false

    // Cycles through the scale types and reports the new one as 1..4
    fun changeRatio() {
        // Example: from SURFACE_BEST_FIT it posts 2 and moves to SURFACE_FIT_SCREEN, and four
        // calls return to the starting type. Any other type posts nothing and resets to
        // SURFACE_BEST_FIT.
        when (ratio) {
            MediaPlayer.ScaleType.SURFACE_ORIGINAL -> {
                ratioMode.postValue(1)
                ratio = MediaPlayer.ScaleType.SURFACE_BEST_FIT
            }
            MediaPlayer.ScaleType.SURFACE_BEST_FIT -> {
                ratioMode.postValue(2)
                ratio = MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
            }
            MediaPlayer.ScaleType.SURFACE_FIT_SCREEN -> {
                ratioMode.postValue(3)
                ratio = MediaPlayer.ScaleType.SURFACE_FILL
            }
            MediaPlayer.ScaleType.SURFACE_FILL -> {
                ratioMode.postValue(4)
                ratio = MediaPlayer.ScaleType.SURFACE_ORIGINAL
            }
            else -> {
                ratio = MediaPlayer.ScaleType.SURFACE_BEST_FIT
            }
        }
        setCurrentRatio()
    }

    fun setCurrentRatio() {
        // Posting the negation of the current value makes every call a change for observers; with
        // no value yet, false is posted.
        resetScale.postValue(!(resetScale.value ?: true))
        mediaPlayer?.setVideoScale(ratio)
    }

    override fun onCreate() {
        super.onCreate()
        // Main-looper handler for the A-B runner, so its checks and seeks run on the UI thread.
        handler = Handler(mainLooper)
        prefs = VionUtils.getPrefs(this)
        notificationManager = NotificationManagerCompat.from(this)

        val args: ArrayList<String> = ArrayList()
        // Verbose logging option passed to the LibVLC constructor.
        args.add("-vvv")

        // If LibVLC fails to start, one more attempt runs 1 s later on the main looper. If that
        // fails too, the service asks to be killed. A player made by the retry gets the same event
        // listener.
        lateinit var eventListener: MediaPlayer.EventListener
        try {
            libVLC = LibVLC(this, args)
            mediaPlayer = MediaPlayer(libVLC)
        } catch (th: Throwable) {
            // The retry reads eventListener only when it runs a second later, after onCreate has
            // assigned it below, so the listener can be declared lateinit before the try.
            Handler().postDelayed({
                try {
                    libVLC = LibVLC(this, args)
                    mediaPlayer = MediaPlayer(libVLC)
                    mediaPlayer?.setEventListener(eventListener)
                } catch (th: Throwable) {
                    sendBroadcast(Intent(CONTRACT.ACTION_KILL_VIDEO_SERVICE))
                }
            }, 1000)
        }

        // Both queries return LiveData that this service observes below with itself as lifecycle
        // owner.
        queue = VionDatabase.getInstance(this).DAO.getQueue(CONTRACT.GENERIC_TYPE_VIDEO)
        currentVideo = VionDatabase.getInstance(this).DAO.getIsPlaying(CONTRACT.GENERIC_TYPE_VIDEO)

        // The empty observer keeps the queue LiveData active, so queue.value stays current for the
        // navigation methods that read it.
        queue?.observe(this) {}

        // Runs on the main thread each time the playing row is emitted. Media loads only when the
        // path differs from previousPath, so a row change that keeps the path, such as the
        // play-count update below, does not restart playback.
        currentVideo?.observe(this, {
            if (it != null) {
                val currentMediaPath = it.path
                if (currentMediaPath != null) {
                    if (currentMediaPath != previousPath) {
                        resumed = false
                        // The player keeps its own reference to the media once it is set, so the
                        // local handle is released right after the assignment.
                        val media = getMedia(currentMediaPath)
                        mediaPlayer?.media = media
                        media.release()
                        // Play goes through the receiver, so audio focus is requested before
                        // playback starts.
                        sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
                    }
                    // Same path test as above; for each new path the play count and the not-new
                    // flag are written on an IO thread instead of the main thread.
                    if (previousPath == null || previousPath!! != currentMediaPath) {
                        try {
                            CoroutineScope(Dispatchers.IO).launch {
                                VionDatabase.getInstance(this@VlcService).DAO.incrementPlayedTimes(
                                    it.id
                                )
                                VionDatabase.getInstance(this@VlcService).DAO.setNotNew(
                                    it.id
                                )
                            }
                        } catch (th: Throwable) {

                        }
                    }
                    // Stored after both checks, so each check compares against the path loaded
                    // before this emission.
                    previousPath = currentMediaPath
                }
            }
        })

        // Every isPlaying change refreshes the notification: playing makes the service foreground,
        // and pausing may drop foreground depending on the background-play setting.
        isPlaying.observe(this) {
            if (it) {
                mediaSession?.isActive = true
                showPlayingNotification()
            } else {
                mediaSession?.isActive = true
                showPausedNotification()
            }
        }

        // Runs for every LibVLC event. It first syncs isPlaying with the player. An event while
        // the player plays and isPlaying is false posts true and broadcasts kills to the music and
        // network services. An event while it is stopped and isPlaying is true posts false.
        eventListener = MediaPlayer.EventListener { event ->
            if (mediaPlayer != null && mediaPlayer!!.isPlaying && isPlaying.value == false) {
                isPlaying.postValue(true)
                sendBroadcast(Intent(CONTRACT.ACTION_KILL_MUSIC_SERVICE))
                sendBroadcast(Intent(CONTRACT.ACTION_KILL_NETWORK_SERVICE))
            } else if (isPlaying.value == true && (mediaPlayer != null && !mediaPlayer!!.isPlaying)) {
                isPlaying.postValue(false)
            }

            when (event.type) {
                // Repeat mode is read from settings when each video ends. ALL and SHUFFLE only
                // pick a new row, which the currentVideo observer then loads.
                MediaPlayer.Event.EndReached -> {
                    val repeatType = VionUtils.getRepeat(this)
                    when (repeatType) {
                        CONTRACT.REPEAT_MODE_ALL -> {
                            gotoNext()
                        }
                        CONTRACT.REPEAT_MODE_SHUFFLE -> {
                            selectShuffled()
                        }
                        CONTRACT.REPEAT_MODE_ONE -> {
                            if (mediaPlayer != null) {
                                val m = mediaPlayer!!.media
                                // Assigning the ended media back to the player lets play() start
                                // it again. The getter's handle is released as in the observer.
                                mediaPlayer!!.media = m
                                m?.release()
                            }
                            mediaPlayer?.play()
                        }
                        // With no repeat, the ended media is reassigned but not played, so it
                        // stays loaded for a later play broadcast.
                        CONTRACT.REPEAT_MODE_NONE -> {
                            if (mediaPlayer != null) {
                                val media = mediaPlayer!!.media
                                mediaPlayer!!.media = media
                                media?.release()
                            }

                        }
                    }
                }
                // Applies the saved position once per loaded path. Example: 95000 ms saved in a
                // 100000 ms video fails the check, because 105000 is not below 100000, so playback
                // stays at the start; 60000 ms saved seeks to 60000.
                MediaPlayer.Event.Playing -> {
                    if (!resumed) {
                        // The resume switch comes from the default shared preferences, while
                        // positions live in prefs from VionUtils.getPrefs.
                        val resume = PreferenceManager.getDefaultSharedPreferences(this)
                            .getBoolean(getString(R.string.key_resume), true)
                        if (currentVideo?.value?.id != null && prefs != null && mediaPlayer?.time != null) {
                            if (resume) {
                                try {
                                    // The key is the row id plus a _time suffix, the same key
                                    // TimeChanged writes, with 0 when nothing is saved.
                                    val lastPosition: Long = prefs!!.getLong(
                                        currentVideo!!.value!!.id.toString() + "_time",
                                        0
                                    )
                                    if ((lastPosition + 10000) < (mediaPlayer?.length ?: 0)) {
                                        mediaPlayer?.time = lastPosition
                                    }
                                } catch (th: Throwable) {

                                }
                                resumed = true
                            }
                        }
                    }
                }
                // Each time tick posts the position, and once resumed is set it stores the time
                // with apply, which writes in the background instead of blocking this callback.
                MediaPlayer.Event.TimeChanged -> {
                    position.postValue(mediaPlayer?.time)
                    if (currentVideo?.value?.id != null && prefs != null && mediaPlayer?.time != null) {
                        try {
                            if (resumed) {
                                prefs!!.edit()
                                    .putLong(
                                        currentVideo!!.value!!.id.toString() + "_time",
                                        mediaPlayer!!.time
                                    )
                                    .apply()
                            }
                        } catch (th: Throwable) {
                        }
                    }
                }
                // Any playback error shows a toast and shuts the service down through its own kill
                // broadcast.
                MediaPlayer.Event.EncounteredError -> {
                    VionUtils.showToast(this, "Sorry, Can't play this video !")
                    sendBroadcast(Intent(CONTRACT.ACTION_KILL_VIDEO_SERVICE))
                }
                MediaPlayer.Event.LengthChanged -> {
                    duration.postValue(mediaPlayer?.length)
                }
                // Only an explicit false from the player posts false; a null player posts true.
                MediaPlayer.Event.SeekableChanged -> {
                    if (mediaPlayer?.isSeekable == false) {
                        isSeekable.postValue(false)
                    } else {
                        isSeekable.postValue(true)
                    }
                }
            }
        }
        mediaPlayer?.setEventListener(eventListener)

        // One receiver handles every control action. It is registered here and unregistered in
        // onDestroy, which ties it to the service's lifetime.
        val filter = IntentFilter()
        filter.addAction(CONTRACT.ACTION_PLAY_VIDEO)
        filter.addAction(CONTRACT.ACTION_PAUSE_VIDEO)
        filter.addAction(CONTRACT.ACTION_TOGGLE_VIDEO)
        filter.addAction(CONTRACT.ACTION_PREVIOUS_VIDEO)
        filter.addAction(CONTRACT.ACTION_NEXT_VIDEO)
        filter.addAction(CONTRACT.ACTION_SEEK_FORWARD)
        filter.addAction(CONTRACT.ACTION_SEEK_BACKWARD)
        filter.addAction(CONTRACT.ACTION_KILL_VIDEO_SERVICE)
        filter.addAction(CONTRACT.ACTION_STOP_BACKGROUND_PLAYING)
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        filter.addAction(CONTRACT.ACTION_DOUBLE_TAP_SEEK_FORWARD)
        filter.addAction(CONTRACT.ACTION_DOUBLE_TAP_SEEK_BACKWARD)
        broadcast = MyBroadcastReceiver()
        registerReceiver(broadcast, filter)
        // The connector passes media button presses to onMediaButtonEvent. The ExoPlayer instance
        // is attached only to give the connector a Player; video plays through LibVLC.
        mediaSession = MediaSessionCompat(this, "Nixon")
        val mediaSessionConnector = MediaSessionConnector(mediaSession!!)
        mediaSessionConnector.setMediaButtonEventHandler(this)
        val player = SimpleExoPlayer.Builder(this).build()
        this.player = player
        mediaSessionConnector.setPlayer(player)
    }

    private fun getMedia(path: String): Media {
        // Built on the shared libVLC instance; the caller owns the returned handle and must
        // release it.
        return Media(libVLC, path)
    }

    fun selectShuffled() {
        // Reads queue.value on an IO thread. The pick takes effect only when QueueUpdater rewrites
        // the playing row and the observer loads it.
        CoroutineScope(Dispatchers.IO).launch {
            val size = queue?.value?.size
            // Without a loaded or non-empty queue there is nothing to shuffle.
            if (size == null || size == 0) {
                return@launch
            }
            // Any index from 0 to size-1, so the current video can be picked again; for example,
            // size 5 gives 0 to 4.
            val rand = (0 until size).random()
            try {
                if (currentVideo != null) {
                    if (currentVideo?.value != null && queue != null) {
                        if (queue?.value != null) {
                            val current = queue!!.value!![rand]
                            QueueUpdater.setIsPlaying(this@VlcService, current, null)
                        }
                    }
                }
            } catch (th: Exception) {

            }
        }
    }

    /**
     * An inner class, so each branch acts on this service's player and fields; registered without
     * a handler, it runs on the main thread.
     */
    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                CONTRACT.ACTION_STOP_BACKGROUND_PLAYING -> {
                    stopBackgroundPlaying()
                }

                CONTRACT.ACTION_TOGGLE_VIDEO -> {
                    toggle()
                }
                CONTRACT.ACTION_PLAY_VIDEO -> {
                    // Audio focus is requested on every play. Playback and an active session start
                    // only when focus is granted; otherwise a toast is shown and nothing plays.
                    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    playbackAttributes = AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()
                    // Pausing when ducked means a duck request reaches onAudioFocusChange as a
                    // transient loss, where it pauses like any short loss.
                    focusRequest = playbackAttributes?.let {
                        AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
                            .setAudioAttributes(it)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(this@VlcService)
                            .build()
                    }
                    val res = AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)
                    if (res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        mediaPlayer?.play()
                        mediaSession?.isActive = true
                    } else {
                        VionUtils.showToast(this@VlcService, "audio focus not granted")
                    }
                }

                // Moves 500 ms ahead only when the length exceeds 500 ms, the time is past 1 ms
                // and the target stays below the length. Example: at 2000 in a 3000 ms video it
                // goes to 2500; at 2800 the target 3300 is dropped.
                CONTRACT.ACTION_SEEK_FORWARD -> {
                    if (mediaPlayer == null) return
                    val length = mediaPlayer?.length ?: 0
                    if (length > 500 && (mediaPlayer?.time ?: 0) > 1) {
                        val newTime = mediaPlayer?.time?.plus(500)
                        if (newTime == null) return
                        if (newTime < (mediaPlayer?.length ?: 0)) {
                            mediaPlayer?.time = newTime
                            timeSeeked.postValue(newTime)
                        }
                    }
                }

                // Example: at 2000 it goes to 1500; at 300 the target -200 fails the non-negative
                // check, and at 0 or 1 ms the time check stops it earlier.
                CONTRACT.ACTION_SEEK_BACKWARD -> {
                    if (mediaPlayer == null) return
                    val length = mediaPlayer?.length ?: 0
                    if (length > 500 && (mediaPlayer?.time ?: 0) > 1) {
                        val newTime = mediaPlayer?.time?.minus(500)
                        if (newTime == null) return
                        if (newTime >= 0) {
                            mediaPlayer?.time = newTime
                            timeSeeked.postValue(newTime)
                        }
                    }
                }

                // Focus is abandoned only on a pause that is not waiting out a transient loss;
                // keeping it then lets the following gain resume playback.
                CONTRACT.ACTION_PAUSE_VIDEO -> {
                    try {
                        mediaPlayer?.pause()
                    } catch (th: Throwable) {

                    }
                    mediaSession?.isActive = false
                    if (!playOnFocus) {
                        audioManager?.let {
                            focusRequest?.let { fr ->
                                AudioManagerCompat.abandonAudioFocusRequest(it, fr)
                            }
                        }
                    }
                }

                CONTRACT.ACTION_PREVIOUS_VIDEO -> {
                    gotoPrevious()
                }

                CONTRACT.ACTION_NEXT_VIDEO -> {
                    gotoNext()
                }

                CONTRACT.ACTION_KILL_VIDEO_SERVICE -> {
                    killService()
                }

                // Unplugging headphones becomes the normal pause broadcast, so focus and session
                // handling stay in the pause branch.
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    VionUtils.showToast(this@VlcService, "Handset detached")
                    sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
                }
                // Same guards as the 500 ms seek with a 10 s step. Example: at 5000 in a 12000 ms
                // video the target 15000 is not below the length, so nothing moves.
                CONTRACT.ACTION_DOUBLE_TAP_SEEK_FORWARD -> {
                    if (mediaPlayer == null) return
                    val length = mediaPlayer?.length ?: 0
                    if (length > 500 && (mediaPlayer?.time ?: 0) > 1) {
                        val newTime = mediaPlayer?.time?.plus(10000)
                        if (newTime == null) return
                        if (newTime < (mediaPlayer?.length ?: 0)) {
                            mediaPlayer?.time = newTime
                            timeSeeked.postValue(newTime)
                        }
                    }
                }

                // Example: at 25000 it goes to 15000; at 8000 the target -2000 fails the check and
                // the player stays at 8000.
                CONTRACT.ACTION_DOUBLE_TAP_SEEK_BACKWARD -> {
                    if (mediaPlayer == null) return
                    val length = mediaPlayer?.length ?: 0
                    if (length > 500 && (mediaPlayer?.time ?: 0) > 1) {
                        val newTime = mediaPlayer?.time?.minus(10000)
                        if (newTime == null) return
                        if (newTime >= 0) {
                            mediaPlayer?.time = newTime
                            timeSeeked.postValue(newTime)
                        }
                    }
                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        // LifecycleService dispatches its lifecycle event from super.onBind, so the call comes
        // before the binder is returned.
        super.onBind(intent)
        return binder
    }

    /**
     * getService hands out this very instance, so clients bound from this process read and observe
     * the LiveData fields directly.
     */
    inner class VideoBinder : Binder() {
        fun getService(): VlcService {
            return this@VlcService
        }
    }

    fun killService() {
        // Pauses and releases the player, then nulls the field so later ?. calls do nothing;
        // stopSelf leads to onDestroy, which releases the rest.
        try {
            mediaPlayer?.pause()
        } catch (th: Throwable) {

        }
        try {
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (th: Throwable) {

        }
        stopForeground(true)
        stopSelf()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending A-B callbacks are removed first, so none runs against a released player.
        disableABRunner()
        player?.release()
        mediaSession?.release()
        try {
            // The player may already be null after killService, in which case these calls do
            // nothing and only libVLC is left to release.
            unregisterReceiver(broadcast)
            mediaPlayer?.pause()
            mediaPlayer?.release()
        } catch (e: Exception) {

        }
        libVLC?.release()
    }

    fun toggle() {
        try {
            // Decides from the player's state and sends play or pause as a broadcast, so the
            // receiver's focus and session handling apply; with no player nothing is sent.
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying) {
                    sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
                } else {
                    sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
                }
            }
        } catch (e: Exception) {

        }

    }

    fun gotoNext() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (currentVideo != null) {
                    if (currentVideo?.value != null && queue != null) {
                        if (queue?.value != null) {
                            val queueItems = queue!!.value!!
                            // Finds the first queue entry with the current row's id. Example: with
                            // 4 items, index 1 moves to 2, and index 3 wraps to 0. If the id is
                            // not in the queue nothing changes.
                            var pos = -1
                            for (i in queueItems.indices) {
                                if (currentVideo!!.value!!.id == queue!!.value!![i].id) {
                                    pos = i
                                    break
                                }
                            }
                            if (pos != -1 && pos + 1 < queue!!.value!!.size) {
                                val current = queue!!.value!![pos + 1]
                                QueueUpdater.setIsPlaying(this@VlcService, current, null)
                                return@launch
                            }
                            if (pos != -1 && pos + 1 == queue!!.value!!.size) {
                                val current = queue!!.value!![0]
                                QueueUpdater.setIsPlaying(this@VlcService, current, null)
                                return@launch
                            }
                        }
                    }
                }
            } catch (th: Exception) {

            }
        }
    }

    fun gotoPrevious() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                if (currentVideo != null) {
                    if (currentVideo?.value != null && queue != null) {
                        if (queue?.value != null) {
                            val queueItems = queue!!.value!!
                            // The loop does not break, so with repeated ids the last match is
                            // used. At index 0 nothing changes, since this direction has no wrap.
                            var pos = -1
                            for (i in queueItems.indices) {
                                if (currentVideo!!.value!!.id == queue!!.value!![i].id) {
                                    pos = i
                                }
                            }
                            if (pos != -1 && pos - 1 > -1) {
                                val current = queue!!.value!![pos - 1]
                                QueueUpdater.setIsPlaying(this@VlcService, current, null)
                                return@launch
                            }
                        }
                    }
                }
            } catch (th: Exception) {

            }
        }
    }

    private fun stopBackgroundPlaying() {
        // With background play enabled in settings the service keeps running; otherwise it leaves
        // the foreground and kills itself.
        if (!VionUtils.getBackgroundPlay(this)) {
            stopForeground(true)
            killService()
        }
    }

    fun addSubtitles(location: Uri?) {
        if (location != null) {
            // The player is read once into a local, so the null check and addSlave see the same
            // instance; the final true selects the added track.
            val player = mediaPlayer
            if (player != null) {
                // slave type 0: subtitle track
                player.addSlave(IMedia.Slave.Type.Subtitle, location, true)
            }
        }
    }

    private fun showPausedNotification() {
        if (currentVideo?.value != null) {
            val title: String? = currentVideo!!.value!!.name
            val subTitle: String? = currentVideo!!.value!!.folderName

            // Uses the same channel and id 2 as the playing notification, so it replaces that one
            // in place, and its middle action sends play.
            val builder = NotificationCompat.Builder(this, "Background playing")
                .setSmallIcon(R.drawable.ic_pause_small)
                .setContentTitle(title)
                .setContentText(subTitle)
                .addAction(
                    R.drawable.ic_previous,
                    "Previous",
                    getPreviousIntent(this)
                )
                .addAction(
                    R.drawable.ic_play_small,
                    "Play",
                    getPlayIntent(this)
                )
                .addAction(
                    R.drawable.ic_next,
                    "Next",
                    getNextIntent(this)
                )
                .setStyle(androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle())
                .setContentIntent(getContentIntent(this))
                .setSubText(currentVideo!!.value!!.folderName)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSound(null)
                .build()
            notificationManager?.notify(2, builder)
            // With background play allowed, foreground ends but the notification stays; otherwise
            // stopForeground removes it too.
            val removeNotification = !VionUtils.getBackgroundPlay(this)
            stopForeground(removeNotification)
        }
    }

    private fun showPlayingNotification() {
        if (currentVideo?.value != null) {
            val title: String? = currentVideo!!.value!!.name
            val subTitle: String? = currentVideo!!.value!!.folderName
            val builder = NotificationCompat.Builder(this, "Background playing")
                .setSmallIcon(R.drawable.ic_play_small)
                .setContentTitle(title)
                .setContentText(subTitle)
                .addAction(
                    R.drawable.ic_previous,
                    "Previous",
                    getPreviousIntent(this)
                )
                .addAction(
                    R.drawable.ic_pause_small,
                    "Pause",
                    getPauseIntent(this)
                )
                .addAction(
                    R.drawable.ic_next,
                    "Next",
                    getNextIntent(this)
                )
                .setStyle(androidx.media.app.NotificationCompat.DecoratedMediaCustomViewStyle())
                .setContentIntent(getContentIntent(this))
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSound(null)
                .build()
            notificationManager?.notify(2, builder)
            // Any notification with id 1 is cancelled, and the service goes foreground under id 2,
            // the id just posted.
            notificationManager?.cancel(1)
            startForeground(2, builder)
        }
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // A gain resumes only if a transient loss set playOnFocus; either way the flag is then
            // cleared.
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (playOnFocus) {
                    sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
                }
                mediaSession?.isActive = true
                playOnFocus = false
            }

            // A permanent loss clears playOnFocus before pausing, so the pause handler abandons
            // focus and no later gain resumes playback.
            AudioManager.AUDIOFOCUS_LOSS -> {
                playOnFocus = false
                sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
            }

            // A short loss pauses (ducking too, as the request asks) and keeps the focus request,
            // so the gain that follows resumes what was playing.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                playOnFocus = mediaPlayer?.isPlaying == true
                sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
            }
        }
    }

    companion object {

        /**
         * Each PendingIntent here uses request code 1 and the flags from VionUtils.immutable; the
         * broadcast ones differ by action, so each action gets its own PendingIntent. This one
         * opens VlcPlayerActivity from the notification body, and the new-task flag lets it start
         * outside an activity.
         */
        private fun getContentIntent(context: Context): PendingIntent {
            val intent = Intent(context, VlcPlayerActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            return PendingIntent.getActivity(context, 1, intent, VionUtils.immutable)
        }

        fun getPauseIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_PAUSE_VIDEO
            return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
        }

        fun getPlayIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_PLAY_VIDEO
            return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
        }

        fun getToggleIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_TOGGLE_VIDEO
            return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
        }

        fun getPreviousIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_PREVIOUS_VIDEO
            return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
        }

        fun getNextIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_NEXT_VIDEO
            return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
        }

        fun getKillServiceIntent(context: Context): PendingIntent {
            val intent = Intent()
            intent.action = CONTRACT.ACTION_KILL_VIDEO_SERVICE
            return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
        }
    }

    override fun onMediaButtonEvent(player: Player, mediaButtonEvent: Intent): Boolean {
        // A button intent without a key event returns false and is left to the connector; every
        // other event returns true, marking it handled.
        val event = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
            ?: return false

        // Acting on ACTION_UP only handles each press once. Play/pause toggles; play and pause
        // only play and only pause.
        if (event.action == KeyEvent.ACTION_UP) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_TOGGLE_VIDEO))
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_VIDEO))
                }
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_NEXT_VIDEO))
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_PREVIOUS_VIDEO))
                }
            }
        }
        VionUtils.log("onStartCommand $event")
        return true
    }

    fun setABListener(abListener: ABListener) {
        this.abListener = abListener
    }

    fun setANow() {
        if (mediaPlayer?.time != null) {
            // Marking A after an existing B moves the old B into A and the current time into B.
            // Example: B at 30000 and A pressed at 45000 gives A 30000 and B 45000; pressed at
            // 10000, A becomes 10000 and B is unchanged.
            if (mediaPlayer?.time!! > bTime && bTime != -1L) {
                aTime = bTime
                bTime = mediaPlayer?.time!!
            } else {
                aTime = mediaPlayer?.time ?: -1
            }
        } else {
            aTime = mediaPlayer?.time ?: -1
        }
        // Both points are reported each time, since the swap may have changed either one.
        abListener?.run { setATime(aTime); setBTime(bTime) }
        enableABRunner()
    }

    fun setBNow() {
        if (mediaPlayer?.time != null) {
            // Example: A at 40000 and B pressed at 20000 gives A 20000 and B 40000; pressed at
            // 60000, B becomes 60000. While A is -1 no time is below it, so B takes the current
            // time.
            if (mediaPlayer?.time!! < aTime) {
                bTime = aTime
                aTime = mediaPlayer?.time!!
            } else {
                bTime = mediaPlayer?.time ?: -1
            }
        } else {
            bTime = mediaPlayer?.time ?: -1
        }
        abListener?.run { setATime(aTime); setBTime(bTime) }
        enableABRunner()
    }

    fun enableABRunner() {
        if (aTime != -1L && bTime != -1L) {
            // The check runs once a second, so playback may pass B by up to about a second before
            // it jumps back to A. A pending run is dropped first, so only one runner loops.
            handler?.removeCallbacks(ab)
            handler?.postDelayed(ab, 1000)
        } else {
            disableABRunner()
        }
    }

    fun disableABRunner() {
        // Passing null removes every callback and message on this handler, not only the A-B
        // runnable.
        handler?.removeCallbacksAndMessages(null)
    }

    val ab = object : Runnable {
        override fun run() {
            // A false abRepeat is noticed on the next tick, which resets both points, informs the
            // listener and ends the loop by not reposting.
            if (abRepeat.value == false) {
                aTime = -1
                bTime = -1
                abListener?.setATime(aTime)
                abListener?.setBTime(bTime)
                return
            }
            if (aTime != -1L && bTime != -1L) {
                // Example: A 10000, B 20000, position 20400 jumps back to 10000; a null player
                // time reads as 0 and never reaches B.
                if ((mediaPlayer?.time ?: 0) >= bTime) {
                    mediaPlayer?.time = aTime
                }
            }
            handler?.postDelayed(this, 1000)
        }
    }
}
