/*
 * Declares the Room database with four tables: walkers, the single cache metadata row, per-walker
 * playlists and per-walker media items. It exposes one DAO for each table.
 */
package com.taltevel.display.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import com.taltevel.display.data.local.dao.DisplayCacheMetaDao
import com.taltevel.display.data.local.dao.MediaItemDao
import com.taltevel.display.data.local.dao.PlaylistDao
import com.taltevel.display.data.local.dao.WalkerDao
import com.taltevel.display.data.local.entity.DisplayCacheMetaEntity
import com.taltevel.display.data.local.entity.MediaItemEntity
import com.taltevel.display.data.local.entity.PlaylistEntity
import com.taltevel.display.data.local.entity.WalkerEntity

/**
 * Schema version 1 with no exported schema; changing any entity's columns or keys needs a version
 * bump or a migration for existing installs.
 */
@Database(
    entities = [
        WalkerEntity::class,
        DisplayCacheMetaEntity::class,
        PlaylistEntity::class,
        MediaItemEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class DisplayDatabase : RoomDatabase() {
    abstract fun walkerDao(): WalkerDao
    abstract fun displayCacheMetaDao(): DisplayCacheMetaDao
    abstract fun playlistDao(): PlaylistDao
    abstract fun mediaItemDao(): MediaItemDao
}
