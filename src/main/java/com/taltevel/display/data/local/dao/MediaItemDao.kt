/*
 * Stores each walker's media items; reads return them in sortOrder, and deleteByWalkerId clears
 * one walker's set.
 */
package com.taltevel.display.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.taltevel.display.data.local.entity.MediaItemEntity

@Dao
interface MediaItemDao {
    @Query("SELECT * FROM media_items WHERE walkerId = :walkerId ORDER BY sortOrder ASC")
    suspend fun getByWalkerId(walkerId: String): List<MediaItemEntity>

    /**
     * REPLACE keys on walkerId plus localPath, so a repeated path for the same walker overwrites
     * the earlier row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(items: List<MediaItemEntity>)

    @Query("DELETE FROM media_items WHERE walkerId = :walkerId")
    suspend fun deleteByWalkerId(walkerId: String)
}
