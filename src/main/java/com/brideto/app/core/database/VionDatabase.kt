package com.brideto.app.core.database

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

abstract class VionDatabase : RoomDatabase() {
    abstract val DAO: DatabaseDAO

    companion object {
        lateinit var instance: VionDatabase

        fun getInstance(context: Context): VionDatabase {

            if ( !::instance.isInitialized ) {
                // Uses the application context, so the shared instance holds no Activity.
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
