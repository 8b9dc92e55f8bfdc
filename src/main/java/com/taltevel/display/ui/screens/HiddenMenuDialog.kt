/*
 * Shows the cached playlist's status as label and value lines. It also offers four actions, each
 * passed straight to the caller. If the status is null, or any of its fields is, that line shows
 * "-".
 */
package com.taltevel.display.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.taltevel.display.domain.model.CacheStatus
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Day/month/year with a 24-hour clock.
 */
private val FETCHED_AT_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")

@Composable
fun HiddenMenuDialog(
    cacheStatus: CacheStatus?,
    onChangeWalker: () -> Unit,
    onForceResync: () -> Unit,
    onRefreshCache: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The time is stored as epoch milliseconds and shown in the device's zone. It is null when
    // there is no status or no fetch time.
    val lastFetched = cacheStatus?.lastFetchedAt?.let {
        FETCHED_AT_FORMAT.format(Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()))
    }
    // Tapping outside or pressing back calls the same handler as "Chiudi".
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Menu nascosto") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // If there is no walker name, the walker id is shown instead.
                StatusLine("Walker", cacheStatus?.walkerName ?: cacheStatus?.walkerId)
                StatusLine("Versione sync", cacheStatus?.syncVersion)
                StatusLine("Elementi", cacheStatus?.itemCount?.toString())
                StatusLine("Byte media", cacheStatus?.mediaBytes?.toString())
                StatusLine("Data display", cacheStatus?.displayDate)
                StatusLine("Ultimo aggiornamento", lastFetched)
            }
        },
        // The confirm slot lays buttons out in a row; a Column keeps all four visible.
        confirmButton = {
            Column(horizontalAlignment = Alignment.End) {
                TextButton(onClick = onChangeWalker) { Text("Cambia walker") }
                TextButton(onClick = onForceResync) { Text("Forza risincronizzazione") }
                TextButton(onClick = onRefreshCache) { Text("Aggiorna") }
                TextButton(onClick = onDismiss) { Text("Chiudi") }
            }
        },
    )
}

@Composable
private fun StatusLine(label: String, value: String?) {
    // Every line keeps its label even when the value is missing, so the layout stays the same.
    Text("$label: ${value ?: "-"}")
}
