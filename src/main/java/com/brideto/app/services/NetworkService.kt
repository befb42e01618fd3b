/*
 * Plays the url held in the companion's network_url through LibVLC inside a lifecycle-aware
 * service, and exposes player state as LiveData to screens bound through VideoBinder. onCreate
 * builds the player, its event listener, the control receiver and a media session. onStartCommand
 * loads network_url when it differs from the last loaded url, then broadcasts the play action.
 * Play, pause, seek and kill requests arrive as broadcasts handled by MyBroadcastReceiver;
 * notification buttons, toggle() and focus changes also send broadcasts instead of calling the
 * player. Player events update the LiveData fields and save the position per url, and A/B repeat
 * runs as the ab runnable on the main-looper handler.
 */
package com.brideto.app.services

import android.app.Notification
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
import android.text.TextUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.MutableLiveData
import androidx.media.AudioAttributesCompat
import androidx.media.AudioFocusRequestCompat
import androidx.media.AudioManagerCompat

import com.brideto.app.core.CONTRACT
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.brideto.app.R
import com.brideto.app.abRepeat.ABListener
import com.brideto.app.core.VionUtils
import com.brideto.app.tabVideo.NetworkPlayerActivity

import org.apache.commons.io.FilenameUtils
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import org.videolan.libvlc.interfaces.IMedia

class NetworkService : LifecycleService(), AudioManager.OnAudioFocusChangeListener
{
	// A/B repeat points in player milliseconds; -1 means unset, and the runner loops only while
	// both are set.
	public var aTime:Long = -1L;
	public var bTime:Long = -1L;
	// Receives the target time of each seek action handled by the receiver.
	val timeSeeked: MutableLiveData<Long> = MutableLiveData(0L)
	val duration: MutableLiveData<Long> = MutableLiveData(0L)
	val position: MutableLiveData<Long> = MutableLiveData(0L)
	val abRepeat: MutableLiveData<Boolean> = MutableLiveData(false)
	val isSeekable: MutableLiveData<Boolean> = MutableLiveData(true)
	val name: MutableLiveData<String> = MutableLiveData("")
	private var mediaSession: MediaSessionCompat? = null
	private val binder = VideoBinder()
	val isPlaying: MutableLiveData<Boolean> = MutableLiveData(false)
	val playerPosition: MutableLiveData<Long> = MutableLiveData(0L)
	var videoWidth: Int = -1
	var videoHeight: Int = -1
	var vidWidth: MutableLiveData<Int> = MutableLiveData(0)
	var isBuffering: MutableLiveData<Boolean> = MutableLiveData(true)
	// Scale type that setCurrentRatio pushes to the player; changeRatio advances it one step at a
	// time.
	var ratio: MediaPlayer.ScaleType = MediaPlayer.ScaleType.SURFACE_BEST_FIT
	// Has no initial value, so observers get nothing until the first changeRatio call; the number
	// posted names the type being left, not the one applied.
	var ratioMode: MutableLiveData<Int> = MutableLiveData()
	// Only the flip matters: each setCurrentRatio posts the opposite of the current value, so
	// observers see a change on every call.
	var resetScale=MutableLiveData<Boolean>()
	var handler: Handler? = null
	// Each helper builds a broadcast PendingIntent for this service's receiver. They all use
	// request code 1, but their actions differ, so the system keeps them as distinct
	// PendingIntents.
	companion object
	{
		fun getPauseIntent(context: Context): PendingIntent?
		{
			val intent = Intent()
			intent.action = CONTRACT.ACTION_PAUSE_NETWORK_VIDEO
			return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
		}

		fun getPlayIntent(context: Context): PendingIntent?
		{
			val intent = Intent()
			intent.action = CONTRACT.ACTION_PLAY_NETWORK_VIDEO
			return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
		}

		fun getToggleIntent(context: Context): PendingIntent?
		{
			val intent = Intent()
			intent.action = CONTRACT.ACTION_TOGGLE_NETWORK_VIDEO
			return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
		}

		fun getPreviousIntent(context: Context): PendingIntent?
		{
			val intent = Intent()
			intent.action = CONTRACT.ACTION_PREVIOUS_VIDEO
			return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
		}

		fun getNextIntent(context: Context): PendingIntent?
		{
			val intent = Intent()
			intent.action = CONTRACT.ACTION_NEXT_VIDEO
			return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
		}

		fun getKillServiceIntent(context: Context): PendingIntent?
		{
			val intent = Intent()
			intent.action = CONTRACT.ACTION_KILL_NETWORK_SERVICE
			return PendingIntent.getBroadcast(context, 1, intent, VionUtils.immutable)
		}

		// Set by the caller before the service starts; onStartCommand loads it, the notifications
		// show it as their title, and the saved position uses it as a key prefix.
		var network_url = ""
	}

