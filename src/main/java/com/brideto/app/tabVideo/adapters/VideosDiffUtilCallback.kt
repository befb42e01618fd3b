/*
 * Compares two snapshots of video files for DiffUtil, so a list updates only the rows that
 * changed. A null list counts as empty. Rows are matched by id. A matched row stays unchanged only
 * if its playing state, name, path, folder path and name, both dates and new flag all agree.
 */
package com.brideto.app.tabVideo.adapters

import androidx.recyclerview.widget.DiffUtil
import com.brideto.app.core.models.ModelGenericFile

class VideosDiffUtilCallback(
    private val mOldList: List<ModelGenericFile>?,
    private val mNewList: List<ModelGenericFile>?
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int {
        return if (mOldList == null) 0
        else mOldList!!.size
    }

    override fun getNewListSize(): Int {
        return if (mNewList == null) 0
        else mNewList!!.size
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Any failure, such as an index past the end of a list, reports the items as different
        // instead of throwing.
        return try {
            val newVideo = mNewList!![newItemPosition]
            val oldVideo = mOldList!![oldItemPosition]
            newVideo.id == oldVideo.id
        } catch (th: Throwable) {
            false
        }
    }

    /**
     * A change only in a field not compared here leaves the row as it was drawn.
     */
    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return try {
            val oldVideo = mOldList!![oldItemPosition]
            val newVideo = mNewList!![newItemPosition]
            (oldVideo.isPlaying == newVideo.isPlaying
                    && oldVideo.name == newVideo.name && oldVideo.path == newVideo.path
                    && oldVideo.folderPath == newVideo.folderPath && oldVideo.folderName == newVideo.folderName
                    && oldVideo.dateAdded == newVideo.dateAdded
                    && oldVideo.dateModified == newVideo.dateModified
                    && oldVideo.isNew == newVideo.isNew)
        } catch (th: Throwable) {
            false
        }
    }
}
