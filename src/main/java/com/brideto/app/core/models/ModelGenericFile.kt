package com.brideto.app.core.models

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One video or audio file of the library, a row of GenericFiles. Loader passes all 19 values in
 * this order; id 0 lets Room pick the next id.
 */
@Entity(tableName = "GenericFiles")
data class ModelGenericFile(
    @PrimaryKey(autoGenerate = true) val id: Int,
    val type: String?,
    var name: String?,
    @ColumnInfo(name = "folder_path") var folderPath: String?,
    @ColumnInfo(name = "folder_name") var folderName: String?,
    var path: String?,
    val size: Long?,
    val duration: Long?,
    @ColumnInfo(name = "date_added") val dateAdded: Long?,
    @ColumnInfo(name = "date_modified") val dateModified: Long?,
    val height: String?,
    val width: String?,
    @ColumnInfo(name = "played_times") val timesPlayed: Int,
    val isFavourite: Boolean,
    var positionInQueue: Int?,
    var inQueue: Boolean,
    var isPlaying: Boolean,
    val albumArt: String?,
    val isNew: Boolean
)