	// Example from the initial SURFACE_BEST_FIT: the first call posts 2 and moves to
	// SURFACE_FIT_SCREEN, and the next calls post 3, 4, 1 while moving to SURFACE_FILL,
	// SURFACE_ORIGINAL and back to SURFACE_BEST_FIT.
	fun changeRatio()
	{
		// Cycles through the scale types and reports the new mode to observers
		when (ratio)
		{
			MediaPlayer.ScaleType.SURFACE_ORIGINAL ->
			{
				ratioMode.postValue(1)
				ratio = MediaPlayer.ScaleType.SURFACE_BEST_FIT
			}
			MediaPlayer.ScaleType.SURFACE_BEST_FIT ->
			{
				ratioMode.postValue(2)
				ratio = MediaPlayer.ScaleType.SURFACE_FIT_SCREEN
			}
			MediaPlayer.ScaleType.SURFACE_FIT_SCREEN ->
			{
				ratioMode.postValue(3)
				ratio = MediaPlayer.ScaleType.SURFACE_FILL
			}
			MediaPlayer.ScaleType.SURFACE_FILL ->
			{
				ratioMode.postValue(4)
				ratio = MediaPlayer.ScaleType.SURFACE_ORIGINAL
			}
			else ->
			{
				ratio = MediaPlayer.ScaleType.SURFACE_BEST_FIT
			}
		}
		setCurrentRatio()
	}

	fun setCurrentRatio()
	{
		// A null value counts as true, so the first call posts false; with no player only the flag
		// flips.
		resetScale.postValue(!(resetScale.value ?: true))
		mediaPlayer?.setVideoScale(ratio)
	}

