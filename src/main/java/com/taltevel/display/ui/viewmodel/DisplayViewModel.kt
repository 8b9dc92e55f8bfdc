/*
 * Runs the display's screen flow and exposes its state as StateFlows for the UI. At startup,
 * bootstrap sends an unactivated device to the activation screen; otherwise it loads the walker
 * list. Selecting a walker prepares that walker's playlist, trying the cached copy first, then
 * hands the playlist to MediaPlayerCoordinator and switches to the player. The one shared piece of
 * work is selectionJob: a new selection or changeWalker cancels it before doing anything else, and
 * onCleared releases the player.
 */
package com.taltevel.display.ui.viewmodel

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.taltevel.display.data.prefs.DeviceCredentialsStore
import com.taltevel.display.data.repository.DisplayRepository
import com.taltevel.display.data.repository.PlaylistRepository
import com.taltevel.display.domain.model.CacheStatus
import com.taltevel.display.domain.model.CachedPlaylist
import com.taltevel.display.domain.model.DisplayLoadState
import com.taltevel.display.domain.model.PlaylistSyncState
import com.taltevel.display.domain.model.Walker
import com.taltevel.display.player.MediaPlayerCoordinator
import com.taltevel.display.player.PlayerUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DisplayViewModel(
    private val displayRepository: DisplayRepository,
    private val playlistRepository: PlaylistRepository,
    private val credentials: DeviceCredentialsStore,
    application: Application
) : ViewModel() {

    /**
     * Runs on viewModelScope, so its coroutines end when the ViewModel is cleared; onCleared also
     * releases it.
     */
    val playerCoordinator = MediaPlayerCoordinator(application, viewModelScope)

    private val _screen = MutableStateFlow(AppScreen.WalkerGrid)
    val screen: StateFlow<AppScreen> = _screen.asStateFlow()

    private val _displayState = MutableStateFlow<DisplayLoadState>(DisplayLoadState.Loading)
    val displayState: StateFlow<DisplayLoadState> = _displayState.asStateFlow()

    private val _selectedWalker = MutableStateFlow<Walker?>(null)
    val selectedWalker: StateFlow<Walker?> = _selectedWalker.asStateFlow()

    private val _showHiddenMenu = MutableStateFlow(false)
    val showHiddenMenu: StateFlow<Boolean> = _showHiddenMenu.asStateFlow()

    private val _cacheStatus = MutableStateFlow<CacheStatus?>(null)
    val cacheStatus: StateFlow<CacheStatus?> = _cacheStatus.asStateFlow()

    /**
     * WhileSubscribed(5000) keeps collecting for five seconds after the last subscriber leaves, so
     * a short gap such as a configuration change does not restart the upstream; Idle is shown
     * until the first emission.
     */
    val syncState = playlistRepository.syncState.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        PlaylistSyncState.Idle
    )

    val playerUiState = playerCoordinator.uiState.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000),
        PlayerUiState()
    )

    init {
        bootstrap()
    }

    /**
     * Called from init; with no token, the screen becomes Activation and displayState stays
     * Loading.
     */
    fun bootstrap() {
        viewModelScope.launch {
            if (!credentials.hasToken()) {
                _screen.value = AppScreen.Activation
            } else {
                loadWalkers()
            }
        }
    }

    fun loadWalkers(forceNetwork: Boolean = false) {
        viewModelScope.launch {
            // Loading is set before the repository call, so the UI shows a loading state on every
            // reload, not only the first.
            _displayState.value = DisplayLoadState.Loading
            val result = displayRepository.loadWalkers(forceNetwork)
            _displayState.value = result
            when (result) {
                is DisplayLoadState.NeedsActivation -> _screen.value = AppScreen.Activation
                is DisplayLoadState.Success -> {
                    // A reload that succeeds while the player or sync screen is showing leaves
                    // that screen alone, so a background refresh never pulls a playing display
                    // back to the grid; any other result only updates displayState.
                    if (_screen.value !in listOf(AppScreen.Player, AppScreen.Syncing)) {
                        _screen.value = AppScreen.WalkerGrid
                    }
                }
                else -> Unit
            }
        }
    }

    fun activate(
        deviceUid: String,
        code: String,
        deviceName: String,
        onResult: (Boolean, String?) -> Unit
    ) {
        viewModelScope.launch {
            val result = displayRepository.activateDevice(deviceUid, code, deviceName)
            // onResult runs first, then the walker list is fetched from the network; on failure
            // the message passed to onResult may be null.
            result.onSuccess {
                onResult(true, null)
                loadWalkers(forceNetwork = true)
            }.onFailure {
                onResult(false, it.message)
            }
        }
    }

    /** The running selection; a new selection or a change of walker cancels it. */
    private var selectionJob: Job? = null

    fun onWalkerSelected(walker: Walker, forceSync: Boolean = false) {
        // Cancelling first stops an earlier selection from finishing later and overwriting the
        // screen or starting the wrong playlist.
        selectionJob?.cancel()
        selectionJob = viewModelScope.launch {
            _selectedWalker.value = walker
            playlistRepository.resetSyncState()

            // With a cached playlist, start playing right away; otherwise fall through to a full sync.
            if (!forceSync) {
                val cached = playlistRepository.getCachedPlaylist(walker.id)
                if (cached != null) {
                    // Ready plays the freshly prepared playlist and NeedsInternet falls back to
                    // the cached copy; both end here. For example, if a cache exists but prepare
                    // returns Error, the code falls through, shows Syncing and calls
                    // preparePlaylist a second time.
                    val prepared = playlistRepository.preparePlaylist(walker.id, forceSync = false)
                    when (prepared) {
                        is PlaylistSyncState.Ready -> startPlayback(prepared.playlist)
                        is PlaylistSyncState.NeedsInternet -> startPlayback(cached)
                        else -> Unit
                    }
                    if (prepared is PlaylistSyncState.Ready || prepared is PlaylistSyncState.NeedsInternet) {
                        return@launch
                    }
                }
            }

            _screen.value = AppScreen.Syncing
            // With forceSync true, as from retrySync or forceResync, the cache check above is
            // skipped entirely.
            val prepared = playlistRepository.preparePlaylist(walker.id, forceSync = forceSync)
            handleSyncResult(prepared)
        }
    }

    private fun handleSyncResult(state: PlaylistSyncState) {
        when (state) {
            is PlaylistSyncState.Ready -> startPlayback(state.playlist)
            is PlaylistSyncState.NeedsInternet -> _screen.value = AppScreen.OfflineBlocked
            is PlaylistSyncState.Error, is PlaylistSyncState.Syncing ->
                _screen.value = AppScreen.Syncing
            PlaylistSyncState.Idle -> Unit
        }
    }

    fun retrySync() {
        // Does nothing if no walker is selected.
        val walker = _selectedWalker.value ?: return
        onWalkerSelected(walker, forceSync = true)
    }

    /**
     * Re-syncs the selected walker, or refreshes the walker list from the network when none is
     * selected; the hidden menu closes in both cases.
     */
    fun forceResync() {
        val walker = _selectedWalker.value
        if (walker != null) {
            onWalkerSelected(walker, forceSync = true)
        } else {
            loadWalkers(forceNetwork = true)
        }
        _showHiddenMenu.value = false
    }

    private fun startPlayback(playlist: CachedPlaylist) {
        // The player is started before the screen switches, so the Player screen appears with
        // playback already under way.
        playerCoordinator.start(playlist)
        _screen.value = AppScreen.Player
    }

    fun changeWalker() {
        // The selection job is cancelled before the player stops, so a pending selection cannot
        // restart playback afterwards.
        selectionJob?.cancel()
        playerCoordinator.stop()
        playlistRepository.resetSyncState()
        _selectedWalker.value = null
        _screen.value = AppScreen.WalkerGrid
        _showHiddenMenu.value = false
    }

    fun showHiddenMenu() { _showHiddenMenu.value = true }
    fun hideHiddenMenu() { _showHiddenMenu.value = false }

    fun loadCacheStatus() {
        viewModelScope.launch {
            // The id is null when no walker is selected, and that null is passed straight to the
            // repository.
            _cacheStatus.value = playlistRepository.getCacheStatus(_selectedWalker.value?.id)
        }
    }

    override fun onCleared() {
        playerCoordinator.release()
        super.onCleared()
    }

    class Factory(
        private val displayRepository: DisplayRepository,
        private val playlistRepository: PlaylistRepository,
        private val credentials: DeviceCredentialsStore,
        private val application: Application
    ) : ViewModelProvider.Factory {
        /**
         * The factory ignores modelClass and always builds a DisplayViewModel, so it must only be
         * asked for that class; any other class fails the unchecked cast.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DisplayViewModel(
                displayRepository,
                playlistRepository,
                credentials,
                application
            ) as T
        }
    }
}
