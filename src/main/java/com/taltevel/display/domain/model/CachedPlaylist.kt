/*
 * Playlist items for one walker, paired with a sync version.
 */
package com.taltevel.display.domain.model

data class CachedPlaylist(
    val walkerId: String,
    val syncVersion: String,
    val items: List<PlaylistItem>,
)
