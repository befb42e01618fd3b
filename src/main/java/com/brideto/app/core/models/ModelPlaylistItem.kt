package com.brideto.app.core.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Links one file to one playlist. The ids are nullable, since a query may fill only id.
 */
@Entity(tableName = "Playlist_items")
class ModelPlaylistItem(
    @PrimaryKey(autoGenerate = true) val id: Int,
    @ColumnInfo(name = "generic_file_id") val genericFileId: Int?,
    @ColumnInfo(name = "playlist_id") val playlistId: Int?,
    val type: String?
)
