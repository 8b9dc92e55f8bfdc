/*
 * Keeps each walker's playlist available offline by reading it from the local database and media
 * folder, deciding whether that copy is current, and otherwise downloading every item from the API
 * before the stored playlist is replaced. preparePlaylist is the entry point: it reads the cache,
 * may compare the remote syncVersion, checks connectivity, and only then calls syncFromNetwork.
 * Every outcome is written to the shared state flow as well as returned, so observers and callers
 * see the same state. getCacheStatus reports, without changing anything, what is stored for a
 * walker, including the bytes on disk.
 */
package com.taltevel.display.data.repository

import com.taltevel.display.data.download.DownloadResult
import com.taltevel.display.data.download.MediaDownloader
import com.taltevel.display.data.local.DisplayDatabase
import com.taltevel.display.data.local.entity.MediaItemEntity
import com.taltevel.display.data.local.entity.PlaylistEntity
import com.taltevel.display.data.remote.DisplayApi
import com.taltevel.display.data.remote.dto.PlaylistItemDto
import com.taltevel.display.domain.model.CacheStatus
import com.taltevel.display.domain.model.CachedPlaylist
import com.taltevel.display.domain.model.MediaType
import com.taltevel.display.domain.model.PlaylistItem
import com.taltevel.display.domain.model.PlaylistSyncState
import com.taltevel.display.domain.model.SyncProgress
import com.taltevel.display.util.NetworkMonitor
import com.taltevel.display.util.UrlResolver

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * apiBaseUrl is only used to resolve each item's URL before download. mediaRootDir is only read by
 * getCacheStatus, which expects one subfolder per walker id.
 */
