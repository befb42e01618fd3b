package com.brideto.app.core.models

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A playlist the user created; id 0 lets Room pick the next id.
 */
@Entity(tableName = "Playlists")
class ModelPlaylist(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val name: String?
)
