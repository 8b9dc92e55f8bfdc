/*
 * Reads and bulk-writes the walker table; insertAll replaces rows that share an id, and deleteAll
 * empties the table before a refresh.
 */
package com.taltevel.display.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.taltevel.display.data.local.entity.WalkerEntity

@Dao
interface WalkerDao {
    @Query("SELECT * FROM walkers ORDER BY lastName ASC, firstName ASC")
    suspend fun getAll(): List<WalkerEntity>

    /**
     * Returns null when no walker has that id.
     */
    @Query("SELECT * FROM walkers WHERE id = :walkerId")
    suspend fun getById(walkerId: String): WalkerEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(walkers: List<WalkerEntity>)

    @Query("DELETE FROM walkers")
    suspend fun deleteAll()
}
