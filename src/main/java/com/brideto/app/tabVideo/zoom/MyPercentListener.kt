package com.brideto.app.tabVideo.zoom

/**
 * Receives the zoom factor after each pinch step; 1.0 is 100 %.
 */
interface MyPercentListener {
    fun onScale(scale: Float)
}
