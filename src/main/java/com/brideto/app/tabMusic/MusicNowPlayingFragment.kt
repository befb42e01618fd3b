/*
 * Shows the music now-playing screen and keeps it in step with CustomMusicService. onStart starts
 * the service, onResume binds to it, and onStop unbinds. Once the binder arrives, onConnected
 * observes the service's LiveData to drive the play icon, the spinning artwork, the song details
 * and the seek bar. Previous, toggle, next and show-queue are sent as CONTRACT broadcasts, while
 * seeking calls the service's player directly. The repeat mode is stored through VionUtils, and
 * its icon is refreshed by setProperIcon.
 */
package com.brideto.app.tabMusic

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.brideto.app.core.CONTRACT
import com.bumptech.glide.Glide
import com.brideto.app.R
import com.brideto.app.core.BaseFragment
import com.brideto.app.core.SleepTimerDialog
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.services.CustomMusicService
import com.brideto.app.tabVideo.dialogs.PlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.PropertiesDialogVideo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class MusicNowPlayingFragment : BaseFragment() {
    private var param1: String? = null
    private var param2: String? = null

    lateinit var btnBack: ImageView
    lateinit var btnMore: ImageView
    lateinit var btnList: ImageView
    lateinit var btnFavourite: ImageView
    lateinit var tvElapsed: TextView
    lateinit var tvTotal: TextView
    lateinit var tvName: TextView
    lateinit var btnInfo: ImageView
    lateinit var btnShuffle: ImageView
    lateinit var btnSleepTimer: ImageView
    lateinit var btnPrevious: ImageView
    lateinit var btnToggle: ImageView
    lateinit var btnNext: ImageView
    lateinit var btnEqualizer: ImageView
    lateinit var seekBar: SeekBar
    var ivLogo: ImageView? = null

    private var musicService: CustomMusicService? = null
    /**
     * Holds the id of the song on screen, with -1 meaning none yet; the favourite handler does
     * nothing while it is -1 or null.
     */
    var currentId: Int? = -1

    /**
     * musicService is only set here, so every `musicService?.` call made before binding completes
     * does nothing.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder) {
            val binder = service as CustomMusicService.MyBinder
            musicService = binder.service

            onConnected()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            musicService = null
        }

    }

    private fun onConnected() {
        VionUtils.log("SERVICE CONNNECTED")

        // Observers are tied to viewLifecycleOwner, so they stop updating once the fragment's view
        // is destroyed.
        musicService?.isPlaying?.observe(viewLifecycleOwner){
            if(it){
                btnToggle.setImageResource(R.drawable.ic_pause)
                // Pivots at half the view's own width and height, so the artwork turns around its
                // centre, one full turn every 15 seconds until it is cleared.
                val rotateAnim = RotateAnimation(
                    0.0f, 360.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    repeatCount = Animation.INFINITE  // Repeat indefinitely
                    duration = 15000L        // Duration of each rotation in milliseconds
                }

                // Apply the animation to the image view
                ivLogo?.startAnimation(rotateAnim)
            } else{
                btnToggle.setImageResource(R.drawable.ic_play)
                ivLogo?.clearAnimation()
            }
        }

        musicService?.currentSong?.observe(viewLifecycleOwner){
            // A null song gives null id, name and total text, and it leaves seekBar.max at its old
            // value.
            currentId = it?.id
            tvName.text = it?.name
            tvTotal.text = it?.duration?.let { duration -> VionUtils.formatMillis(duration) }
            // The maximum is in the same milliseconds as playerPosition and setTime. For example,
            // a 215000 ms song gives a bar of 0 to 215000.
            it?.duration?.toInt()?.let { duration -> seekBar.max = duration }

            ivLogo?.let { logo ->
                Glide.with(this).load(it?.albumArt)
                    .placeholder(R.drawable.placeholder_audio)
                    .into(logo)
            }

            // The listener is set again on every emission so that the dialog shows the song
            // captured at that moment.
            btnInfo.setOnClickListener { _ ->
                PropertiesDialogVideo(requireActivity(),
                    activity?.windowManager
                ).apply {
                    setItem(it)
                    show()
                }
            }

            if(it?.isFavourite == true){
                btnFavourite.setImageResource(R.drawable.ic_favorite)
            } else{
                btnFavourite.setImageResource(R.drawable.ic_not_favourite)
            }
        }
        musicService?.playerPosition?.observe(viewLifecycleOwner){
            // Updating progress from code fires onProgressChanged with fromUser false, so it does
            // not trigger a seek.
            seekBar.progress = it.toInt()
            tvElapsed.text = VionUtils.formatMillis(it)
        }

        try {
            // Only logs state changes; any exception thrown while registering is swallowed.
            musicService?.playerState?.observe(viewLifecycleOwner){
                VionUtils.log("state changed= "+it)
            }
        } catch (e : Exception){}

        btnShuffle.setOnClickListener {
            try {
                val repeat = VionUtils.getRepeat(requireContext())

                // Each tap cycles NONE → SHUFFLE → ONE → ALL → NONE. An unknown stored value
                // resets to NONE.
                val newRepeat = when(repeat){
                    CONTRACT.REPEAT_MODE_ALL -> CONTRACT.REPEAT_MODE_NONE
                    CONTRACT.REPEAT_MODE_ONE -> CONTRACT.REPEAT_MODE_ALL
                    CONTRACT.REPEAT_MODE_SHUFFLE -> CONTRACT.REPEAT_MODE_ONE
                    CONTRACT.REPEAT_MODE_NONE -> CONTRACT.REPEAT_MODE_SHUFFLE
                    else -> CONTRACT.REPEAT_MODE_NONE
                }

                // The new mode is stored before the icon changes, so the icon always matches what
                // getRepeat will return next.
                VionUtils.storeRepeat(requireContext(),newRepeat)
                setProperIcon(newRepeat)
            } catch (e : Exception){}
        }

        btnList.setOnClickListener {
            context?.sendBroadcast(Intent(CONTRACT.ACTION_SHOW_MUSIC_QUEUE))
        }

        // These buttons act only through broadcasts with CONTRACT actions; the view waits for
        // isPlaying and currentSong to change rather than updating itself.
        btnPrevious.setOnClickListener {
            Intent().apply {
                action = CONTRACT.ACTION_PREVIOUS_MUSIC
                activity?.sendBroadcast(this)
            }
        }

        btnToggle.setOnClickListener {
            Intent().apply {
                action = CONTRACT.ACTION_TOGGLE_MUSIC
                activity?.sendBroadcast(this)
            }
        }

        btnNext.setOnClickListener {
            Intent().apply {
                action = CONTRACT.ACTION_NEXT_MUSIC
                activity?.sendBroadcast(this)
            }
        }

        btnEqualizer.setOnClickListener {
            // This check stops requireActivity from throwing when the fragment is detached.
            if(activity == null) return@setOnClickListener

            VionUtils.openEqualizer(
                requireActivity() as AppCompatActivity,0
            )
        }

        btnFavourite.setOnClickListener {
            // The database toggle runs on the IO dispatcher. The button icon is only updated later
            // through the currentSong observer.
            CoroutineScope(Dispatchers.IO).launch {
                if(context == null || currentId == null || currentId == -1) return@launch

                VionUtils.log("context is not null, current id is "+currentId)
                // currentId is re-read here after the null and -1 check, so it relies on no other
                // thread clearing it in between.
                VionDatabase.getInstance(requireContext()).DAO.toggleFavourite(currentId!!)

            }

        }


        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener{
            override fun onProgressChanged(
                seekBar: SeekBar?,
                progress: Int,
                fromUser: Boolean
            ) {
                // Only drags by the user seek the player; the value passed is the progress in
                // milliseconds.
                if(fromUser) musicService?.mediaPlayer?.setTime(progress.toLong())
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }

        })

    }

    /**
     * A value outside the four CONTRACT modes leaves the current icon unchanged.
     */
    fun setProperIcon(newStatus : Int){
        when(newStatus){
            CONTRACT.REPEAT_MODE_ALL -> btnShuffle.setImageResource(R.drawable.ic_repeat_all)
            CONTRACT.REPEAT_MODE_ONE -> btnShuffle.setImageResource(R.drawable.ic_repeat_one)
            CONTRACT.REPEAT_MODE_SHUFFLE -> btnShuffle.setImageResource(R.drawable.ic_shuffle)
            CONTRACT.REPEAT_MODE_NONE -> btnShuffle.setImageResource(R.drawable.ic_repeat_off)
        }
    }

    /**
     * Must run before onConnected, since that method touches the lateinit views.
     */
    fun getRefs(view : View){
        btnBack = view.findViewById(R.id.btn_back)
        btnMore = view.findViewById(R.id.btn_more)
        btnList = view.findViewById(R.id.btn_list)
        btnFavourite = view.findViewById(R.id.btn_favourite)
        tvElapsed = view.findViewById(R.id.tv_time_elapsed)
        tvTotal = view.findViewById(R.id.tv_time_total)
        tvName = view.findViewById(R.id.tv_name)
        // Selecting the name view allows it to scroll if its layout enables marquee ellipsizing.
        tvName.isSelected = true
        btnInfo = view.findViewById(R.id.btn_info)
        btnShuffle = view.findViewById(R.id.btn_shuffle)
        btnSleepTimer = view.findViewById(R.id.btn_timer)
        btnPrevious = view.findViewById(R.id.btn_previous)
        btnToggle = view.findViewById(R.id.btn_toggle)
        btnNext = view.findViewById(R.id.btn_next)
        btnEqualizer = view.findViewById(R.id.btn_equalizer)
        seekBar = view.findViewById(R.id.seekbar)
        ivLogo = view.findViewById(R.id.iv_logo)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        getRefs(view)

        try {
            // If reading the stored mode fails, the error is ignored and the layout's default icon
            // stays.
            setProperIcon(VionUtils.getRepeat(requireContext()))
        } catch(e : Exception){

        }

        btnSleepTimer.setOnClickListener {
            SleepTimerDialog().show(parentFragmentManager,"")
        }

        btnMore.setOnClickListener {
            // Anchors the menu to the artwork. The menu is shown before its listener is attached,
            // which still works because taps arrive later.
            PopupMenu(context,ivLogo).apply {
                this.inflate(R.menu.now_playing_popup)
                show()

                setOnMenuItemClickListener {
                    when(it.itemId){
                        R.id.item_share -> {
                            // Share and add-to-playlist act on the service's current song and do
                            // nothing when nothing is loaded or the service is not bound.
                            musicService?.currentSong?.value?.let { song -> VionUtils.shareFiles(context as Activity,listOf(song)) }
                        }

                        R.id.item_add_to_playlist -> {
                            musicService?.currentSong?.value?.let { song ->
                                PlaylistsDialogVideo(song.id,song).show(
                                    (context as AppCompatActivity).supportFragmentManager,""
                                )
                            }
                        }

                        else -> {}
                    }

                    // Returning true marks every item as handled, including unmatched ones.
                    true
                }
            }

        }

        // Back is delegated to the activity's back handling.
        btnBack.setOnClickListener { activity?.onBackPressed() }
    }
    override fun onStart() {
        super.onStart()

        // Starting the service, not only binding to it, keeps it running after onStop unbinds.
        Intent(activity as Context, CustomMusicService::class.java).apply {
            activity?.startService(this)
        }
    }

    override fun onResume() {
        super.onResume()

        Intent(activity as Context, CustomMusicService::class.java).apply {
            // BIND_AUTO_CREATE creates the service if it is not already running. onConnected then
            // runs after each new connection.
            activity?.bindService(this,connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()

        try {
            // unbindService throws when the connection is not registered; the empty catch keeps
            // onStop from crashing.
            activity?.unbindService(connection)
        } catch (e : Exception){

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Reads back the two strings that newInstance packed into the arguments.
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun getLayout(): Int {
        return R.layout.fragment_music_now_playing
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String)  =
            MusicNowPlayingFragment().apply {
                // Values are passed through the arguments Bundle so they survive the fragment
                // being recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
