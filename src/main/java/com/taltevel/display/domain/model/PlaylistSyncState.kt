/*
 * Models each state of a playlist sync, from idle through progress to a ready playlist or a
 * failure.
 */
package com.taltevel.display.domain.model

sealed class PlaylistSyncState {
    data object Idle : PlaylistSyncState()
    data class Syncing(val progress: SyncProgress) : PlaylistSyncState()
    data class Ready(val playlist: CachedPlaylist) : PlaylistSyncState()
    data object NeedsInternet : PlaylistSyncState()
    /**
     * canRetry is true unless the creator passes false.
     */
    data class Error(
        val message: String,
        val canRetry: Boolean = true,
    ) : PlaylistSyncState()
}
