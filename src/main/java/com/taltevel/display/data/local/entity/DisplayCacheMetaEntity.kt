package com.taltevel.display.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

// Single-row table: the id defaults to 1 so each upsert replaces the same row.
@Entity(tableName = "display_cache_meta")
data class DisplayCacheMetaEntity(
    @PrimaryKey val id: Int = 1,
    val displayDate: String,
    val fetchedAtEpochMs: Long,
)
