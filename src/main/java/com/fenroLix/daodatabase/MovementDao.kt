package com.fenroLix.daodatabase

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenroLix.datamodel.Movement

/**
 * Wallet movements kept on the device, read a page at a time, newest first.
 */
@Dao
interface MovementDao {

    @Query("SELECT * FROM Movement WHERE accountId = :accountId ORDER BY date DESC LIMIT 20 OFFSET :offset")
    fun getAllMovement(offset: Int, accountId: Int): List<Movement>?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertMovements(movements: List<Movement>)
}
