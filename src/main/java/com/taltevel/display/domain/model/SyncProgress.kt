package com.taltevel.display.domain.model

/**
 * No checks here: percent and the item counts are set independently.
 */
data class SyncProgress(
    val percent: Int,
    val currentLabel: String,
    val completedItems: Int,
    val totalItems: Int,
)
