/*
 * Cache summary; apart from itemCount and mediaBytes, every field is nullable.
 */
package com.taltevel.display.domain.model

data class CacheStatus(
    val walkerId: String?,
    val walkerName: String?,
    val syncVersion: String?,
    val itemCount: Int,
    val mediaBytes: Long,
    val displayDate: String?,
    val lastFetchedAt: Long?,
)
