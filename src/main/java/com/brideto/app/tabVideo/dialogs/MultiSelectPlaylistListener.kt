package com.brideto.app.tabVideo.dialogs

/**
 * Receives the playlist picked in a playlists dialog.
 */
interface MultiSelectPlaylistListener {
    fun addToPlaylist(playlistId: Int)
}
