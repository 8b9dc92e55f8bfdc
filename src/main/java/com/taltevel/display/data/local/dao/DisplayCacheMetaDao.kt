/*
 * Reads and writes the one cache metadata row; the query pins id 1 to match the entity default,
 * and get returns null until the first upsert.
 */
package com.taltevel.display.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.taltevel.display.data.local.entity.DisplayCacheMetaEntity

@Dao
interface DisplayCacheMetaDao {
    @Query("SELECT * FROM display_cache_meta WHERE id = 1")
    suspend fun get(): DisplayCacheMetaEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(meta: DisplayCacheMetaEntity)
}
