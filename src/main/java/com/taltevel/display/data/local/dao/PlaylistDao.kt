/*
 * Keeps at most one playlist row per walker, because walkerId is the primary key, so insert
 * replaces any existing row; getByWalkerId returns null when none is stored.
 */
package com.taltevel.display.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.taltevel.display.data.local.entity.PlaylistEntity

@Dao
interface PlaylistDao {
    @Query("SELECT * FROM playlists WHERE walkerId = :walkerId")
    suspend fun getByWalkerId(walkerId: String): PlaylistEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(playlist: PlaylistEntity)

    @Query("DELETE FROM playlists WHERE walkerId = :walkerId")
    suspend fun deleteByWalkerId(walkerId: String)
}
