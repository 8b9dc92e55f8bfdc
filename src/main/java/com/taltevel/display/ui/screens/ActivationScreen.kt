/*
 * Collects a device UID, an activation code and a device name, then hands them to the caller
 * together with a completion callback. A spinner replaces the button label until that callback
 * arrives, and a failure message appears above the button. The field labels double as the texts by
 * which the host driver and the tests find each field to type into.
 */
package com.taltevel.display.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun ActivationScreen(
    title: String,
    onActivate: (String, String, String, (Boolean, String?) -> Unit) -> Unit,
) {
    // Saved values survive recreation, so typed input and a shown error are kept across a
    // rotation.
    var uid by rememberSaveable { mutableStateOf("") }
    var code by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    // Not saved: after a recreation the pending callback would update the old state, leaving a
    // restored busy flag stuck on.
    var busy by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineMedium)
        ActivationField("UID dispositivo", uid) { uid = it }
        ActivationField("Codice di attivazione", code) { code = it }
        ActivationField("Nome dispositivo", name) { name = it }
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The error is cleared and the busy flag set before calling out, so a quick callback still
        // ends in the right state.
        Button(
            onClick = {
                busy = true
                errorMessage = null
                onActivate(uid, code, name) { ok, message ->
                    busy = false
                    // On success nothing changes here, since leaving this screen is up to the
                    // caller. A failure without a message gets a generic text.
                    if (!ok) errorMessage = message ?: "Attivazione non riuscita"
                }
            },
            enabled = !busy,
        ) {
            // While busy, the "Attiva" text is gone from the screen, so a click by that text
            // cannot find the button until the callback clears the flag.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    color = LocalContentColor.current,
                    strokeWidth = 2.dp,
                )
            } else {
                Text("Attiva")
            }
        }
    }
}

@Composable
private fun ActivationField(label: String, value: String, onValueChange: (String) -> Unit) {
    // The field is capped at 480dp and otherwise fills the width, so on a narrow screen it takes
    // the full width and on a wide one it stays 480dp.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        modifier = Modifier.widthIn(max = 480.dp).fillMaxWidth(),
    )
}
