/*
 * The screen shown when the chosen playlist is not stored on the device and there is no
 * connection. It gives no retry: changing walker is the only way out.
 */
package com.taltevel.display.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun OfflineBlockedScreen(onChangeWalker: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("Connessione internet richiesta", style = MaterialTheme.typography.headlineSmall)
        Text("Questa playlist non è ancora salvata sul dispositivo.", textAlign = TextAlign.Center)
        // The caller decides where "Cambia walker" leads.
        Button(onClick = onChangeWalker) { Text("Cambia walker") }
    }
}
