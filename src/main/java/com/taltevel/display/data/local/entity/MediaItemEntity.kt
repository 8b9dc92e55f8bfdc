/*
 * One media file for a walker, identified by walker and local path rather than by its id field.
 */
package com.taltevel.display.data.local.entity

import androidx.room.Entity

@Entity(
    tableName = "media_items",
    primaryKeys = ["walkerId", "localPath"],
)
data class MediaItemEntity(
    val id: String,
    val walkerId: String,
    val type: String,
    val remoteUrl: String,
    val localPath: String,
    val sha256: String,
    val durationSeconds: Int,
    val sortOrder: Int,
)