class PlaylistRepository(
    private val api: DisplayApi,
    private val database: DisplayDatabase,
    private val mediaDownloader: MediaDownloader,
    private val networkMonitor: NetworkMonitor,
    private val mediaRootDir: File,
    private val apiBaseUrl: String
) {

    /**
     * Starts Idle and is written by preparePlaylist, syncFromNetwork and resetSyncState.
     */
    private val _syncState = MutableStateFlow<PlaylistSyncState>(PlaylistSyncState.Idle)
    val syncState: StateFlow<PlaylistSyncState> = _syncState.asStateFlow()

    /**
     * Returns null when there is no playlist row, no item rows, or no item file left on disk. Rows
     * whose file is missing are dropped, so 3 rows with one deleted file give a playlist of 2
     * items, ordered by sortOrder.
     */
    suspend fun getCachedPlaylist(walkerId: String): CachedPlaylist? = withContext(Dispatchers.IO) {
        val playlist = database.playlistDao().getByWalkerId(walkerId) ?: return@withContext null
        val entities = database.mediaItemDao().getByWalkerId(walkerId)
        if (entities.isEmpty()) return@withContext null

        val items = entities.mapNotNull { entity ->
            val file = File(entity.localPath)
            if (!file.exists()) return@mapNotNull null
            PlaylistItem(
                id = entity.id,
                type = MediaType.fromRaw(entity.type),
                localPath = entity.localPath,
                durationSeconds = entity.durationSeconds,
                sortOrder = entity.sortOrder
            )
        }.sortedBy { it.sortOrder }

        if (items.isEmpty()) return@withContext null

        CachedPlaylist(
            walkerId = walkerId,
            syncVersion = playlist.syncVersion,
            items = items
        )
    }

    suspend fun preparePlaylist(walkerId: String, forceSync: Boolean = false): PlaylistSyncState =
        withContext(Dispatchers.IO) {
            val cached = getCachedPlaylist(walkerId)

            // With a usable cache and no force, one API call decides whether the cache is current.
            // If the versions match, the cache is returned and nothing is downloaded.
            if (!forceSync && cached != null) {
                val remoteVersion = fetchRemoteSyncVersion(walkerId)
                // A failed version fetch gives null, which never matches, so control moves on to
                // the connectivity check.
                if (remoteVersion != null && remoteVersion == cached.syncVersion) {
                    _syncState.value = PlaylistSyncState.Ready(cached)
                    return@withContext PlaylistSyncState.Ready(cached)
                }
            }

            // Reached when forced, when there is no cache, or when the remote version differs or
            // is unknown. Offline, the cache is still used unless the sync was forced, so a forced
            // sync with no connection gives NeedsInternet even when a cache exists.
            if (!networkMonitor.isOnline()) {
                if (cached != null && !forceSync) {
                    _syncState.value = PlaylistSyncState.Ready(cached)
                    return@withContext PlaylistSyncState.Ready(cached)
                }
                val state = PlaylistSyncState.NeedsInternet
                _syncState.value = state
                return@withContext state
            }

            // This requests the playlist again, separately from the version check above.
            syncFromNetwork(walkerId)
        }

    private suspend fun syncFromNetwork(walkerId: String): PlaylistSyncState {
        return try {
            val response = api.getPlaylist(walkerId).resolved()
            // Sort by sort order, then by numeric id (non-numeric ids last)
            val sortedItems = response.items.sortedWith(
                compareBy({ it.resolvedSortOrder() }, { it.resolvedId().toLongOrNull() ?: Long.MAX_VALUE })
            )

            // An empty remote playlist touches neither the database nor the files, so the existing
            // cache stays as it was.
            if (sortedItems.isEmpty()) {
                val state = PlaylistSyncState.Error("Playlist vuota", canRetry = true)
                _syncState.value = state
                return state
            }

            // The old rows and files for this walker stay until every new item has downloaded,
            // so a failed sync leaves the cached playlist usable.
            val total = sortedItems.size
            val entities = mutableListOf<MediaItemEntity>()

            sortedItems.forEachIndexed { index, item ->
                val itemLabel = "Elemento ${index + 1}/$total"
                // The percent shown before an item is index/total. With 4 items, item index 2
                // shows 50. It is capped at 99, so 100 appears only after the last item succeeds.
                _syncState.value = PlaylistSyncState.Syncing(
                    progress = SyncProgress(
                        percent = ((index.toFloat() / total) * 100).toInt().coerceIn(0, 99),
                        itemLabel = itemLabel,
                        currentItem = index,
                        totalItems = total
                    )
                )

                val resolvedUrl = UrlResolver.resolve(apiBaseUrl, item.resolvedUrl())
                // The downloader receives the expected checksum. The sha256 it returns, not the
                // expected one, is stored in the row.
                when (val result = mediaDownloader.downloadItem(walkerId, item, resolvedUrl, item.expectedChecksum())) {
                    is DownloadResult.Success -> {
                        entities += item.toEntity(
                            walkerId = walkerId,
                            localPath = result.localPath,
                            remoteUrl = resolvedUrl,
                            sha256 = result.sha256
                        )
                        // Completed progress is (index+1)/total, so with 4 items the last success
                        // gives 4/4 = 100.
                        _syncState.value = PlaylistSyncState.Syncing(
                            progress = SyncProgress(
                                percent = (((index + 1).toFloat() / total) * 100).toInt().coerceIn(0, 100),
                                itemLabel = itemLabel,
                                currentItem = index + 1,
                                totalItems = total
                            )
                        )
                    }
                    is DownloadResult.Failure -> {
                        // Deletes the files this run has downloaded so far and returns before any
                        // database write.
                        entities.forEach { File(it.localPath).delete() }
                        val state = PlaylistSyncState.Error(result.message, canRetry = true)
                        _syncState.value = state
                        return state
                    }
                }
            }

            // Rows are written only after every item has downloaded, so the database never holds a
            // partial playlist. Only now do the old rows go, and every file in the walker's folder
            // that the new playlist does not use.
            database.playlistDao().deleteByWalkerId(walkerId)
            database.mediaItemDao().deleteByWalkerId(walkerId)
            // The keep list stops the cleanup from removing files the new rows point at.
            mediaDownloader.deleteWalkerMedia(walkerId, keep = entities.map { it.localPath })
            database.playlistDao().insert(
                PlaylistEntity(
                    walkerId = walkerId,
                    syncVersion = response.syncVersion,
                    syncedAtEpochMs = System.currentTimeMillis()
                )
            )
            // The playlist row and the item rows are written one after the other, with no
            // transaction in between.
            database.mediaItemDao().insertAll(entities)

            // Reads back through getCachedPlaylist, so the Ready state holds only items whose
            // files exist. Null here means none of the new files could be found.
            val ready = getCachedPlaylist(walkerId)
                ?: run {
                    val state = PlaylistSyncState.Error("Cache non disponibile dopo sync")
                    _syncState.value = state
                    return state
                }

            val state = PlaylistSyncState.Ready(ready)
            _syncState.value = state
            state
        } catch (e: Exception) {
            // Any exception, whether from the network, parsing or the database, falls back to
            // whatever cache can still be read. Otherwise it gives a retryable error carrying the
            // exception message.
            val cached = getCachedPlaylist(walkerId)
            if (cached != null) {
                val state = PlaylistSyncState.Ready(cached)
                _syncState.value = state
                state
            } else {
                val state = PlaylistSyncState.Error(e.message ?: "Errore sync playlist", canRetry = true)
                _syncState.value = state
                state
            }
        }
    }

    /**
     * Any failure gives null, which preparePlaylist treats as an unknown version.
     */
    private suspend fun fetchRemoteSyncVersion(walkerId: String): String? = try {
        api.getPlaylist(walkerId).resolved().syncVersion
    } catch (_: Exception) {
        null
    }

    /**
     * Changes only the flow, not the cache.
     */
    fun resetSyncState() {
        _syncState.value = PlaylistSyncState.Idle
    }

    /**
     * With a null walkerId, only the display metadata is read, and the item count and byte total
     * are 0.
     */
    suspend fun getCacheStatus(walkerId: String?): CacheStatus = withContext(Dispatchers.IO) {
        val playlist = walkerId?.let { database.playlistDao().getByWalkerId(it) }
        val items = walkerId?.let { database.mediaItemDao().getByWalkerId(it) } ?: emptyList()
        val walker = walkerId?.let { database.walkerDao().getById(it) }
        val displayMeta = database.displayCacheMetaDao().get()
        // Counts every regular file in the walker's folder, including files with no matching row,
        // so mediaBytes can differ from the stored items.
        val totalBytes = walkerId?.let { id ->
            File(mediaRootDir, id).walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length() }
        } ?: 0L

        CacheStatus(
            walkerId = walkerId,
            walkerName = walker?.let { "${it.firstName} ${it.lastName}" },
            syncVersion = playlist?.syncVersion,
            itemCount = items.size,
            mediaBytes = totalBytes,
            displayDate = displayMeta?.displayDate,
            lastFetchedAt = displayMeta?.fetchedAtEpochMs
        )
    }

    /**
     * resolvedId and resolvedSortOrder supply the id and order. A null durationSeconds becomes
     * DEFAULT_IMAGE_DURATION_SECONDS.
     */
    private fun PlaylistItemDto.toEntity(
        walkerId: String,
        localPath: String,
        remoteUrl: String,
        sha256: String
    ): MediaItemEntity = MediaItemEntity(
        id = resolvedId(),
        walkerId = walkerId,
        type = type,
        remoteUrl = remoteUrl,
        localPath = localPath,
        sha256 = sha256,
        durationSeconds = durationSeconds ?: DEFAULT_IMAGE_DURATION_SECONDS,
        sortOrder = resolvedSortOrder()
    )

    companion object {
        // Seconds used for any item, whatever its type, that arrives without a duration.
        const val DEFAULT_IMAGE_DURATION_SECONDS = 8
    }
}
