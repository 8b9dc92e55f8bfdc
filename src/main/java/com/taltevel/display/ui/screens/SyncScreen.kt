/*
 * Renders the playlist sync state in one of three layouts. While syncing, it shows a percentage, a
 * bar and the current item's label. On an error, it shows the message with an optional retry. In
 * any other state, it shows an indeterminate spinner.
 */
package com.taltevel.display.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.taltevel.display.domain.model.PlaylistSyncState

@Composable
fun SyncScreen(
    syncState: PlaylistSyncState,
    onRetry: () -> Unit,
    onChangeWalker: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        // During Syncing there is no "Cambia walker" button, whereas the error and other states
        // both offer one.
        when (syncState) {
            is PlaylistSyncState.Syncing -> {
                val progress = syncState.progress
                Text("Sincronizzazione playlist", style = MaterialTheme.typography.headlineSmall)
                // The percent is shown as-is, so it is assumed to be a whole number from 0 to 100.
                Text("${progress.percent}%")
                // The bar takes a fraction: for example, 45% becomes 0.45.
                LinearProgressIndicator(
                    progress = { progress.percent / 100f },
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(progress.itemLabel)
            }
            is PlaylistSyncState.Error -> {
                Text(
                    syncState.message,
                    color = MaterialTheme.colorScheme.error,
                    textAlign = TextAlign.Center,
                )
                // Retry appears only when the state allows it, while changing walker is always
                // offered here.
                if (syncState.canRetry) {
                    Button(onClick = onRetry) { Text("Riprova") }
                }
                OutlinedButton(onClick = onChangeWalker) { Text("Cambia walker") }
            }
            else -> {
                // This branch covers every state other than Syncing and Error.
                Text("Preparazione playlist...")
                CircularProgressIndicator()
                OutlinedButton(onClick = onChangeWalker) { Text("Cambia walker") }
            }
        }
    }
}
