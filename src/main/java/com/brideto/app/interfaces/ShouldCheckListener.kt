package com.brideto.app.interfaces

/**
 * Decides and records whether a file belongs to a playlist.
 */
interface ShouldCheckListener {
    fun shouldCheck(playlistId: Int): Boolean

    fun checkChanged(checked: Boolean, playlistId: Int)
}
