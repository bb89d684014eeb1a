/*
 * Declares the Room database whose only entity is Ubicacion, reached through LocationDao, and
 * shares one instance for the whole process through getDatabase.
 */
package com.gardevo.anubisroute.database

import android.content.Context

import androidx.room.Room
import androidx.room.RoomDatabase

import app.location.Ubicacion

import dao.LocationDao

@androidx.room.Database(
    entities = [Ubicacion::class],
    version = 1,
    exportSchema = true,
    autoMigrations = [
    ]
)
abstract class Database(): RoomDatabase() {
    abstract fun getLocationDao(): LocationDao
    companion object {
        @Volatile
        private var INSTANCE: Database? = null

        private fun buildDatabase(context: Context): Database {
            // The application context is used so the shared instance does not hold the caller's
            // Activity.
            return Room.databaseBuilder(context.applicationContext, Database::class.java, "hmcheckpoint_native")
                .build()
        }

        /**
         * INSTANCE is checked again inside the lock, so two racing first calls build one database.
         */
        fun getDatabase(context: Context): Database {
            if(INSTANCE == null) {
                synchronized(this) {
                    if (INSTANCE == null) INSTANCE = buildDatabase(context)
                }
            }
            return INSTANCE!!
        }

    }
}
