/*
 * Lists the day's walkers as cards in an adaptive grid and reports which one is tapped. The load
 * state picks what appears under the title: a spinner, an error with reload, an empty message with
 * reload, or the grid. A long press on the title is the way into the hidden menu.
 */
package com.taltevel.display.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.taltevel.display.domain.model.DisplayLoadState
import com.taltevel.display.domain.model.Walker

/**
 * The opt-in is needed for combinedClickable, which supplies the title's long press.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun WalkerGridScreen(
    displayState: DisplayLoadState,
    walkers: List<Walker>,
    onWalkerSelected: (Walker) -> Unit,
    onReload: () -> Unit,
    onLongPressHidden: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // The long press is the only way into the hidden menu from this screen.
        Text(
            "Seleziona walker",
            style = MaterialTheme.typography.headlineMedium,
            modifier = Modifier.combinedClickable(onClick = {}, onLongClick = onLongPressHidden),
        )
        if (displayState is DisplayLoadState.Success) {
            // The date appears only after a successful load and comes from the loaded data.
            Text("Data: ${displayState.date}")
        }
        when {
            // The branches are checked in order, and the grid is the fallback. A non-Loading,
            // non-Error, non-Success state therefore shows the grid, even with an empty list.
            displayState is DisplayLoadState.Loading -> CircularProgressIndicator()
            displayState is DisplayLoadState.Error -> {
                Text(displayState.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = onReload) { Text("Ricarica") }
            }
            // An empty list is told apart from a failure only after a success, and both of these
            // cases offer reload.
            displayState is DisplayLoadState.Success && walkers.isEmpty() -> {
                Text("Nessun walker per oggi")
                Button(onClick = onReload) { Text("Ricarica") }
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Adaptive(180.dp),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Columns are at least 180dp wide with 16dp gaps. For example, 912dp of width (960
                // minus 24dp padding on each side) gives (912+16)/(180+16), which is 4 columns.
                items(walkers) { walker ->
                    Card(modifier = Modifier.clickable { onWalkerSelected(walker) }) {
                        Text(
                            walker.displayName,
                            style = MaterialTheme.typography.titleLarge,
                            textAlign = TextAlign.Center,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(24.dp),
                        )
                    }
                }
            }
        }
    }
}
