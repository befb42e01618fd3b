/*
 * Receives a thumbnail once it is ready, which may be null.
 */
package com.brideto.app.interfaces

import android.graphics.Bitmap

interface ThumbCallback {
    fun onThumbReady(thumb: Bitmap?)
}
