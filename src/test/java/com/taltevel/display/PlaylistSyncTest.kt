/*
 * Tests playlist sync, both through the screen and by calling playlistRepository directly inside
 * runBlocking while the mock server answers on its own thread. The cases are: a full download
 * writes Room rows with checksums and file paths; a checksum mismatch drops the whole version;
 * offline behaviour with and without a cache; an empty remote playlist; a failed newer version
 * leaving the older cache intact; a null date; and changing walker while the playlist is still
 * loading.
 */
package com.taltevel.display

import com.taltevel.display.domain.model.PlaylistSyncState
import com.taltevel.display.domain.model.Walker
import com.taltevel.display.ui.viewmodel.AppScreen
import com.taltevel.display.ui.viewmodel.DisplayViewModel
import java.io.File
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaylistSyncTest : PlaylistTestBase() {

    @Test
    fun pickingAWalkerDownloadsEveryItemWritesTheRowsAndPlays() {
        servePlaylist("v1", item(1, "a.png", imageA), item(2, "b.png", imageB))
        serveMedia("a.png", imageA)
        // Delaying b's headers by 300 ms keeps the second download running while the test waits
        // for "Elemento 2/2".
        serveMedia("b.png", imageB, delayMs = 300)
        val activity = startOnGrid()
        activity.click("Giulia Rossi")
        activity.waitForText("Elemento 2/2")
        activity.waitForScreen(AppScreen.Player)

        val rows = runBlocking { app.database.mediaItemDao().getByWalkerId("7") }
        // Rows come back in sort order, each carrying the SHA-256 of the bytes that were served.
        assertEquals(listOf(sha256(imageA), sha256(imageB)), rows.map { it.sha256 })
        // The folder holds exactly the files the rows point to, and nothing more.
        assertEquals(walkerDir.listFiles()!!.toSet(), rows.map { File(it.localPath) }.toSet())
        assertArrayEquals(imageB, File(rows[1].localPath).readBytes())
        assertEquals("v1", runBlocking { app.database.playlistDao().getByWalkerId("7") }?.syncVersion)
    }

    @Test
    fun aChecksumMismatchLeavesNoFilesAndRetryPlaysOnceTheServerIsFixed() {
        servePlaylist("v1", item(1, "a.png", imageA), item(2, "b.png", imageB))
        serveMedia("a.png", imageA)
        // These bytes do not match the sha256 in item 2's entry, so MediaDownloader reports a
        // checksum failure.
        serveMedia("b.png", "corrupted".toByteArray())
        val activity = startOnGrid()
        activity.click("Giulia Rossi")
        activity.waitForText("Riprova")
        assertTrue(activity.texts().any { "Checksum non valido" in it })
        // Item 1 had downloaded fine; its file goes too.
        assertEquals(emptyList<File>(), walkerDir.listFiles().orEmpty().toList())
        // No playlist row is written for a version that did not download completely.
        assertNull(runBlocking { app.database.playlistDao().getByWalkerId("7") })

        serveMedia("b.png", imageB)
        activity.click("Riprova")
        activity.waitForScreen(AppScreen.Player)
        // After the retry succeeds, both items' files are in the folder.
        assertEquals(2, walkerDir.listFiles()!!.size)
    }

    @Test
    fun offlineWithoutACacheShowsTheOfflineScreenAndChangeWalkerGoesBack() {
        val activity = startOnGrid()
        // Going offline only after the grid has loaded leaves the list on screen, but the playlist
        // cannot be fetched and there is no cache to play.
        setOnline(false)
        activity.click("Giulia Rossi")
        activity.waitForText("Connessione internet richiesta")
        activity.click("Cambia walker")
        activity.waitForScreen(AppScreen.WalkerGrid)
        activity.waitForText("Giulia Rossi")
    }

    @Test
    fun anEmptyRemotePlaylistKeepsTheCacheAndOfflineServesItUnlessForced(): Unit = runBlocking {
        val repository = app.playlistRepository
        servePlaylist("v1", item(1, "a.png", imageA))
        serveMedia("a.png", imageA)
        assertTrue(repository.preparePlaylist("7") is PlaylistSyncState.Ready)

        servePlaylist("v2")
        // v2 has no items, so it is refused as "Playlist vuota" and the v1 cache stays.
        assertEquals(PlaylistSyncState.Error("Playlist vuota"), repository.preparePlaylist("7"))
        assertEquals("v1", repository.getCachedPlaylist("7")?.syncVersion)

        // The server now has v2, but with no internet the v1 cache is what there is.
        setOnline(false)
        assertEquals("v1", (repository.preparePlaylist("7") as PlaylistSyncState.Ready).playlist.syncVersion)
        // A forced sync ignores the cache and, with no internet, reports NeedsInternet.
        assertEquals(PlaylistSyncState.NeedsInternet, repository.preparePlaylist("7", forceSync = true))
    }

    @Test
    fun aFailedNewVersionKeepsTheOldCacheUntilANewOneIsWhole(): Unit = runBlocking {
        val repository = app.playlistRepository
        servePlaylist("v1", item(1, "a.png", imageA))
        serveMedia("a.png", imageA)
        assertTrue(repository.preparePlaylist("7") is PlaylistSyncState.Ready)
        val v1File = walkerDir.listFiles()!!.single()

        servePlaylist("v2", item(1, "a.png", imageA), item(2, "b.png", imageB))
        serveMedia("b.png", "corrupted".toByteArray())
        // v2 fails on b.png, yet the cache still points at v1's file and the folder holds only
        // that file.
        assertTrue(repository.preparePlaylist("7") is PlaylistSyncState.Error)
        assertEquals(listOf(v1File.path), repository.getCachedPlaylist("7")?.items?.map { it.localPath })
        assertEquals(listOf(v1File), walkerDir.listFiles()!!.toList())

        serveMedia("b.png", imageB)
        val v2 = (repository.preparePlaylist("7") as PlaylistSyncState.Ready).playlist
        assertEquals("v2", v2.syncVersion)
        // Once v2 completes, the folder holds exactly v2's files.
        assertEquals(walkerDir.listFiles()!!.toSet(), v2.items.map { File(it.localPath) }.toSet())
    }

    @Test
    fun aPlaylistWithANullDateStillSyncs(): Unit = runBlocking {
        serve(playlistPath) {
            // Unlike servePlaylist, this body has no data wrapper and its date is null, yet the
            // sync still succeeds.
            json("""{"walker_id": 7, "date": null, "sync_version": "v1", "items": [${item(1, "a.png", imageA)}]}""")
        }
        serveMedia("a.png", imageA)
        assertEquals("v1", (app.playlistRepository.preparePlaylist("7") as PlaylistSyncState.Ready).playlist.syncVersion)
    }

    @Test
    fun changingWalkerWhileThePlaylistLoadsStaysOnTheGrid() {
        val answer = CountDownLatch(1)
        serve(playlistPath) {
            // Blocks the server thread for up to 10 s, holding the playlist answer back until the
            // latch is released.
            answer.await(10, TimeUnit.SECONDS)
            json("""{"data": {"walker_id": 7, "sync_version": "v1", "items": [${item(1, "a.png", imageA)}]}}""")
        }
        serveMedia("a.png", imageA)
        // Built as MainActivity builds it, but with no screen: the Syncing screen's endless spinner
        // would keep Robolectric's looper busy while the playlist is held back.
        val viewModel = DisplayViewModel.Factory(app.displayRepository, app.playlistRepository, app.credentials, app)
            .create(DisplayViewModel::class.java)
        viewModel.onWalkerSelected(Walker("7", "Giulia", "Rossi"))
        // Waiting until the request has reached the server ensures changeWalker runs while the
        // load is still in flight.
        waitUntil("the playlist request") { requestsTo(playlistPath) == 1 }
        viewModel.changeWalker()
        answer.countDown()
        // Gives the late answer 2 s to arrive; the screen must stay on the grid and no image may
        // be shown.
        runFor(Duration.ofSeconds(2))
        assertEquals(AppScreen.WalkerGrid, viewModel.screen.value)
        assertNull(viewModel.playerCoordinator.uiState.value.imagePath)
    }
}