	var prefs: SharedPreferences? = null
	private var notificationManager: NotificationManagerCompat? = null
	override fun onCreate()
	{
		super.onCreate()
		// Main-looper handler that runs the A/B runnable; until onCreate it is null, so the A/B
		// calls post nothing.
		handler = Handler(mainLooper);
		prefs = VionUtils.getPrefs(this)
		notificationManager = NotificationManagerCompat.from(this)
		val args = ArrayList<String>()
		args.add("-vvv")
		// A player made by the retry below gets the same event listener.
		lateinit var eventListener: MediaPlayer.EventListener
		// If building the library or player throws, one retry runs after a one-second delay. That
		// lambda runs after onCreate has returned, when eventListener has already been assigned
		// below, so the lateinit is set by the time the lambda reads it.
		try
		{
			libV = LibVLC(this, args)
			mediaPlayer = MediaPlayer(libV)
		}
		catch (e: Throwable)
		{
			Handler().postDelayed({
				try
				{
					libV = LibVLC(this, args)
					mediaPlayer = MediaPlayer(libV)
					mediaPlayer?.setEventListener(eventListener)
				}
				catch (e: Throwable)
				{
					// By the time this retry fails, the receiver is registered, so the network
					// kill broadcast reaches killService.
					sendBroadcast(Intent(CONTRACT.ACTION_KILL_NETWORK_SERVICE))
					sendBroadcast(Intent(CONTRACT.ACTION_KILL_MUSIC_SERVICE))
				}
			}, 1000)
		}
		// Observed with the service as lifecycle owner, so it runs on the main thread for each
		// posted change. Playing shows the playing notification, which moves the service into the
		// foreground; pausing shows the paused one. Each change also republishes name as the last
		// path segment of network_url.
		isPlaying.observe(this) {
			isPlaying ->
			if (isPlaying)
			{
				mediaSession?.isActive = true
				showPlayingNotification()
			}
				else
			{
				mediaSession?.isActive = true
				showPausedNotification()
			}
			name.postValue(FilenameUtils.getName(network_url))
		}
		// Runs on every player event. Before looking at the event type, it reconciles isPlaying
		// with the player's actual state, so a start or stop is noticed whichever event arrives
		// with it.
		eventListener = MediaPlayer.EventListener { event: MediaPlayer.Event ->
			if (mediaPlayer != null
			&& mediaPlayer!!.isPlaying
			&& isPlaying.value == false
			)
			{
				// On the switch to playing, the music and video services are told to stop.
				isPlaying.postValue(true)
				sendBroadcast(Intent(CONTRACT.ACTION_KILL_MUSIC_SERVICE))
				sendBroadcast(Intent(CONTRACT.ACTION_KILL_VIDEO_SERVICE))
			}
				else
			if(isPlaying.value == true
			&& mediaPlayer != null
			&& !mediaPlayer!!.isPlaying)
			{
				isPlaying.postValue(false)
			}
			when (event.type)
			{
				MediaPlayer.Event.Buffering ->
				{
					isBuffering.postValue(true)
				}
				MediaPlayer.Event.Playing ->
				{
					if (!resumed)
					{
						resumed = true
					}
				}
				MediaPlayer.Event.EndReached ->
				{
					isBuffering.postValue(false)
					// Repeat ALL, SHUFFLE and NONE reload the same media without playing it. Only
					// REPEAT_MODE_ONE reloads and plays again, and any other repeat value does
					// nothing.
					val repeat = VionUtils.getRepeat(this@NetworkService)
					if (repeat == CONTRACT.REPEAT_MODE_ALL || repeat == CONTRACT.REPEAT_MODE_SHUFFLE || repeat == CONTRACT.REPEAT_MODE_NONE)
					{
						mediaPlayer?.let { it.media = it.media }
					}
					else
					if (repeat == CONTRACT.REPEAT_MODE_ONE)
					{
						mediaPlayer?.let { it.media = it.media }
						mediaPlayer?.play()
					}
				}
				MediaPlayer.Event.EncounteredError -> {
					// A playback error shows a toast and ends the service through its own kill
					// broadcast.
					VionUtils.showToast(this@NetworkService,getString(R.string.cant_play_vid))
					sendBroadcast(Intent(CONTRACT.ACTION_KILL_NETWORK_SERVICE))
				}
				MediaPlayer.Event.TimeChanged ->
				{
					isBuffering.postValue(false)
					// The key is network_url followed by _time. An empty url, or missing prefs or
					// player, skips the save, and write errors are ignored.
					position.postValue(mediaPlayer?.time)
					// Remembers the playback position for this url
					if (!TextUtils.isEmpty(network_url)
					&& prefs != null
					&& mediaPlayer != null
				)
					{
						try
						{
							prefs!!.edit().putLong(network_url + "_time", mediaPlayer!!.time)
								.apply()
						}
						catch (e: Throwable)
						{
						}
					}
				}
				MediaPlayer.Event.LengthChanged ->
				{
					duration.postValue(mediaPlayer?.length)
				}
				MediaPlayer.Event.SeekableChanged ->
				{
					isSeekable.postValue(mediaPlayer?.isSeekable)
				}
				else  ->
				{
				}
			}
		}
		// If creation failed, mediaPlayer is still null here, and the delayed retry attaches the
		// listener instead.
		mediaPlayer?.setEventListener(eventListener)

		val filter = IntentFilter()
		filter.addAction(CONTRACT.ACTION_PLAY_NETWORK_VIDEO)
		filter.addAction(CONTRACT.ACTION_PAUSE_NETWORK_VIDEO)
		filter.addAction(CONTRACT.ACTION_TOGGLE_NETWORK_VIDEO)
		filter.addAction(CONTRACT.ACTION_PREVIOUS_VIDEO)
		filter.addAction(CONTRACT.ACTION_NEXT_VIDEO)
		filter.addAction(CONTRACT.ACTION_SEEK_FORWARD)
		filter.addAction(CONTRACT.ACTION_SEEK_BACKWARD)
		filter.addAction(CONTRACT.ACTION_KILL_NETWORK_SERVICE)
		filter.addAction(CONTRACT.ACTION_KILL_APPLICATION)
		filter.addAction(CONTRACT.ACTION_STOP_BACKGROUND_PLAYING)
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
		filter.addAction(CONTRACT.ACTION_DOUBLE_TAP_SEEK_FORWARD)
		filter.addAction(CONTRACT.ACTION_DOUBLE_TAP_SEEK_BACKWARD)
		filter.addAction("state")
		broadcast =
			MyBroadcastReceiver()
		registerReceiver(broadcast, filter)
		mediaSession = MediaSessionCompat(this,"Nixon")
		MediaSessionConnector(mediaSession!!)
	}
	// Last url loaded into the player, so a repeated start with the same network_url neither
	// reloads nor broadcasts play.
	private var previousPath: String? = null
	private var resumed = true
	override fun onStartCommand(
		intent: Intent?,
		flags: Int,
		startId: Int
	): Int
	{
		// Example: the first start with url U finds previousPath null, so it loads U, remembers it
		// and broadcasts play, which goes through the receiver's audio focus request. A second
		// start with U skips all of this.
		if (network_url != previousPath)
		{
			resumed = false
			val media = getMedia(network_url)
			mediaPlayer?.media = media
			// The player holds its own reference to the media, so the local reference is released
			// right after the assignment.
			media.release()
			previousPath = network_url
			sendBroadcast(Intent(CONTRACT.ACTION_PLAY_NETWORK_VIDEO))
		}
		return super.onStartCommand(intent, flags, startId)
	}

