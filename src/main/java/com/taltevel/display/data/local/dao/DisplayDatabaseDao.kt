/*
 * Default method that replaces the cached walkers for a date, then stamps that date and the fetch
 * time into the metadata row.
 */
package com.taltevel.display.data.local.dao

import com.taltevel.display.data.local.entity.DisplayCacheMetaEntity
import com.taltevel.display.data.local.entity.WalkerEntity

interface DisplayDatabaseDao {
    suspend fun replaceWalkersForDate(
        displayDate: String,
        walkers: List<WalkerEntity>,
        fetchedAtEpochMs: Long,
        walkerDao: WalkerDao,
        metaDao: DisplayCacheMetaDao,
    ) {
        // Clears all walkers first, so any walker absent from the new list is gone afterwards.
        walkerDao.deleteAll()
        // An empty list leaves the table empty, but the metadata is still updated.
        if (walkers.isNotEmpty()) {
            walkerDao.insertAll(walkers)
        }
        metaDao.upsert(
            DisplayCacheMetaEntity(
                displayDate = displayDate,
                fetchedAtEpochMs = fetchedAtEpochMs,
            ),
        )
    }
}
