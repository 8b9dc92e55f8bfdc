/*
 * Progress snapshot for one sync step: percent plus item position counts.
 */
package com.taltevel.display.domain.model

data class SyncProgress(
    val percent: Int,
    val itemLabel: String,
    val currentItem: Int,
    val totalItems: Int,
)