	var libV: LibVLC? = null
	// Falls back to the bundled error asset when the source can't be opened
	private fun getMedia(videoPath:String): Media
	{
		return try
		{
			if (videoPath.contains("content://"))
			{
				val parcelFileDescriptor = contentResolver.openFileDescriptor(Uri.parse(videoPath), "r")
				val fileDescriptor = parcelFileDescriptor?.fileDescriptor
				Media(libV, fileDescriptor)
			}
			else
				if (videoPath.contains("file://"))
				{
					Media(libV, videoPath)
				}
				else
				Media(libV, Uri.parse(videoPath))
		}
		catch (e: Throwable)
		{
			Media(libV, assets.openFd("err.png"))
		}
	}

	// super.onBind lets LifecycleService dispatch its lifecycle event; its result is replaced by
	// the binder that hands clients this service.
	override fun onBind(intent: Intent): IBinder?
	{
		super.onBind(intent)
		return binder
	}

	private var broadcast: MyBroadcastReceiver? = null
	fun killService()
	{
		// Errors are swallowed so the service still stops if the player fails to release. A
		// released player is dropped, so a bound screen or a later broadcast can't reach it.
		try
		{
			mediaPlayer?.pause()
			mediaPlayer?.release()
			mediaPlayer = null
		}
		catch (e:Throwable)
		{

		}
		try
		{
			stopForeground(true)
			stopSelf()
		}
		catch (e:Throwable)
		{

		}
	}

	fun gotoNext()
	{
	}

	fun gotoPrevious()
	{

	}

	fun selectShuffled()
	{
	}

	override fun onDestroy()
	{
		// The A/B callbacks are removed and the player released before the LibVLC instance it was
		// created from.
		super.onDestroy()
		disableABRunner()
		mediaSession?.release()
		try
		{
			unregisterReceiver(broadcast)
			mediaPlayer?.pause()
			mediaPlayer?.release()
		}
		catch (e:Exception)
		{

		}
		libV?.release()
	}

