/*
 * Per-walker sync record noting which version was synced and when.
 */
package com.taltevel.display.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "playlists")
data class PlaylistEntity(
    @PrimaryKey val walkerId: String,
    val syncVersion: String,
    val syncedAtEpochMs: Long,
)
