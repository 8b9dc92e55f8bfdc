/*
 * Drives activation end to end through the real activity and view model. One test goes straight
 * through the repository. Each test registers the server answers it needs before starting, then
 * waits for on-screen text and checks the current screen and the stored credentials.
 */
package com.taltevel.display

import com.taltevel.display.ui.viewmodel.AppScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ActivationTest : AppTestBase() {

    /**
     * One walker whose first and last names are shown together on the card as "Giulia Rossi".
     */
    private val walkers = """{"data": {"date": "2026-12-17", "walkers": [{"id": 7, "first_name": "Giulia", "last_name": "Rossi"}]}}"""

    @Test
    fun startWithoutTokenShowsTheActivationForm() {
        val activity = startActivity()
        activity.waitForText("Codice di attivazione")
        assertEquals(AppScreen.Activation, activity.viewModel.screen.value)
        // Without a token, the app must not ask for walkers at all.
        assertEquals(0, requestsTo("/api/v1/display/walkers"))
    }

    @Test
    fun startWithTokenLoadsTheWalkers() {
        // The token is stored before the activity starts, so startup goes straight to loading
        // walkers.
        app.credentials.saveDeviceToken("tok")
        serve("/api/v1/display/walkers") { json(walkers) }
        val activity = startActivity()
        activity.waitForText("Giulia Rossi")
        assertEquals(AppScreen.WalkerGrid, activity.viewModel.screen.value)
    }

    @Test
    fun goodCodeStoresTheTokenAndShowsTheWalkers() {
        serve("/api/v1/display/auth/activate") { json("""{"data": {"token": "new-token"}}""") }
        serve("/api/v1/display/walkers") { json(walkers) }
        val activity = startActivity()
        activity.waitForText("Codice di attivazione")
        activity.type("UID dispositivo", "dev-1")
        // Fields are found by their labels, and the label text is a substring match.
        activity.type("Codice di attivazione", "TALTE-2026")
        activity.type("Nome dispositivo", "Ingresso")
        activity.click("Attiva")
        activity.waitForText("Giulia Rossi")
        assertEquals("new-token", app.credentials.getDeviceToken())
        assertEquals("dev-1", app.credentials.getDeviceUid())
    }

    @Test
    fun aTokenOnlyUnderDataAccessTokenIsStored() {
        serve("/api/v1/display/auth/activate") { json("""{"data": {"access_token": "nested-token"}}""") }
        // This bypasses the UI to check that the repository accepts a token under
        // data.access_token as well as under data.token.
        val result = runBlocking { app.displayRepository.activateDevice("dev-1", "TALTE-2026", "Ingresso") }
        assertTrue(result.isSuccess)
        assertEquals("nested-token", app.credentials.getDeviceToken())
    }

    @Test
    fun refusedCodeShowsTheServerMessage() {
        serve("/api/v1/display/auth/activate") {
            // A 422 with a field error: the field message wins over the generic "message", so
            // "Codice di attivazione non valido." is what should appear.
            json("""{"message": "Dati non validi.", "errors": {"activation_code": ["Codice di attivazione non valido."]}}""", 422)
        }
        val activity = startActivity()
        activity.waitForText("Codice di attivazione")
        // Clicks with all fields empty; the refusal comes from the server's answer, not from a
        // check on the form.
        activity.click("Attiva")
        activity.waitForText("Codice di attivazione non valido.")
        assertEquals(AppScreen.Activation, activity.viewModel.screen.value)
        // A refused code stores no token, and the form stays on screen.
        assertTrue(!app.credentials.hasToken())
    }
}
