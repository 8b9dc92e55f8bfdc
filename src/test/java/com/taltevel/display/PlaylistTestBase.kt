/*
 * Before every test, a device token is saved and the walker list for today is served with only
 * walker 7 on it. Playlist entries built by item carry the SHA-256 of the given bytes, so a
 * checksum mismatch arises only when serveMedia serves different bytes for that name. The helpers
 * start the activity on the grid, pick the walker and wait for a given screen by polling the view
 * model.
 */
package com.taltevel.display

import com.taltevel.display.ui.viewmodel.AppScreen
import com.taltevel.display.util.RomeDateProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Before

/** Walker 7 on today's list, with helpers that serve its playlist and media from the mock back end. */
abstract class PlaylistTestBase : AppTestBase() {

    val playlistPath = "/api/v1/display/walkers/7/playlist"
    /**
     * Computed in Rome time, as the app dates its list, so the served walker list counts as
     * today's.
     */
    val today = RomeDateProvider().todayInRome()
    val imageA = "image a".toByteArray()
    val imageB = "image b, a little longer".toByteArray()
    /**
     * Read through a getter, so it always uses the current app's filesDir.
     */
    val walkerDir: File get() = File(app.filesDir, "media/7")

    @Before
    fun serveTheWalker() {
        app.credentials.saveDeviceToken("tok")
        serve("/api/v1/display/walkers") {
            json("""{"data": {"date": "$today", "walkers": [{"id": 7, "first_name": "Giulia", "last_name": "Rossi"}]}}""")
        }
    }

    fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    fun item(id: Int, name: String, bytes: ByteArray, seconds: Int = 3, type: String = "image") =
        """{"id": $id, "type": "$type", "url": "media/$name", "sha256": "${sha256(bytes)}", "duration_seconds": $seconds, "sort_order": $id}"""

    fun servePlaylist(version: String, vararg items: String) = serve(playlistPath) {
        json("""{"data": {"walker_id": 7, "sync_version": "$version", "items": [${items.joinToString()}]}}""")
    }

    fun serveMedia(name: String, bytes: ByteArray, delayMs: Long = 0) = serve("/media/$name") {
        // The headers delay holds back the whole response for delayMs before anything is sent.
        MockResponse().setBody(Buffer().write(bytes)).setHeadersDelay(delayMs, TimeUnit.MILLISECONDS)
    }

    fun startOnGrid(): MainActivity = startActivity().apply { waitForText("Giulia Rossi") }

    fun MainActivity.waitForScreen(screen: AppScreen) =
        waitUntil("$screen screen", { viewModel.screen.value }) { viewModel.screen.value == screen }

    /**
     * Waits for the grid before clicking, then waits until the Player screen is shown.
     */
    fun MainActivity.pickWalker() {
        waitForText("Giulia Rossi")
        click("Giulia Rossi")
        waitForScreen(AppScreen.Player)
    }
}
