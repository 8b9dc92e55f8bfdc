/*
 * Snapshot of what the screen shows: current item, video flag and image path.
 */
package com.taltevel.display.player

import com.taltevel.display.domain.model.PlaylistItem

data class PlayerUiState(
    val currentItem: PlaylistItem? = null,
    val isVideoPlaying: Boolean = false,
    val imagePath: String? = null,
)
