/*
 * Tests MediaPlayerCoordinator on its own, with a scope on the main dispatcher. The test moves
 * Robolectric's main looper clock by hand, so item switches can be checked to the millisecond.
 * Each item writes a small file named after its id into filesDir and passes its id as a number in
 * the last argument.
 */
package com.taltevel.display

import android.os.Looper
import com.taltevel.display.domain.model.CachedPlaylist
import com.taltevel.display.domain.model.MediaType
import com.taltevel.display.domain.model.PlaylistItem
import com.taltevel.display.player.MediaPlayerCoordinator
import com.taltevel.display.player.PlayerUiState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MediaPlayerCoordinatorTest : AppTestBase() {

    private val scope = CoroutineScope(Dispatchers.Main)
    private val coordinator by lazy { MediaPlayerCoordinator(app, scope) }

    @After
    fun release() {
        coordinator.release()
        scope.cancel()
    }

    private fun item(id: String, seconds: Int, type: MediaType = MediaType.IMAGE) =
        PlaylistItem(id, type, File(app.filesDir, id).apply { writeText(id) }.path, seconds, id.toInt())

    private fun playlist(vararg items: PlaylistItem) = CachedPlaylist("7", "v1", items.toList())

    private fun shown() = coordinator.uiState.value.currentItem?.id

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun itemsPlayInOrderWithAOneSecondFloorAndWrapAround() {
        // With durations of 2, 0 and -1 seconds, the last two are raised to a 1 s floor, so the
        // cycle lasts 2+1+1 = 4 s. Item 2 shows at 2000 ms, item 3 at 3000 ms and item 1 again at
        // 4000 ms.
        coordinator.start(playlist(item("1", 2), item("2", 0), item("3", -1)))
        assertEquals("1", shown())
        // Waiting 1900 ms and then 200 ms brackets the 2000 ms switch.
        idle(1900)
        assertEquals("1", shown())
        idle(200)
        assertEquals("2", shown())
        idle(800)
        assertEquals("2", shown())
        idle(200)
        assertEquals("3", shown())
        idle(1000)
        assertEquals("1", shown())
    }

    @Test
    fun anEmptyPlaylistIsIgnoredAndStopClearsTheState() {
        coordinator.start(playlist(item("1", 1), item("2", 0, MediaType.VIDEO)))
        // An empty playlist does not replace the running one, so item 1 is still shown.
        coordinator.start(playlist())
        assertEquals("1", shown())
        idle(1100)
        assertEquals("2", shown())
        assertTrue(coordinator.uiState.value.isVideoPlaying)

        coordinator.stop()
        // After stop, the state equals a fresh PlayerUiState and ExoPlayer holds no media items.
        assertEquals(PlayerUiState(), coordinator.uiState.value)
        assertEquals(0, coordinator.exoPlayer.mediaItemCount)
    }
}
