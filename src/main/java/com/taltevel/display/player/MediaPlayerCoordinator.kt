/*
 * Loops a cached playlist endlessly on one ExoPlayer and publishes the current item as a
 * PlayerUiState flow. Videos advance when the player reports STATE_ENDED, and images advance after
 * a delay coroutine in the supplied scope. Both paths go through playNext, which wraps the index.
 * Call start to begin, stop to reset, and release once when done.
 */
package com.taltevel.display.player

import android.content.Context

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.taltevel.display.domain.model.CachedPlaylist
import com.taltevel.display.domain.model.MediaType
import com.taltevel.display.domain.model.PlaylistItem

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MediaPlayerCoordinator(
    context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Repeat is off so a finished video reaches STATE_ENDED and the listener can move on.
     */
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build().apply {
        repeatMode = Player.REPEAT_MODE_OFF
        playWhenReady = true
    }

    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    private var playlist: CachedPlaylist? = null
    private var currentIndex: Int = 0
    /**
     * Pending timer for the shown image, cancelled whenever another item, stop or release takes
     * over.
     */
    private var imageJob: Job? = null

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (playbackState == Player.STATE_ENDED) {
                playNext()
            }
        }
    }

    init {
        exoPlayer.addListener(listener)
    }

    fun start(playlist: CachedPlaylist) {
        // An empty playlist is ignored, leaving any previous playlist playing.
        if (playlist.items.isEmpty()) return
        this.playlist = playlist
        currentIndex = 0
        playItemAt(currentIndex)
    }

    fun stop() {
        imageJob?.cancel()
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        _uiState.value = PlayerUiState()
        playlist = null
        currentIndex = 0
    }

    private fun playItemAt(index: Int) {
        val currentPlaylist = playlist ?: return
        if (currentPlaylist.items.isEmpty()) return
        // The modulo keeps any index in range, e.g. index 5 with 3 items plays item 2.
        currentIndex = index % currentPlaylist.items.size
        val item = currentPlaylist.items[currentIndex]

        when (item.type) {
            MediaType.VIDEO -> playVideo(item)
            MediaType.IMAGE -> playImage(item)
        }
    }

    private fun playVideo(item: PlaylistItem) {
        imageJob?.cancel()
        _uiState.value = PlayerUiState(currentItem = item, isVideoPlaying = true)

        val mediaItem = MediaItem.fromUri(File(item.localPath).toURI().toString())
        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.prepare()
        exoPlayer.playWhenReady = true
    }

    private fun playImage(item: PlaylistItem) {
        // Stopping the player means a previous video neither plays nor raises STATE_ENDED while
        // the image shows.
        exoPlayer.stop()
        exoPlayer.clearMediaItems()
        _uiState.value = PlayerUiState(currentItem = item, isVideoPlaying = false, imagePath = item.localPath)

        imageJob?.cancel()
        // Durations under one second count as one, e.g. 0 gives 1000 ms.
        val durationMs = (item.durationSeconds.coerceAtLeast(1)) * 1000L
        imageJob = scope.launch {
            delay(durationMs)
            if (isActive) {
                playNext()
            }
        }
    }

    private fun playNext() {
        val currentPlaylist = playlist ?: return
        if (currentPlaylist.items.isEmpty()) return
        // Wraps to the start after the last item, e.g. index 2 of 3 gives 0.
        val next = (currentIndex + 1) % currentPlaylist.items.size
        playItemAt(next)
    }

    /**
     * After release the ExoPlayer can't be used again, so this coordinator is finished.
     */
    fun release() {
        imageJob?.cancel()
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
