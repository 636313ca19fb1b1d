/*
 * Defines the Room database holding Movement rows and lazily creates one shared instance per
 * process, through which callers reach those rows via the DAO.
 */
package com.fenroLix.daodatabase

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.fenroLix.datamodel.Movement

@Database(entities = [(Movement::class)], version = 3, exportSchema = false)
abstract class FenrolixLocalDB : RoomDatabase() {
    abstract fun walletMovementsrDao(): MovementDao

    companion object {
        @Volatile
        private var INSTANCE: FenrolixLocalDB? = null

        // Double-checked locking so the database is built only once
        fun getInstance(context: Context): FenrolixLocalDB {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: buildDatabase(context).also { INSTANCE = it }
            }
        }

        private fun buildDatabase(context: Context): FenrolixLocalDB {
            // The application context keeps the singleton from holding a shorter-lived Context;
            // with no migrations supplied, a version change drops and recreates the tables,
            // deleting stored movements.
            return Room.databaseBuilder(
                context.applicationContext,
                FenrolixLocalDB::class.java, "FenrolixClient.db"
            )
                .fallbackToDestructiveMigration()
                .build()
        }

    }
}
