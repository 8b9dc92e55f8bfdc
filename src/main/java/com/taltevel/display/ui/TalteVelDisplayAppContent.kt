/*
 * Shows one screen at a time, picked from the view model's current screen value, and reads every
 * view model flow as Compose state so that any new value redraws the content. Each screen gets its
 * data plus callbacks that go straight to the view model, so no navigation state is kept here. The
 * hidden menu is drawn apart from the screen choice and appears over whichever screen is showing.
 */
package com.taltevel.display.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.taltevel.display.domain.model.DisplayLoadState
import com.taltevel.display.ui.screens.ActivationScreen
import com.taltevel.display.ui.screens.HiddenMenuDialog
import com.taltevel.display.ui.screens.OfflineBlockedScreen
import com.taltevel.display.ui.screens.PlayerScreen
import com.taltevel.display.ui.screens.SyncScreen
import com.taltevel.display.ui.screens.WalkerGridScreen
import com.taltevel.display.ui.viewmodel.AppScreen
import com.taltevel.display.ui.viewmodel.DisplayViewModel

@Composable
fun TalteVelDisplayAppContent(viewModel: DisplayViewModel) {
    val screen by viewModel.screen.collectAsState()
    val displayState by viewModel.displayState.collectAsState()
    val syncState by viewModel.syncState.collectAsState()
    val playerUiState by viewModel.playerUiState.collectAsState()
    val showHiddenMenu by viewModel.showHiddenMenu.collectAsState()
    val cacheStatus by viewModel.cacheStatus.collectAsState()

    // Any load state other than Success gives an empty list, so the grid always gets a list even
    // while loading or after a failure.
    val walkers = (displayState as? DisplayLoadState.Success)?.walkers ?: emptyList()

    when (screen) {
        AppScreen.Activation -> ActivationScreen(
            "Kiosk Player",
            onActivate = viewModel::activate,
        )
        AppScreen.WalkerGrid -> WalkerGridScreen(
            displayState = displayState,
            walkers = walkers,
            onWalkerSelected = { viewModel.onWalkerSelected(it) },
            onReload = { viewModel.loadWalkers(true) },
            onLongPressHidden = {
                viewModel.loadCacheStatus()
                viewModel.showHiddenMenu()
            },
        )
        AppScreen.Syncing -> SyncScreen(
            syncState = syncState,
            onRetry = viewModel::retrySync,
            onChangeWalker = viewModel::changeWalker,
        )
        // The blocked screen offers only a walker change.
        AppScreen.OfflineBlocked -> OfflineBlockedScreen(onChangeWalker = viewModel::changeWalker)
        AppScreen.Player -> PlayerScreen(
            playerCoordinator = viewModel.playerCoordinator,
            uiState = playerUiState,
            onMenuClick = {
                viewModel.loadCacheStatus()
                viewModel.showHiddenMenu()
            },
        )
    }

    // The flag is read apart from the screen value, so the dialog can open over the grid or the
    // player alike.
    if (showHiddenMenu) {
        HiddenMenuDialog(
            cacheStatus = cacheStatus,
            onChangeWalker = viewModel::changeWalker,
            onForceResync = viewModel::forceResync,
            onRefreshCache = viewModel::loadCacheStatus,
            onDismiss = viewModel::hideHiddenMenu,
        )
    }
}
