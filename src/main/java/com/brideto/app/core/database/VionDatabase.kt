/*
 * A Room database with three entity tables behind one DAO. getInstance builds a single shared
 * instance on first use.
 */
package com.brideto.app.core.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.brideto.app.core.models.ModelGenericFile
import com.brideto.app.core.models.ModelPlaylist
import com.brideto.app.core.models.ModelPlaylistItem

@Database(
    entities = [ModelGenericFile::class, ModelPlaylist::class, ModelPlaylistItem::class],
    version = 1,
    exportSchema = false
)
abstract class VionDatabase : RoomDatabase() {
    abstract val DAO: DatabaseDAO

    companion object {
        /**
         * Reading this before any getInstance call throws UninitializedPropertyAccessException.
         */
        lateinit var instance: VionDatabase

        /**
         * The lock stops concurrent first calls, such as from IO coroutines, from building two
         * databases.
         */
        @Synchronized
        fun getInstance(context: Context): VionDatabase {

            if ( !::instance.isInitialized ) {
                instance = Room.databaseBuilder(
                    context.applicationContext,
                    VionDatabase::class.java,
                    "MPDatabase"
                )
                    .fallbackToDestructiveMigration()
                    .build()
            }
            return instance
        }
    }
}
