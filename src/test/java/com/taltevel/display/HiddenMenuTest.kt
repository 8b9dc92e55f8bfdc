/*
 * Drives the hidden menu through the screen. Once walker 7's playlist plays, the menu lists the
 * walker, sync version, item count and media bytes. Forcing a resync downloads the media again and
 * closes the menu, and changing walker returns to the grid. A long press on the grid then opens
 * the menu with no walker chosen.
 */
package com.taltevel.display

import com.taltevel.display.ui.viewmodel.AppScreen
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test

class HiddenMenuTest : PlaylistTestBase() {

    /**
     * Matches a whole line exactly, unlike waitForText's substring match, so "Elementi: 1" is not
     * satisfied by "Elementi: 10".
     */
    private fun MainActivity.waitForLine(line: String) = waitUntil("\"$line\"", { texts() }) { line in texts() }

    @Test
    fun theMenuShowsTheWalkersCacheAndResyncsOrChangesWalker() {
        servePlaylist("v1", item(1, "a.png", imageA))
        serveMedia("a.png", imageA)
        // Another walker's file, which counts for neither status.
        File(app.filesDir, "media/8").mkdirs()
        // These 1000 bytes sit in walker 8's folder, yet the menu expects imageA.size (7 bytes)
        // and, with no walker, 0.
        File(app.filesDir, "media/8/x.png").writeBytes(ByteArray(1000))
        val activity = startOnGrid()
        activity.pickWalker()

        activity.click("Menu")
        listOf("Menu nascosto", "Walker: Giulia Rossi", "Versione sync: v1", "Elementi: 1", "Byte media: ${imageA.size}")
            .forEach { activity.waitForLine(it) }

        activity.click("Forza risincronizzazione")
        // A second request for a.png shows the resync downloaded again, although the version is
        // still v1.
        waitUntil("a new download", { requestsTo("/media/a.png") }) {
            requestsTo("/media/a.png") == 2 && activity.viewModel.screen.value == AppScreen.Player
        }
        assertEquals(2, requestsTo(playlistPath))
        assertEquals(false, activity.viewModel.showHiddenMenu.value)

        activity.click("Menu")
        activity.waitForLine("Menu nascosto")
        activity.click("Cambia walker")
        waitUntil("the grid without the menu", { activity.texts() }) {
            activity.viewModel.screen.value == AppScreen.WalkerGrid && "Menu nascosto" !in activity.texts()
        }

        activity.longClick("Seleziona walker")
        listOf("Menu nascosto", "Walker: -", "Elementi: 0", "Byte media: 0", "Data display: $today")
            .forEach { activity.waitForLine(it) }
        activity.click("Chiudi")
        waitUntil("the menu to close", { activity.texts() }) { "Menu nascosto" !in activity.texts() }
    }
}
