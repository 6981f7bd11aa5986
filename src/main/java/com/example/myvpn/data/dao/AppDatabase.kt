/*
 * Room database for the locally added servers, with the one vless_servers table, opened once per
 * process through getInstance.
 */
package com.example.myvpn.data.dao

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.example.myvpn.data.model.VlessServer

@Database(entities = [VlessServer::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun vlessServerDao(): VlessServerDao

    companion object {
        @Volatile private var instance: AppDatabase? = null

        /**
         * Double-checked: once built, the volatile read skips the lock; the second check stops two
         * threads from both building it. applicationContext keeps no Activity alive.
         */
        fun getInstance(context: Context): AppDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, "myvpn.db")
                .build().also { instance = it }
        }
    }
}
