/*
 * Display loading outcomes: loading, activation required, walkers with a date, or an error
 * message.
 */
package com.taltevel.display.domain.model

sealed class DisplayLoadState {
    data object Loading : DisplayLoadState()
    data object NeedsActivation : DisplayLoadState()
    data class Success(val walkers: List<Walker>, val date: String) : DisplayLoadState()
    data class Error(val message: String) : DisplayLoadState()
}