	internal var audioManager: AudioManager? = null
	private var focusRequest: AudioFocusRequestCompat? = null
	private var playbackAttributes: AudioAttributesCompat? = null

	// Goes through broadcasts so that resuming still requests audio focus; a null player makes
	// this a no-op.
	fun toggle()
	{
		try
		{
			mediaPlayer?.let {
				if (mediaPlayer!!.isPlaying)
				{
					sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_NETWORK_VIDEO))
				}
					else
				{
					sendBroadcast(Intent(CONTRACT.ACTION_PLAY_NETWORK_VIDEO))
				}
			}
		}
		catch (e:Exception)
		{

		}
	}

	// Set when a transient focus loss paused playback; while it is true, pausing keeps the focus
	// request so the later gain can resume.
	private var playOnFocus = false

	// Pauses only when the background play setting is off.
	private fun stopBackgroundPlaying()
	{
		if (!VionUtils.getBackgroundPlay(this))
			sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_NETWORK_VIDEO))
	}
	// All control paths end here, so play always goes through the focus request and pause through
	// the focus release.
	inner class MyBroadcastReceiver: BroadcastReceiver()
	{
		override fun onReceive(context: Context?, intent: Intent?)
		{
			when(intent?.action) {
				CONTRACT.ACTION_TOGGLE_NETWORK_VIDEO -> {
					toggle()
				}
				CONTRACT.ACTION_PLAY_NETWORK_VIDEO -> {
					// The audio manager, attributes and focus request are rebuilt on each play
					// request. Playback starts only when focus is granted; otherwise a toast is
					// shown and the player is left alone.
					audioManager = getSystemService(AUDIO_SERVICE) as AudioManager?
					playbackAttributes = AudioAttributesCompat.Builder()
						.setUsage(AudioAttributesCompat.USAGE_MEDIA)
						.setContentType(AudioAttributesCompat.CONTENT_TYPE_MUSIC)
						.build()
					val attributes = playbackAttributes ?: return
					focusRequest =
						AudioFocusRequestCompat.Builder(AudioManagerCompat.AUDIOFOCUS_GAIN)
							.setAudioAttributes(attributes)
							.setWillPauseWhenDucked(true)
							.setOnAudioFocusChangeListener(this@NetworkService)
							.build()
					if (AudioManagerCompat.requestAudioFocus(audioManager!!, focusRequest!!)
						== AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
					{
						mediaPlayer?.play()
					}
						else
					{
						VionUtils.showToast(this@NetworkService,getString(R.string.audio_focus_fail))
					}
				}
				// The platform sends this when audio is about to move to the speaker, such as when
				// headphones are unplugged.
				AudioManager.ACTION_AUDIO_BECOMING_NOISY -> {
					VionUtils.showToast(this@NetworkService,getString(R.string.headset_detached))
					sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_NETWORK_VIDEO))
				}
				"state" -> {
					sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_NETWORK_VIDEO))
				}
				CONTRACT.ACTION_DOUBLE_TAP_SEEK_FORWARD -> {
					var now: Long? = null
					// Double-tap seeks move 10000 ms. Every seek action needs a length over 500 ms
					// and a time over 1 ms. Example: at 30000 this jumps to 40000 and posts 40000
					// to timeSeeked.
					if(mediaPlayer != null && (mediaPlayer?.length ?: 0L) > 500 && (mediaPlayer?.time ?: 0L) > 1)
					{
						now = mediaPlayer?.time?.plus(10000)
						if (now != null)
						{
							mediaPlayer?.time = now
							timeSeeked.postValue(now)
						}
					}

				}
				CONTRACT.ACTION_PAUSE_NETWORK_VIDEO -> {
                    try {
                        mediaPlayer?.pause()
                    } catch (e: Throwable) { }
					// Focus is abandoned unless a transient loss caused this pause, so the
					// matching gain can still reach onAudioFocusChange.
					if (!playOnFocus && audioManager != null && focusRequest != null) {
						AudioManagerCompat.abandonAudioFocusRequest(audioManager!!, focusRequest!!)
					}
				}
				CONTRACT.ACTION_KILL_NETWORK_SERVICE, CONTRACT.ACTION_KILL_APPLICATION -> {
					killService()
				}
				CONTRACT.ACTION_STOP_BACKGROUND_PLAYING -> {
					stopBackgroundPlaying()
				}
				CONTRACT.ACTION_SEEK_FORWARD -> {
					var now: Long? = null
					// Single steps move 500 ms: from 30000 this lands at 30500.
					if(mediaPlayer != null && (mediaPlayer?.length ?: 0L) > 500 && (mediaPlayer?.time ?: 0L) > 1)
					{
						now = mediaPlayer?.time?.plus(500)
						if (now != null)
						{
							mediaPlayer?.time = now
							timeSeeked.postValue(now)
						}
					}

				}
				CONTRACT.ACTION_SEEK_BACKWARD -> {
					var now: Long? = null
					// From 30000 this lands at 29500.
					if(mediaPlayer != null && (mediaPlayer?.length ?: 0L) > 500 && (mediaPlayer?.time ?: 0L) > 1)
					{
						now = mediaPlayer?.time?.minus(500)
						if (now != null)
						{
							mediaPlayer?.time = now
							timeSeeked.postValue(now)
						}
					}

				}
				CONTRACT.ACTION_PREVIOUS_VIDEO -> {
					gotoPrevious()
				}
				CONTRACT.ACTION_NEXT_VIDEO -> {
					gotoNext()
				}
				CONTRACT.ACTION_DOUBLE_TAP_SEEK_BACKWARD -> {
					var now: Long? = null
					if(mediaPlayer != null && (mediaPlayer?.length ?: 0L) > 500 && (mediaPlayer?.time ?: 0L) > 1)
					{
						now = mediaPlayer?.time?.minus(10000)
						if (now != null)
						{
							mediaPlayer?.time = now
							timeSeeked.postValue(now)
						}
					}
				}
			}
		}

	}

	// Bound clients get the service through this to observe its LiveData and call its methods.
	inner class VideoBinder : Binder() {
		val service: NetworkService get() = this@NetworkService
	}

	private var abListener: ABListener? = null
	var mediaPlayer: MediaPlayer? = null

	// A null uri is ignored; otherwise the file is added as a subtitle track and selected.
	fun addSubtitles(uri: Uri?)
	{
		if (uri != null)
		mediaPlayer?.addSlave(IMedia.Slave.Type.Subtitle,uri,true)
	}

	// Uses id 2, the same id as the playing notification, so it replaces that one in place. With
	// background play off, stopForeground leaves the foreground and removes the notification; with
	// it on, the paused notification stays.
	private fun showPausedNotification()
	{
		val title = network_url
		val text = ""
		val notification: Notification = NotificationCompat.Builder(
			this,
			"Background playing"
		)
			.setSmallIcon(R.drawable.ic_pause_small)
			.setContentTitle(title)
			.setContentText(text)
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
			.setContentIntent(contentIntent)
			.setSubText("from network url")
			.setPriority(NotificationCompat.PRIORITY_MIN) // make it silent
			.setSound(null)
			.build()
		notificationManager?.notify(2, notification)
		stopForeground(!VionUtils.getBackgroundPlay(this))
	}

	// Built on each access; tapping a notification opens NetworkPlayerActivity in a new task.
	private val contentIntent: PendingIntent?
		get() {
			val contentIntent = Intent(this, NetworkPlayerActivity::class.java)
			contentIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
			return PendingIntent.getActivity(this, 1, contentIntent, VionUtils.immutable)
		}


	// Posts id 2, cancels id 1, and makes id 2 the foreground notification while playing.
	private fun showPlayingNotification()
	{
		val title = network_url
		val text = "From network url"
		val notification: Notification = NotificationCompat.Builder(
			this,
			"Background playing"
		)
			.setSmallIcon(R.drawable.ic_play_small)
			.setContentTitle(title)
			.setContentText(text)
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
			.setContentIntent(contentIntent)
			.setPriority(NotificationCompat.PRIORITY_MIN) // make it silent
			.setSound(null)
			.build()
		notificationManager?.notify(2, notification)
		notificationManager?.cancel(1)
		startForeground(2, notification)
	}

	override fun onAudioFocusChange(focusChange: Int)
	{
		// Every AUDIOFOCUS_LOSS variant is negative and every gain is positive, so any focus loss
		// pauses. This includes a loss where ducking would be allowed. After a short loss the focus
		// request is kept, so the gain that follows resumes what was playing.
		if (focusChange <= 0) {
			// Example: a transient loss (-2) while playing sets playOnFocus, pauses and keeps
			// focus; the next gain (1) clears the flag and broadcasts play. A permanent loss (-1)
			// leaves playOnFocus false, so that pause also abandons focus.
			playOnFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS && mediaPlayer?.isPlaying == true
			sendBroadcast(Intent(CONTRACT.ACTION_PAUSE_NETWORK_VIDEO))
		}
		else if (playOnFocus) {
			playOnFocus = false
			sendBroadcast(Intent(CONTRACT.ACTION_PLAY_NETWORK_VIDEO))
		}
	}

	fun setABListener(abListener: ABListener)
	{
		this.abListener = abListener
	}

	// Example: with B at 20000 and the player at 25000, A becomes 20000 and B becomes 25000.
	// Without a player, A becomes -1 and the runner is disabled.
	fun setANow() {
		// A set after B swaps the two points
		if (mediaPlayer?.time != null && mediaPlayer?.time!! > bTime && bTime != -1L) {
			aTime = bTime
			bTime = mediaPlayer?.time!!
		}
		else
		{
			aTime = mediaPlayer?.time ?: -1
		}
		abListener?.run { setATime(aTime); setBTime(bTime) }
		enableABRunner()
	}

	// While A is unset (-1), no non-negative time is below it, so B takes the current time.
	// Example: with A at 30000 and the player at 10000, B becomes 30000 and A becomes 10000.
	fun setBNow() {
		// B set before A swaps the two points
		if (mediaPlayer?.time != null && mediaPlayer?.time!! < aTime) {
			bTime = aTime
			aTime = mediaPlayer?.time!!
		}
		else
		{
			bTime = mediaPlayer?.time ?: -1
		}
		abListener?.run { setATime(aTime); setBTime(bTime) }
		enableABRunner()
	}

	// Called after each point change; once both points are set, the first check runs a second
	// later.
	fun enableABRunner()
	{
		if (aTime != -1L && bTime != -1L)
		{
			// A pending run of ab is dropped first, so only one loop reposts itself every 1000 ms.
			handler?.removeCallbacks(ab)
			handler?.postDelayed(ab,1000)
		}
			else
		{
			disableABRunner()
		}
	}

	// Removes every callback and message on the handler, including any pending ab run.
	fun disableABRunner()
	{
		handler?.removeCallbacksAndMessages(null)
	}

	// Jumps back to A once playback passes B, checked every second
	val ab: Runnable = Runnable {
		// Turning abRepeat off makes the next run reset both points to -1, report them and return
		// without reposting, which ends the loop.
		abRepeat.apply {
			if (value == false) {
				aTime = -1
				bTime = -1
				abListener?.setATime(aTime)
				abListener?.setBTime(bTime)
				return@Runnable
			}
		}
		if (aTime != -1L && bTime != -1L) {
			// Example: with A at 5000 and B at 9000, a check at 9400 seeks back to 5000. Because
			// checks are a second apart, playback can pass B by up to about a second.
			if ((mediaPlayer?.time ?: 0L) >= bTime) {
				mediaPlayer?.time = aTime

			}
		}

		// Reposts even while a point is unset, so the loop runs until disableABRunner or the
		// abRepeat check stops it.
		handler?.postDelayed(ab,1000)

	}
}
