/*
 * The app's top-level screens; tests compare the view model's current screen with these.
 */
package com.taltevel.display.ui.viewmodel

enum class AppScreen {
    Activation,
    WalkerGrid,
    Syncing,
    OfflineBlocked,
    Player,
}
