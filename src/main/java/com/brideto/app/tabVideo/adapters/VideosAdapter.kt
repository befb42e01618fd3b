/*
 * Shows a list of media files in a RecyclerView, as list rows or grid tiles, and turns taps into
 * playback or multi-select. A tap outside select mode saves the whole list as the queue and the
 * tapped file as playing in the database on an IO coroutine. It then switches to the main thread
 * to open the video player or start the music service. Selection is a SparseBooleanArray keyed by
 * adapter position, mirrored to an optional selectListener; select mode starts with the first
 * selection and ends once no true entry remains. changeList clears the selection, swaps the list
 * and dispatches a DiffUtil result on the main thread.
 */
package com.brideto.app.tabVideo.adapters

import android.content.Context
import android.content.Intent
import android.util.SparseBooleanArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.ScaleAnimation

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.util.keyIterator
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brideto.app.R
import com.brideto.app.ads.VHAd
import com.brideto.app.core.CONTRACT
import com.brideto.app.core.LaunchUtils
import com.brideto.app.core.VionUtils
import com.brideto.app.core.database.VionDatabase
import com.brideto.app.core.interfaces.BaseSelectConnectorVideo
import com.brideto.app.core.interfaces.ClickListener
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.services.CustomMusicService
import com.brideto.app.tabVideo.VideoBottomSheetFragment
import com.brideto.app.tabVideo.VlcPlayerActivity
import com.brideto.app.tabVideo.viewholders.VHVideo

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * context is cast to AppCompatActivity when the more button is pressed, so it must be one for that
 * menu to open.
 */
