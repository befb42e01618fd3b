/*
 * Shows a bottom sheet of actions for one media file, and each action ends by closing the sheet.
 * The file comes in through the secondary constructor. onCreateView inflates the layout, and
 * onViewCreated then fills in the title and points every button at this fragment's onClick.
 * onClick picks the action by view id. Dialogs open on the host activity's fragment manager, and
 * queue changes in the database run on IO-dispatcher coroutines. For audio items, the
 * play-as-audio and subtitle options are hidden.
 */
package com.brideto.app.tabVideo

import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.brideto.app.core.CONTRACT
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.brideto.app.R
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.QueueUpdater
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.services.VlcService
import com.brideto.app.tabVideo.dialogs.OnlineSubtitlesDialog
import com.brideto.app.tabVideo.dialogs.PlaylistsDialogVideo
import com.brideto.app.tabVideo.dialogs.PropertiesDialogVideo

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoBottomSheetFragment() : BottomSheetDialogFragment(), View.OnClickListener{

    /**
     * The no-argument primary constructor leaves the item unset. This constructor stores the item
     * that every branch of onClick reads.
     */
    constructor(genericFileItem: ModelGenericFile) : this() {
        this.genericFileItem = genericFileItem
    }

    // Unset when the fragment manager recreates the sheet after a rotation or a restored process.
    private lateinit var genericFileItem: ModelGenericFile

    var progressDialog: ProgressDialog? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A recreated sheet has no file to act on, so it closes.
        if (!::genericFileItem.isInitialized) return dismiss()

        // `!!` throws if the inflated layout has no view with the title id.
        view.findViewById<TextView>(R.id.bottom_sheet_title)!!.text = genericFileItem.name

        val btnProperties = view.findViewById<View>(R.id.button_properties)
        val btnOnlineSubtitles = view.findViewById<View>(R.id.button_online_subtitles)
        val btnPlaylists = view.findViewById<View>(R.id.button_playlists)
        val btnDelete = view.findViewById<View>(R.id.button_delete)
        val btnRename = view.findViewById<View>(R.id.button_rename)
        val btnShare = view.findViewById<View>(R.id.button_share)
        val btnMoveToPrivate = view.findViewById<View>(R.id.button_move_to_private)
        val btnAppend = view.findViewById<View>(R.id.button_append)
        val btnSetNext = view.findViewById<View>(R.id.button_insert_next)
        val btnPlayAsAudio = view.findViewById<View>(R.id.button_play_as_audio)

        // The button is hidden for every file type. It still gets the shared listener below but is
        // never shown.
        btnMoveToPrivate.visibility = View.GONE

        // All buttons share this fragment as their listener, so onClick can tell them apart only
        // by their view ids.
        btnProperties.setOnClickListener(this)
        btnOnlineSubtitles.setOnClickListener(this)
        btnPlaylists.setOnClickListener(this)
        btnDelete.setOnClickListener(this)
        btnRename.setOnClickListener(this)
        btnShare.setOnClickListener(this)
        btnMoveToPrivate.setOnClickListener(this)
        btnAppend.setOnClickListener(this)
        btnSetNext.setOnClickListener(this)
        btnPlayAsAudio.setOnClickListener(this)

        progressDialog = ProgressDialog(context)

        // An item whose type is audio loses the play-as-audio and online-subtitle options. Every
        // other type keeps both.
        if (genericFileItem.type == CONTRACT.GENERIC_TYPE_AUDIO) {
            btnPlayAsAudio.visibility = View.GONE
            btnOnlineSubtitles.visibility = View.GONE
        }


    }

    /**
     * Inflates without attaching to the container, because the fragment adds the returned view
     * itself. onViewCreated then finds the buttons inside it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_frag, container, false)
    }

    /**
     * Every branch calls dismiss(), so any tap closes the sheet. An id not listed here only
     * dismisses.
     */
    override fun onClick(v: View) {
        when(v.id) {
            R.id.button_properties -> {
                try {

                    // The cast of context to Activity and any error from the dialog are caught and
                    // logged. The sheet still closes in that case.
                    val propertiesDialog = PropertiesDialogVideo(context as Activity, (context as Activity).windowManager)
                    propertiesDialog.setItem(genericFileItem)
                    propertiesDialog.show()

                } catch (e: Exception) {
                    e.printStackTrace()
                    VionUtils.log("errrrr in bottom sheet ${e.message}")


                }
                dismiss()
            }
            R.id.button_online_subtitles -> {
                // The dialog is shown on the activity's fragment manager rather than this sheet's,
                // so it is not tied to the sheet that is dismissed on the next line.
                OnlineSubtitlesDialog(genericFileItem).show((context as AppCompatActivity).supportFragmentManager, "")
                dismiss()
            }
            R.id.button_playlists -> {
                PlaylistsDialogVideo(genericFileItem.id, genericFileItem).show((context as AppCompatActivity)
                    .supportFragmentManager, "")
                dismiss()
            }
            R.id.button_delete -> {
                // The delete and share helpers take lists, so the single item is wrapped in a
                // one-element list. The delete listener is handed the outcome.
                val list = ArrayList<ModelGenericFile>(1)
                list.add(genericFileItem)
                VionUtils.deleteVideos(activity, list, VideoBottomSheetDeleteListener())
                dismiss()
            }
            R.id.button_share -> {
                val list = ArrayList<ModelGenericFile>(1)
                list.add(genericFileItem)
                VionUtils.shareFiles(activity, list)
                dismiss()
            }
            R.id.button_rename -> {
                VionUtils.rename(activity, genericFileItem, VideoBottomSheetRenameListener())
                dismiss()
            }
            R.id.button_move_to_private -> {
                VionUtils.launchPrivateFolder(context)
                dismiss()
            }
            R.id.button_append -> {
                // The toast appears before the append is launched and does not wait for it. The
                // coroutine scope is not bound to this fragment, so the write goes on after
                // dismiss().
                VionUtils.showToast(context, "Appended to current queue")
                context?.let {
                    CoroutineScope(Dispatchers.IO).launch {
                        VionDatabase.getInstance(it).DAO.append(genericFileItem)
                    }
                }
                dismiss()
            }
            R.id.button_insert_next -> {
                context?.let {
                    CoroutineScope(Dispatchers.IO).launch {
                        // Unlike append, the confirmation is passed as a callback to playNext, so
                        // whether and when it shows depends on that call.
                        VionDatabase.getInstance(it).DAO.playNext(genericFileItem){
                            VionUtils.showToast(it, "This media will play next in the current queue")
                        }
                    }
                }
                dismiss()
            }
            R.id.button_play_as_audio -> {
                val videoList = ArrayList<ModelGenericFile>(1)
                videoList.add(genericFileItem)


                // A one-item queue is stored and marked as playing, then the service starts and the
                // play broadcast goes out. The two writes run side by side and the queue write stores
                // the item as it is, so the item carries the mark itself, whichever lands last. With
                // no context, nothing is started, but the sheet still closes.
                context?.let {
                    genericFileItem.isPlaying = true
                    QueueUpdater.insertQueue(it, videoList, null)
                    QueueUpdater.setIsPlaying(it, genericFileItem)

                    it.startService(Intent(context, VlcService::class.java))
                    it.sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))

                }
                dismiss()
            }
            else -> dismiss()

        }
    }

}
