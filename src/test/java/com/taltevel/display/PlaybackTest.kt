/*
 * Tests playback through the activity against the mock back end. In the first test, a playlist
 * served out of order plays by sort_order: each image shows for its duration_seconds, then the
 * video goes to ExoPlayer from walker 7's media folder. In the second test, the cache plays
 * without a new download when the sync version is unchanged or when there is no internet.
 */
package com.taltevel.display

import android.os.Looper
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PlaybackTest : PlaylistTestBase() {

    /**
     * These bytes are not a playable video; the test checks only which file ExoPlayer was given.
     */
    private val video = "not really a video".toByteArray()

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun MainActivity.shownImage(): ByteArray? =
        viewModel.playerCoordinator.uiState.value.imagePath?.let { File(it).readBytes() }

    @Test
    fun imagesShowForTheirDurationInOrderThenTheVideoGoesToExoPlayer() {
        // Listed out of order: sort_order decides.
        servePlaylist("v1", item(3, "v.mp4", video, type = "video"), item(2, "b.png", imageB, seconds = 2), item(1, "a.png", imageA))
        serveMedia("a.png", imageA)
        serveMedia("b.png", imageB)
        serveMedia("v.mp4", video)
        val activity = startOnGrid()
        activity.pickWalker()

        assertArrayEquals(imageA, activity.shownImage())
        // Image a has the default 3 s, so 2900 ms and then 200 ms bracket its switch; image b
        // lasts 2 s, so 2000 ms more reaches the video.
        idle(2900)
        assertArrayEquals(imageA, activity.shownImage())
        idle(200)
        assertArrayEquals(imageB, activity.shownImage())
        idle(2000)
        val coordinator = activity.viewModel.playerCoordinator
        assertTrue(coordinator.uiState.value.isVideoPlaying)
        // The media item's URI path is the local file, which must lie in walker 7's folder and
        // hold the served bytes.
        val played = File(coordinator.exoPlayer.currentMediaItem!!.localConfiguration!!.uri.path!!)
        assertEquals(walkerDir, played.parentFile)
        assertArrayEquals(video, played.readBytes())
    }

    @Test
    fun anUnchangedSyncVersionOrNoInternetPlaysTheCacheWithoutDownloading() {
        servePlaylist("v1", item(1, "a.png", imageA))
        serveMedia("a.png", imageA)
        val activity = startOnGrid()
        activity.pickWalker()

        activity.viewModel.changeWalker()
        activity.pickWalker()
        // Picking the walker again asks for the playlist a second time; because v1 is unchanged,
        // a.png is not downloaded again.
        assertEquals(2, requestsTo(playlistPath))

        activity.viewModel.changeWalker()
        setOnline(false)
        // Offline, and with the socket dropped even if the server were reached, the pick must fall
        // back to the cache.
        serve(playlistPath) { MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST) }
        activity.pickWalker()
        assertArrayEquals(imageA, activity.shownImage())
        // Across all three picks, a.png is downloaded only once.
        assertEquals(1, requestsTo("/media/a.png"))
    }
}