class VideosAdapter(var context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var list = ArrayList<ModelGenericFile>()
    /**
     * Deselecting stores false rather than removing the key, so keys can include unselected
     * positions; only endSelectMode empties the array.
     */
    var sparseBooleanArray = SparseBooleanArray()
    var isInSelectMode = false
    var selectListener: BaseSelectConnectorVideo? = null
    /**
     * Passed to setHighlightedQuery on every bind of a video holder; a null value is passed
     * through unchanged.
     */
    var query: String? = null
    /**
     * Set in onAttachedToRecyclerView; before that the layoutManager check sees null, so isList is
     * true.
     */
    var recyclerView: RecyclerView? = null



    // A grid layout manager means the grid item layout, anything else the list layout
    private val isList: Boolean
        get() = recyclerView?.layoutManager !is GridLayoutManager

    /**
     * Grows the view from zero to full size around its own centre over 300 ms.
     */
    private fun setScaleAnimation(view: View) {
        val anim: Animation =
            ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
        anim.duration = 300
        view.startAnimation(anim)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // isList is read here when the holder is created, so each holder's layout follows the
        // layout manager present at that moment.
        if (viewType == CONTRACT.VIEW_TYPE_AD) {
            return VHAd.getInstance(parent, isList)
        } else {
            return VHVideo.getInstance(parent, this@VideosAdapter.isList)
                .setOnClickListener(object : ClickListener {
                    override fun onMoreClick(position: Int, v: View) {
                        // Select mode blocks the more menu; otherwise the bottom sheet opens for
                        // the item at that position.
                        if (isInSelectMode) {
                            VionUtils.showToast(context, "In multi-select mode")
                        } else {
                            val act = context as AppCompatActivity
                            VideoBottomSheetFragment(list[position]).show(act.supportFragmentManager, "")
                        }
                    }

                    override fun onClick(position: Int, v: View) {
                        // The tapped file is captured before the coroutine starts, but addQueue is
                        // given the adapter's list object itself.
                        val file = list[position]
                        // Taps toggle selection only while something is truly selected, since
                        // false entries stay in the array; any other tap plays the file.
                        if (isInSelectMode && sparseBooleanArray.indexOfValue(true) > -1) {
                            if (isSelected(position)) {
                                deSelect(position)
                            } else {
                                select(position)
                            }
                        } else {
                            // Both database writes finish before the activity or service is
                            // started on the main thread; any exception is swallowed, so a failed
                            // write starts nothing.
                            CoroutineScope(Dispatchers.IO).launch {
                                try {
                                    VionDatabase.getInstance(context).DAO.addQueue(list)
                                    VionDatabase.getInstance(context).DAO.setPlaying(file)
                                    withContext(Dispatchers.Main) {
                                        // Every type other than video, not only audio, takes the
                                        // music path.
                                        if (file.type == CONTRACT.GENERIC_TYPE_VIDEO) {
                                            context.startActivity(Intent(context, VlcPlayerActivity::class.java))
                                            context.sendBroadcast(Intent(CONTRACT.ACTION_PLAY_VIDEO))
                                        } else {
                                            context.startService(Intent(context, CustomMusicService::class.java))
                                            context.sendBroadcast(Intent(CONTRACT.ACTION_PLAY_MUSIC))
                                            LaunchUtils.launchMusic(context)
                                        }
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }

                    // Both branches call select, which itself calls startSelectMode, so the
                    // listener hears startSelectMode on every long press.
                    override fun onLongClick(position: Int, v: View) {
                        if (!isInSelectMode) {
                            startSelectMode()
                            select(position)
                        } else {
                            select(position)
                        }
                    }
                })
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var file = list[position]
        // Drop entries whose file no longer exists on disk
        file.path?.let {
            // Each bind starts its own IO check; a missing file is deleted from the database only,
            // and its row stays shown until a new list arrives through changeList.
            CoroutineScope(Dispatchers.IO).launch {
                if (!File(it).exists()) {
                    VionDatabase.getInstance(context).DAO.delete(file, null)
                }
            }
        }
        if (holder is VHVideo) {
            val isSelected = isSelected(position)
            if (isSelected) {
                holder.vSelected.visibility = View.VISIBLE
            } else {
                holder.vSelected.visibility = View.GONE
            }
            // The stroke background marks only audio that is playing; a playing video keeps the
            // ripple background.
            if (file.isPlaying && file.type == CONTRACT.GENERIC_TYPE_AUDIO) {
                holder.rootView.background = ContextCompat.getDrawable(context, R.drawable.stroke)
            } else {
                holder.rootView.background = ContextCompat.getDrawable(context, R.drawable.ripple_videos)
            }


            val video = holder
            video.tvName.text = file.name
            // A null duration sets null text, which leaves the field empty.
            video.tvDuration.text = file.duration?.let { VionUtils.formatMillis(it) }
            if (file.isNew == true) video.tvNewLabel.visibility = View.VISIBLE
            else video.tvNewLabel.visibility = View.GONE
            // Types other than video and audio also get the audio logo.
            if (file.type == CONTRACT.GENERIC_TYPE_VIDEO) {
                VionUtils.loadGlideWithVideoLogo(video.ivLogo!!, file.path)
            } else if (file.type == CONTRACT.GENERIC_TYPE_AUDIO) {
                VionUtils.loadGlideWithAudioLogo(video.ivLogo!!, file.path)
            } else VionUtils.loadGlideWithAudioLogo(video.ivLogo!!, file.path)



            if (file.type == CONTRACT.GENERIC_TYPE_VIDEO) {
                val quality = VionUtils.getVideoRes(file.height, file.width)
                video.tvWidthSize.text = "$quality | ${file.size?.let { VionUtils.convertToStringRepresentation(it) }}"
            } else {
                video.tvWidthSize.text = file.size?.let { VionUtils.convertToStringRepresentation(it) }
            }

            VionUtils.setHighlightedQuery(
                video.tvName,
                video.tvFolder,
                file.name,
                file.folderName,
                query
            )
        } else if (holder is VHAd) {
            // Ad holders get no data here; they are only logged.
            VionUtils.log("VHAd at position $position" )
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun getItemViewType(position: Int): Int {
        return CONTRACT.VIEW_TYPE_CONTENT
    }

    /**
     * The listener is notified on every call, not only when select mode first turns on.
     */
    fun startSelectMode() {
        isInSelectMode = true
        if (selectListener != null) selectListener!!.startSelectMode()
    }

    fun endSelectMode() {
        isInSelectMode = false
        sparseBooleanArray.clear()
        if (selectListener != null) selectListener!!.endSelectMode()
    }

    /**
     * Order is listener, array, redraw, then select mode. With a listener set, an out-of-range
     * position throws at list[position] before the array is touched, and the throw is swallowed.
     */
    fun select(position: Int) {
        try {
            if (selectListener != null) {
                selectListener!!.addItem(list[position])
            }
            sparseBooleanArray.put(position, true)
            notifyItemChanged(position)
            startSelectMode()
        } catch (e: Throwable) {
        }
    }

    /**
     * When the last true entry turns false, endSelectMode runs and clears the whole array.
     */
    fun deSelect(position: Int) {
        try {
            if (selectListener != null) {
                selectListener!!.removeItem(list[position])
            }
            sparseBooleanArray.put(position, false)
            notifyItemChanged(position)
            if (sparseBooleanArray.indexOfValue(true) < 0) endSelectMode()
        } catch (e: Throwable) {
        }
    }

    fun deSelectAll() {
        // Every stored key, true or false, goes through deSelect, so removeItem can be sent for
        // positions that were not selected.
        for (key in sparseBooleanArray.keyIterator()) {
            deSelect(key)
        }
    }

    fun selectAll() {
        // Each position goes through select, so the listener is called and a redraw is requested
        // once per item.
        val itemCount = list.size
        for (i in 0 until itemCount) {
            select(i)
        }
    }

    fun selectAbove() {
        // Selects every position before the first selected one, for example first selected 4
        // selects 0 to 3; with no selection nothing happens.
        val firstSelectedPosition = firstSelectedPosition
        if (firstSelectedPosition < 0) return
        val itemCount = list.size
        for (i in 0 until itemCount) {
            if (i < firstSelectedPosition) {
                select(i)
            } else {
                break
            }
        }
    }

    private val firstSelectedPosition: Int
        get() {
            // SparseBooleanArray keeps keys in ascending order, so the first true key is the
            // lowest selected position; -1 means none.
            for (key in sparseBooleanArray.keyIterator()) {
                if (sparseBooleanArray[key]) return key
            }
            return -1
        }

    fun selectBelow() {
        // Selects every position after the last selected one, for example last 7 in a list of 10
        // selects 8 and 9.
        val lastSelectedPosition = lastSelectedPosition
        if (lastSelectedPosition < 0) return
        val itemCount = list.size
        for (i in 0 until itemCount) {
            if (i > lastSelectedPosition) {
                select(i)
            }
        }
    }

    private val lastSelectedPosition: Int
        get() {
            var lastSelectedPosition = -1
            // Keys ascend, so the last true key seen is the highest selected position.
            for (key in sparseBooleanArray.keyIterator()) {
                if (sparseBooleanArray[key]) lastSelectedPosition = key
            }
            return lastSelectedPosition
        }

    private fun isSelected(position: Int): Boolean {
        // A position never stored reads as false.
        return sparseBooleanArray[position]
    }

    fun changeList(newList: ArrayList<ModelGenericFile>) {
        CoroutineScope(Dispatchers.IO).launch {
            // The diff, the list swap and the dispatch run together on the main thread, so a diff
            // never reads the list while another update clears it.
            withContext(Dispatchers.Main) {
                // VideosDiffUtilCallback gets the adapter's own list object, so the diff must run
                // before that list is cleared on the next lines.
                val result = DiffUtil.calculateDiff(VideosDiffUtilCallback(list, newList))
                // Selection keys are old positions, so they are cleared before the new list takes
                // their places.
                deSelectAll()
                list.clear()
                list.addAll(newList)
                result.dispatchUpdatesTo(this@VideosAdapter)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Kept so isList can read the current layout manager.
        this.recyclerView = recyclerView
    }

}
