/*
 * Runs background music playback with a LibVLC MediaPlayer. The current song and the queue come
 * from the database as LiveData. When the current song's path changes, its observer loads the new
 * media and broadcasts ACTION_PLAY_MUSIC. Notification buttons, media keys, audio focus changes
 * and toggle() all send broadcasts that MyBroadcastReceiver turns into player calls. gotoNext,
 * gotoPrevious and selectShuffled only choose a queue entry and hand it to QueueUpdater. LibVLC
 * events update the public LiveData fields, and isPlaying decides between the foreground "playing"
 * notification and the "paused" one.
 */
package com.brideto.app.services

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.BitmapFactory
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
import androidx.media.app.NotificationCompat.MediaStyle

import com.brideto.app.core.CONTRACT
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.Timeline
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.QueueUpdater
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.tabMusic.MusicActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Registers itself as the audio focus listener in every focus request it builds, and as the media
 * button handler of its MediaSessionConnector.
 */
class CustomMusicService : LifecycleService(), AudioManager.OnAudioFocusChangeListener,
    MediaSessionConnector.MediaButtonEventHandler {
    /**
     * Returned from onBind so that bound clients can reach this instance.
     */
    private val binder = MyBinder()
    /**
     * This is the only player that actually plays audio. It is null if LibVLC creation failed, and
     * again after killService.
     */
    var mediaPlayer: MediaPlayer? = null
    private var broadcastReceiver: BroadcastReceiver? = null

    /**
     * Assigned in onCreate from the DAO. gotoNext, gotoPrevious and selectShuffled read the
     * current .value of this field and of currentSong, and return early while either is null.
     */
    var queue: LiveData<List<ModelGenericFile>>? = null
    var currentSong: LiveData<ModelGenericFile?>? = null
    var handler: Handler? = null

    /**
     * Holds the path last loaded into mediaPlayer. If currentSong is emitted again with the same
     * path, the track is not reloaded and its play count is not incremented again.
     */
    private var previousPath: String? = null
    val playerState = MutableLiveData<Int>()
    /**
     * The isSeekable, isPlaying, duration and playerPosition fields are updated with postValue
     * from the LibVLC event listener.
     */
    val isSeekable = MutableLiveData(true)
    val isPlaying = MutableLiveData(false)
    val duration = MutableLiveData<Long>(0)
    val playerPosition = MutableLiveData<Long>()
    val playerTimeline = MutableLiveData<Timeline>()
    private var mediaSession: MediaSessionCompat? = null
    /**
     * An ExoPlayer built only so that the MediaSessionConnector has a player to attach to. This
     * class never gives it media. It is released in onDestroy.
     */
    private var player: Player? = null
    private var notificationManager: NotificationManagerCompat? = null
    internal var audioManager: AudioManager? = null
    private var focusRequest: AudioFocusRequestCompat? = null
    private var playbackAttributes: AudioAttributesCompat? = null
    /**
     * Set to true only by a transient focus loss while music is playing. The next focus gain
     * resumes playback only when it is true, and ACTION_PAUSE_MUSIC keeps the focus request while
     * it is true.
     */
    private var playOnFocus = false
    var libVLC: LibVLC? = null

    override fun onCreate() {
        super.onCreate()
        // This Handler is bound to the main looper.
        handler = Handler(mainLooper)
        val context: Context = this
        val renderersFactory: RenderersFactory =
            DefaultRenderersFactory(context).setExtensionRendererMode(
                DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
            )
        // "-vvv" turns on verbose LibVLC logging. If creation fails, it is retried once after 1000
        // ms. If the retry also fails, mediaPlayer stays null and every mediaPlayer?. call below
        // does nothing. A player made by the retry gets the same event listener.
        lateinit var eventListener: MediaPlayer.EventListener
        try {
            val args = ArrayList<String>()
            args.add("-vvv")
            libVLC = LibVLC(context, args)
            mediaPlayer = MediaPlayer(libVLC)
        } catch (e: Throwable) {
            // Retry once after a short delay before giving up
            Handler().postDelayed({
                try {
                    val args = ArrayList<String>()
                    args.add("-vvv")
                    libVLC = LibVLC(this, args)
                    mediaPlayer = MediaPlayer(libVLC)
                    // eventListener is assigned further down in onCreate. The delayed block runs
                    // on the same thread only after onCreate returns, so the listener is already
                    // set when this line runs.
                    mediaPlayer?.setEventListener(eventListener)
                } catch (e: Throwable) {
                    // If the second attempt also fails, the only reaction is this broadcast, and
                    // the service keeps running without a player.
                    sendBroadcast(Intent(CONTRACT.ACTION_KILL_VIDEO_SERVICE))
                }
            }, 1000)
        }
        queue = VionDatabase.getInstance(context).DAO.getQueue(CONTRACT.GENERIC_TYPE_AUDIO)
        currentSong = VionDatabase.getInstance(context).DAO.getIsPlaying(CONTRACT.GENERIC_TYPE_AUDIO)
        // The empty observer gives the queue LiveData an active observer, so that queue.value is
        // kept up to date for the navigation methods.
        queue?.observe(this) { modelGenericFiles: List<ModelGenericFile>? -> }
        // A new non-null path replaces the player's media and broadcasts ACTION_PLAY_MUSIC, which
        // requests audio focus and then plays. A null file or a null path is ignored.
        currentSong?.observe(this) { file: ModelGenericFile? ->
            VionUtils.log("current song changed " + file?.path)
            if (file != null && file.path != null) {
                if (previousPath != file.path) {
                    val media = getMedia(file.path!!)
                    mediaPlayer?.media = media
                    // The local Media reference is released once the player has been given it.
                    media.release()
                    sendBroadcast(Intent(CONTRACT.ACTION_PLAY_MUSIC))
                }
                // The play count and the "not new" flag are written on the IO dispatcher, once for
                // each change of path.
                if (previousPath == null || previousPath != file.path) {
                    try {
                        CoroutineScope(Dispatchers.IO).launch {
                            VionDatabase.getInstance(this@CustomMusicService).DAO.incrementPlayedTimes(
                                file.id
                            )
                            VionDatabase.getInstance(this@CustomMusicService).DAO.setNotNew(file.id)
                        }
                    } catch (e: Throwable) {
                    }
                }
                // This is updated only after both comparisons, so that both of them see the
                // previously loaded path.
                previousPath = file.path
            }
        }
        // Each of these actions is handled in MyBroadcastReceiver. The notification's pending
        // intents and onMediaButtonEvent send the same actions.
        val intentFilter = IntentFilter()
        intentFilter.addAction(CONTRACT.ACTION_PLAY_MUSIC)
        intentFilter.addAction(CONTRACT.ACTION_PAUSE_MUSIC)
        intentFilter.addAction(CONTRACT.ACTION_TOGGLE_MUSIC)
        intentFilter.addAction(CONTRACT.ACTION_PREVIOUS_MUSIC)
        intentFilter.addAction(CONTRACT.ACTION_NEXT_MUSIC)
        intentFilter.addAction(CONTRACT.ACTION_KILL_MUSIC_SERVICE)
        intentFilter.addAction(CONTRACT.ACTION_VOLUME_DOWN)
        intentFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        broadcastReceiver = MyBroadcastReceiver()
        registerReceiver(broadcastReceiver, intentFilter)
        // On every event, the listener first makes isPlaying match the player's real state, and
        // only then handles the event type.
        eventListener = MediaPlayer.EventListener { event: MediaPlayer.Event ->
            if (mediaPlayer?.isPlaying() == true && isPlaying.value == false) {
                isPlaying.postValue(true)
                sendBroadcast(Intent(CONTRACT.ACTION_KILL_VIDEO_SERVICE))
                sendBroadcast(Intent(CONTRACT.ACTION_KILL_NETWORK_SERVICE))
            } else if (isPlaying.value == true) {
                if (mediaPlayer?.isPlaying() == false) {
                    isPlaying.postValue(false)
                }
            }
            when (event.type) {
                MediaPlayer.Event.EndReached -> {
                    // The repeat mode is read when the track ends. A value of 0, or any value not
                    // listed below, does nothing.
                    when (
                        VionUtils.getRepeat(this)
                    ) {
                        0 -> {}
                        // gotoNext never wraps around. At the last queue entry nothing is
                        // selected, and playback ends there.
                        CONTRACT.REPEAT_MODE_ALL -> gotoNext()
                        // Setting the player's own media back on it and then calling play starts
                        // the same track again from the beginning.
                        CONTRACT.REPEAT_MODE_ONE -> {
                            run {
                                var media: Media? = null
                                val mediaPlayer = mediaPlayer
                                if (mediaPlayer != null) {
                                    media = mediaPlayer.media
                                    mediaPlayer.media = media
                                    media?.release()
                                }
                            }
                            mediaPlayer?.play()
                        }
                        // The random pick may land on the track that just ended.
                        CONTRACT.REPEAT_MODE_SHUFFLE -> selectShuffled()
                        // The track is reset in the same way as for repeat-one, but play is not
                        // called, so it stays loaded and stopped.
                        CONTRACT.REPEAT_MODE_NONE -> {
                            var media: Media? = null
                            val mediaPlayer = mediaPlayer
                            if (mediaPlayer != null) {
                                media = mediaPlayer.media
                                mediaPlayer.media = media
                                media?.release()
                            }
                        }
                    }
                }
                MediaPlayer.Event.EncounteredError -> {
                    VionUtils.showToast(this, "Sorry, Can't play this video !")
                    // MyBroadcastReceiver handles this broadcast by calling killService.
                    sendBroadcast(Intent(CONTRACT.ACTION_KILL_MUSIC_SERVICE))
                }
                MediaPlayer.Event.SeekableChanged -> if (mediaPlayer != null && !mediaPlayer!!.isSeekable) {
                    isSeekable.postValue(false)
                } else {
                    isSeekable.postValue(true)
                }
                // LibVLC reports time and length in milliseconds.
                MediaPlayer.Event.TimeChanged -> playerPosition.postValue(mediaPlayer?.time)
                MediaPlayer.Event.LengthChanged -> duration.postValue(mediaPlayer?.length)
            }
        }
        // This attaches the listener to a player made by the first attempt. A player made by the
        // retry attaches the listener inside the retry block.
        mediaPlayer?.setEventListener(eventListener)

        // Create a new MediaSession.
        mediaSession = MediaSessionCompat(this, "Vion")
        notificationManager = NotificationManagerCompat.from(this)
        val appName = getString(R.string.app_name)
        // The session created just above is released and replaced by one tagged with the app name.
        mediaSession?.release()
        mediaSession = MediaSessionCompat(this, appName)

        // Media button events from the session are routed to onMediaButtonEvent.
        val mediaSessionConnector = MediaSessionConnector(
            mediaSession!!
        )
        mediaSessionConnector.setMediaButtonEventHandler(this)
        // The connector needs a Player. Media buttons are handled by onMediaButtonEvent, not by
        // this ExoPlayer.
        val player: Player =
            SimpleExoPlayer.Builder(this).build()
        this.player = player
        mediaSessionConnector.setPlayer(player)
        // While playing, the notification also makes the service a foreground service. When
        // paused, stopForeground(false) leaves the notification visible but lets the service leave
        // the foreground.
        isPlaying.observe(this) { isPlaying: Boolean ->
            if (isPlaying) {
                mediaSession?.isActive = true
                showPlayingNotification()
            } else {
                // Both branches keep the session active, so media buttons still reach the service
                // while it is paused.
                mediaSession?.isActive = true
                showPausedNotification()
            }
        }
    }

    /**
     * The string is passed to LibVLC's Media constructor as a path, using this service's LibVLC
     * instance.
     */
    private fun getMedia(url: String): Media {
        return Media(libVLC, url)
    }

    /**
     * Builds the notification shown while paused, with Play at index 1. Compact view shows indices
     * 0 to 2 (Previous, Play, Next), so Close appears only in the expanded view. Nothing is posted
     * while no current song is loaded.
     */
    private fun showPausedNotification() {
        if (currentSong != null && currentSong!!.value != null) {
            val currentSong = currentSong!!.value
            val title = currentSong!!.name
            // Example: with timesPlayed 3, the text reads "played 3 times".
            val text = "played " + currentSong.timesPlayed + " times"
            val bigPicture =
                BitmapFactory.decodeResource(resources, R.drawable.jungle)
            val context: Context = this
            val notification = NotificationCompat.Builder(context, "Now playing")
                .setSmallIcon(R.drawable.ic_pause_small)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(bigPicture)
                .addAction(R.drawable.ic_previous, "Previous", getPreviousIntent(context))
                .addAction(R.drawable.ic_play_small, "Play", getPlayIntent(context))
                .addAction(R.drawable.ic_next, "Next", getNextIntent(context))
                .addAction(R.drawable.ic_close, "Close", getCloseIntent(context))
                .setStyle(
                    MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mediaSession?.sessionToken)
                )
                .setContentIntent(getContentIntent(context))
                .setSubText(currentSong.folderName)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSound(null)
                .build()
            // Both notification methods use id 1, so each one replaces the other instead of
            // stacking.
            notificationManager?.notify(1, notification)
            stopForeground(false)
        }
    }

    /**
     * Mirrors showPausedNotification but puts Pause at index 1. It also calls startForeground with
     * the same id-1 notification.
     */
    private fun showPlayingNotification() {
        if (currentSong != null && currentSong!!.value != null) {
            val currentSong = currentSong!!.value
            val title = currentSong!!.name
            val text = "played " + currentSong.timesPlayed + " times"
            val bigPicture =
                BitmapFactory.decodeResource(resources, R.drawable.jungle)
            val context: Context = this
            val notification = NotificationCompat.Builder(context, "Now playing")
                .setSmallIcon(R.drawable.ic_play_small)
                .setContentTitle(title)
                .setContentText(text)
                .setLargeIcon(bigPicture)
                .addAction(R.drawable.ic_previous, "Previous", getPreviousIntent(context))
                .addAction(R.drawable.ic_pause_small, "Pause", getPauseIntent(context))
                .addAction(R.drawable.ic_next, "Next", getNextIntent(context))
                .addAction(R.drawable.ic_close, "Close", getCloseIntent(context))
                .setStyle(
                    MediaStyle()
                        .setShowActionsInCompactView(0, 1, 2)
                        .setMediaSession(mediaSession!!.sessionToken)
                )
                .setContentIntent(getContentIntent(context))
                .setSubText(currentSong.folderName)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSound(null)
                .build()
            notificationManager?.notify(1, notification)
            startForeground(1, notification)
        }
    }

    private fun getMediaSource(url: String): MediaSource {
        val dataSourceFactory: DataSource.Factory =
            DefaultDataSourceFactory(this, "exoplayer-codelab")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(MediaItem.fromUri(Uri.parse(url)))
    }

    override fun onBind(intent: Intent): IBinder {
        // Calling super lets LifecycleService advance its lifecycle on bind. The LiveData
        // observers registered with this service as owner depend on that lifecycle state.
        super.onBind(intent)
        return binder
    }

    /**
     * Left empty, so removing the app's task does not stop playback from here.
     */
    override fun onTaskRemoved(intent: Intent?) {
    }

    /**
     * The receiver is unregistered before the player is released. The catch covers a receiver that
     * was never registered. The session, its player and LibVLC go with the service.
     */
    override fun onDestroy() {
        super.onDestroy()
        player?.release()
        mediaSession?.release()
        try {
            unregisterReceiver(broadcastReceiver)
            mediaPlayer?.pause()
            mediaPlayer?.release()
        } catch (e: Exception) {
        }
        // LibVLC is released after the player that was created from it.
        libVLC?.release()
    }

    /**
     * Bound clients read service to reach the LiveData fields and the public control methods.
     */
    inner class MyBinder : Binder() {
        val service: CustomMusicService
            get() = this@CustomMusicService
    }

    inner class MyBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                CONTRACT.ACTION_PLAY_MUSIC -> {
                    // Each play request builds a new focus request and asks for AUDIOFOCUS_GAIN.
                    // The player starts only if focus is granted. Otherwise the user sees a toast
                    // and nothing plays.
                    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
                    playbackAttributes = AudioAttributesCompat.Builder()
                        .setUsage(AudioAttributesCompat.USAGE_MEDIA)
                        .setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
                        .build()
                    focusRequest = AudioFocusRequestCompat.Builder(
                        AudioManagerCompat.AUDIOFOCUS_GAIN
                    )
                        .setAudioAttributes(playbackAttributes ?: return)
                        .setWillPauseWhenDucked(true)
                        .setOnAudioFocusChangeListener(this@CustomMusicService)
                        .build()
                    val focusRequestResult = AudioManagerCompat.requestAudioFocus(
                        audioManager!!,
                        focusRequest!!
                    )
                    if (focusRequestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        mediaPlayer?.play()
                    } else {
                        VionUtils.showToast(this@CustomMusicService, "audio focus not granted")
                    }
                }
                // The pause is wrapped in try so that a failing player call still reaches the
                // focus handling below.
                CONTRACT.ACTION_PAUSE_MUSIC -> {
                    try {
                        mediaPlayer?.pause()
                    } catch (e: Throwable) {
                    }
                    val audioManager = audioManager
                    val focusRequest = focusRequest
                    // A user pause, or a permanent loss, has playOnFocus false, so focus is given
                    // up. The null checks cover a pause that arrives before any play has built a
                    // request.
                    if (!playOnFocus && audioManager != null && focusRequest != null) {
                        AudioManagerCompat.abandonAudioFocusRequest(audioManager, focusRequest)
                    }
                }
                CONTRACT.ACTION_TOGGLE_MUSIC -> {
                    toggle()
                }
                CONTRACT.ACTION_KILL_MUSIC_SERVICE -> {
                    killService()
                }
                CONTRACT.ACTION_PREVIOUS_MUSIC -> {
                    VionUtils.log("action previous")
                    gotoPrevious()
                }
                CONTRACT.ACTION_VOLUME_DOWN -> {
                    // Volume down is only logged, with no effect on playback.
                    VionUtils.log("ACTION VOLUME DOWN NOW")
                }
                AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
                    VionUtils.showToast(this@CustomMusicService, "Handset detached")
                    // Unplugging headphones pauses through the same broadcast path, so the focus
                    // rules of ACTION_PAUSE_MUSIC apply.
                    sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_MUSIC))
                }
                CONTRACT.ACTION_NEXT_MUSIC -> {
                    VionUtils.log("action next")
                    gotoNext()
                }
            }
        }
    }

    /**
     * Decides from the player's real state, then sends a broadcast instead of calling the player
     * directly, so play still goes through the focus request. Nothing happens while mediaPlayer is
     * null.
     */
    fun toggle() {
        try {
            if (mediaPlayer != null) {
                if (mediaPlayer!!.isPlaying()) {
                    sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_MUSIC))
                } else {
                    sendBroadcast(Intent(CONTRACT.ACTION_PLAY_MUSIC))
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Runs on the IO dispatcher and reads the LiveData values there. The first queue entry whose
     * id matches the current song counts as current. Example: queue ids [5, 8, 9] and current 8
     * give index 1, so entry 9 is chosen. Current 9 gives index 2, and since 3 is not less than 3,
     * nothing happens. A current song missing from the queue also does nothing.
     */
    fun gotoNext() {
        CoroutineScope(Dispatchers.IO).launch {
            if (currentSong == null || currentSong!!.value == null || queue == null || queue!!.value == null) {
                return@launch
            }
            var currentIndex = -1
            for (i in queue!!.value!!.indices) {
                if (currentSong!!.value!!.id == queue!!.value!![i].id) {
                    currentIndex = i
                    break
                }
            }
            if (currentIndex != -1) {
                if (currentIndex + 1 < queue!!.value!!.size) {
                    try {
                        val next = queue!!.value!![currentIndex + 1]
                        // This only hands the chosen entry to QueueUpdater. New media is loaded
                        // only when the currentSong observer sees a different path.
                        QueueUpdater.setIsPlaying(this@CustomMusicService, next, null)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Picks an index in 0 until size. For a queue of 4, that is 0 to 3. It returns early on an
     * empty queue or when no song is current.
     */
    fun selectShuffled() {
        CoroutineScope(Dispatchers.IO).launch {
            val size = queue?.value?.size ?: return@launch
            if (size <= 0) {
                return@launch
            }
            val rand = (0 until size).random()
            if (currentSong?.value == null || queue?.value == null) {
                return@launch
            }
            try {
                val next = queue!!.value!![rand]
                QueueUpdater.setIsPlaying(this@CustomMusicService, next, null)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Example: queue ids [5, 8, 9] and current 8 give index 0, so entry 5 is chosen. Current 5
     * gives -1, so nothing happens.
     */
    fun gotoPrevious() {
        CoroutineScope(Dispatchers.IO).launch {
            if (currentSong == null || currentSong!!.value == null || queue == null || queue!!.value == null) {
                return@launch
            }
            // The last matching entry in the queue is taken as the current one
            var currentIndex = -1
            for (i in queue!!.value!!.indices) {
                if (currentSong!!.value!!.id == queue!!.value!![i].id) {
                    currentIndex = i
                }
            }
            if (currentIndex != -1) {
                val index = currentIndex - 1
                if (index > -1) {
                    try {
                        val previous = queue!!.value!![index]
                        QueueUpdater.setIsPlaying(this@CustomMusicService, previous, null)
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    /**
     * Setting the field to null turns later mediaPlayer?. calls into no-ops. stopForeground(true)
     * also removes the notification, and stopSelf leads to onDestroy once no client is still
     * bound.
     */
    fun killService() {
        try {
            mediaPlayer?.pause()
        } catch (e: Throwable) {
        }
        try {
            mediaPlayer?.release()
            mediaPlayer = null
        } catch (e: Throwable) {
        }
        stopForeground(true)
        stopSelf()
    }

    override fun onAudioFocusChange(focusChange: Int) {
        when (focusChange) {
            // A permanent loss clears playOnFocus, so the pause that follows also abandons focus
            // and a later gain will not resume playback.
            AudioManager.AUDIOFOCUS_LOSS -> {
                playOnFocus = false
                sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_MUSIC))
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                // Playback resumes only when the preceding loss was transient and the player was
                // playing at that moment.
                if (playOnFocus) {
                    sendBroadcast(Intent(CONTRACT.ACTION_PLAY_MUSIC))
                }
                playOnFocus = false
            }
            // A short loss pauses (ducking too, as the request asks) and keeps the focus request,
            // so the gain that follows resumes what was playing.
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                playOnFocus = mediaPlayer?.isPlaying == true
                sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_MUSIC))
            }
        }
    }

    /**
     * Only ACTION_UP triggers an action. Down events still return true, so the connector never
     * handles them itself. Play-pause maps to the toggle action, play to play and pause to pause.
     * The method returns false only when the intent carries no key event.
     */
    override fun onMediaButtonEvent(player: Player, mediaButtonEvent: Intent): Boolean {
        val event: KeyEvent? = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
        if (event == null) {
            return false
        }
        if (event.action == KeyEvent.ACTION_UP) {
            // Keys not listed here, and every down event, do nothing but still return true.
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_TOGGLE_MUSIC))
                }
                KeyEvent.KEYCODE_MEDIA_PLAY -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_PLAY_MUSIC))
                }
                KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_MUSIC))
                }
                KeyEvent.KEYCODE_MEDIA_PREVIOUS -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_PREVIOUS_MUSIC))
                    VionUtils.log("onStartCommand $event")
                    return true
                }
                KeyEvent.KEYCODE_MEDIA_NEXT -> {
                    sendBroadcast(Intent(CONTRACT.ACTION_NEXT_MUSIC))
                    VionUtils.log("onStartCommand $event")
                    return true
                }
            }
        }
        VionUtils.log("onStartCommand $event")
        return true
    }

    /**
     * Every broadcast intent here uses request code 1. PendingIntent identity compares the
     * intent's action, so the different actions still give distinct PendingIntents. getCloseIntent
     * and getKillServiceIntent build the same action and request code, so they resolve to the same
     * PendingIntent.
     */
    companion object {
        fun getContentIntent(context: Context): PendingIntent? {
            val intent = Intent(context, MusicActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // NEW_TASK is set because the activity is started from a notification, outside any
            // existing task.
            return PendingIntent.getActivity(context, 1, intent, VionUtils.immutable)
        }

        fun getPauseIntent(context: Context): PendingIntent? {
            val actionIntent = Intent()
            actionIntent.action = CONTRACT.ACTION_PAUSE_MUSIC
            return PendingIntent.getBroadcast(context, 1, actionIntent, VionUtils.immutable)
        }

        fun getPlayIntent(context: Context): PendingIntent? {
            val actionIntent = Intent()
            actionIntent.action = CONTRACT.ACTION_PLAY_MUSIC
            return PendingIntent.getBroadcast(context, 1, actionIntent, VionUtils.immutable)
        }

        fun getToggleIntent(context: Context): PendingIntent? {
            val actionIntent = Intent()
            actionIntent.action = CONTRACT.ACTION_TOGGLE_MUSIC
            return PendingIntent.getBroadcast(context, 1, actionIntent, VionUtils.immutable)
        }

        fun getPreviousIntent(context: Context): PendingIntent? {
            val actionIntent = Intent()
            actionIntent.action = CONTRACT.ACTION_PREVIOUS_MUSIC
            return PendingIntent.getBroadcast(context, 1, actionIntent, VionUtils.immutable)
        }

        fun getNextIntent(context: Context): PendingIntent? {
            val actionIntent = Intent()
            actionIntent.action = CONTRACT.ACTION_NEXT_MUSIC
            return PendingIntent.getBroadcast(context, 1, actionIntent, VionUtils.immutable)
        }

        fun getCloseIntent(context: Context): PendingIntent? {
            val actionIntent = Intent()
            actionIntent.action = CONTRACT.ACTION_KILL_MUSIC_SERVICE
            return PendingIntent.getBroadcast(context, 1, actionIntent, VionUtils.immutable)
        }

        fun getKillServiceIntent(context: Context): PendingIntent? {
            val actionIntent = Intent()
            actionIntent.action = CONTRACT.ACTION_KILL_MUSIC_SERVICE
            return PendingIntent.getBroadcast(context, 1, actionIntent, VionUtils.immutable)
        }
    }
}
