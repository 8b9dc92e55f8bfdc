/*
 * Tests loading the walker list, both through displayRepository.loadWalkers and through the grid
 * on screen. A list dated today is reused without another request. A list from another day leads
 * the next load to ask the server, and the old list is kept when the device is offline or the
 * server answers 500. A 401 or 403 leads to activation even with a cache. An empty list for today
 * replaces the cache, after which a 500 surfaces as an error.
 */
package com.taltevel.display

import com.taltevel.display.domain.model.DisplayLoadState
import com.taltevel.display.domain.model.DisplayLoadState.Error
import com.taltevel.display.domain.model.DisplayLoadState.Success
import com.taltevel.display.domain.model.Walker
import com.taltevel.display.ui.viewmodel.AppScreen
import com.taltevel.display.util.RomeDateProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class WalkerListTest : AppTestBase() {

    private val path = "/api/v1/display/walkers"
    /**
     * Tests pass "2020-01-01" as a date that is never today, so that cached list is stale.
     */
    private val today = RomeDateProvider().todayInRome()
    private val giulia = listOf(Walker("7", "Giulia", "Rossi"))

    private fun walkers(date: String, list: String = """{"id": 7, "first_name": "Giulia", "last_name": "Rossi"}""") =
        """{"data": {"date": "$date", "walkers": [$list]}}"""

    private fun load(forceNetwork: Boolean = false) = runBlocking { app.displayRepository.loadWalkers(forceNetwork) }

    @Before
    fun storeToken() {
        app.credentials.saveDeviceToken("tok")
    }

    @Test
    fun gridShowsTheWalkersAndTheSameDayReloadComesFromRoom() {
        serve(path) { json(walkers(today)) }
        startActivity().waitForText("Giulia Rossi")
        // The grid made the only request; this same-day load is answered without the server.
        assertEquals(Success(giulia, today), load())
        assertEquals(1, requestsTo(path))
    }

    @Test
    fun offlineShowsAnErrorWithReloadOrTheCachedList() {
        // The app starts offline with no cache, so the grid shows the error with its "Ricarica"
        // button.
        setOnline(false)
        val activity = startActivity()
        activity.waitForText("Connessione internet richiesta")
        setOnline(true)
        serve(path) { json(walkers("2020-01-01")) }
        activity.click("Ricarica")
        activity.waitForText("Giulia Rossi")
        setOnline(false)
        assertEquals(Success(giulia, "2020-01-01"), load())
        // Offline, the cached 2020 list is returned without a second request.
        assertEquals(1, requestsTo(path))
    }

    @Test
    fun rejectedTokenGoesBackToActivationEvenWithACache() {
        serve(path) { json(walkers("2020-01-01")) }
        load()
        serve(path) { json("""{"message": "Forbidden."}""", 403) }
        // A 403 yields NeedsActivation even though a cached list exists.
        assertEquals(DisplayLoadState.NeedsActivation, load())
        serve(path) { json("""{"message": "Unauthenticated."}""", 401) }
        val activity = startActivity()
        // A 401 at start-up sends the screen to activation.
        activity.waitForText("Codice di attivazione")
        assertEquals(AppScreen.Activation, activity.viewModel.screen.value)
    }

    @Test
    fun serverErrorFallsBackToTheCacheAndAnEmptyListEmptiesIt() {
        // A cache from another day is not fresh: the load asks the server and, on a 500, keeps it.
        serve(path) { json(walkers("2020-01-01")) }
        load()
        serve(path) { json("""{"message": "Server Error"}""", 500) }
        assertEquals(Success(giulia, "2020-01-01"), load())
        // The stale cache sends the load to the server; the 500 is met with the cached list,
        // making 2 requests in all.
        assertEquals(2, requestsTo(path))

        serve(path) { json(walkers(today, list = "")) }
        // An empty list for today replaces the cached Giulia entry.
        assertEquals(Success(emptyList(), today), load())
        serve(path) { json("""{"message": "Server Error"}""", 500) }
        // With the cached list now empty, the 500 comes back as an error; the request count of 4
        // shows this load still went to the server.
        assertEquals(Error("Errore HTTP 500"), load())
        assertEquals(4, requestsTo(path))
    }
}
