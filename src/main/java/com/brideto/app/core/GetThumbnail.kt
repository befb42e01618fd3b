/*
 * Builds a full-screen video thumbnail from a file path on the caller's dispatcher, then hands it
 * to the callback on the main thread.
 */
package com.brideto.app.core

import android.media.ThumbnailUtils
import android.provider.MediaStore
import com.brideto.app.interfaces.ThumbCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend inline fun getThumbnail(path: String?, thumbCallback: ThumbCallback?) {
    // A null path skips both the thumbnail and the callback.
    path?.let {
        val thumbNail = ThumbnailUtils.createVideoThumbnail(
            it,
            MediaStore.Video.Thumbnails.FULL_SCREEN_KIND
        )

        withContext(Dispatchers.Main) {
            thumbCallback?.onThumbReady(thumbNail)
        }
    }
}
