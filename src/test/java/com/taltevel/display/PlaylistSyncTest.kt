package com.taltevel.display

import com.taltevel.display.domain.model.PlaylistSyncState
import com.taltevel.display.ui.viewmodel.AppScreen
import java.io.File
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
        serveMedia("b.png", imageB, delayMs = 300)
        val activity = startOnGrid()
        activity.click("Giulia Rossi")
        activity.waitForText("Elemento 2/2")
        activity.waitForScreen(AppScreen.Player)

        val rows = runBlocking { app.database.mediaItemDao().getByWalkerId("7") }
        assertEquals(listOf(sha256(imageA), sha256(imageB)), rows.map { it.sha256 })
        assertEquals(walkerDir.listFiles()!!.toSet(), rows.map { File(it.localPath) }.toSet())
        assertArrayEquals(imageB, File(rows[1].localPath).readBytes())
        assertEquals("v1", runBlocking { app.database.playlistDao().getByWalkerId("7") }?.syncVersion)
    }

    @Test
    fun aChecksumMismatchLeavesNoFilesAndRetryPlaysOnceTheServerIsFixed() {
        servePlaylist("v1", item(1, "a.png", imageA), item(2, "b.png", imageB))
        serveMedia("a.png", imageA)
        serveMedia("b.png", "corrupted".toByteArray())
        val activity = startOnGrid()
        activity.click("Giulia Rossi")
        activity.waitForText("Riprova")
        assertTrue(activity.texts().any { "Checksum non valido" in it })
        // Item 1 had downloaded fine; its file goes too.
        assertEquals(emptyList<File>(), walkerDir.listFiles().orEmpty().toList())
        assertNull(runBlocking { app.database.playlistDao().getByWalkerId("7") })

        serveMedia("b.png", imageB)
        activity.click("Riprova")
        activity.waitForScreen(AppScreen.Player)
        assertEquals(2, walkerDir.listFiles()!!.size)
    }

    @Test
    fun offlineWithoutACacheShowsTheOfflineScreenAndChangeWalkerGoesBack() {
        val activity = startOnGrid()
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
        assertEquals(PlaylistSyncState.Error("Playlist vuota"), repository.preparePlaylist("7"))
        assertEquals("v1", repository.getCachedPlaylist("7")?.syncVersion)

        // The server now has v2, but with no internet the v1 cache is what there is.
        setOnline(false)
        assertEquals("v1", (repository.preparePlaylist("7") as PlaylistSyncState.Ready).playlist.syncVersion)
        assertEquals(PlaylistSyncState.NeedsInternet, repository.preparePlaylist("7", forceSync = true))
    }
}
