/*
 * One media entry with a local file path, a duration in seconds and a sort position.
 */
package com.taltevel.display.domain.model

data class PlaylistItem(
    val id: String,
    val type: MediaType,
    val localPath: String,
    val durationSeconds: Int,
    val sortOrder: Int,
)
