/*
 * Draws the current media full screen on black: a video surface while a video plays, otherwise the
 * image at the given path, if any. A faint "Menu" button is always on top. The coordinator owns
 * the player, and this screen only attaches its surface to it and detaches it again.
 */
package com.taltevel.display.ui.screens

import android.graphics.BitmapFactory
import android.view.SurfaceView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.taltevel.display.player.MediaPlayerCoordinator
import com.taltevel.display.player.PlayerUiState

@Composable
fun PlayerScreen(
    playerCoordinator: MediaPlayerCoordinator,
    uiState: PlayerUiState,
    onMenuClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        val imagePath = uiState.imagePath
        // Video wins over an image: if both a video and an image path are present, only the video
        // surface is shown.
        if (uiState.isVideoPlaying) {
            // The surface is detached on release so the player never renders into a dead view.
            AndroidView(
                factory = { context ->
                    SurfaceView(context).also { playerCoordinator.exoPlayer.setVideoSurfaceView(it) }
                },
                onRelease = { playerCoordinator.exoPlayer.clearVideoSurfaceView(it) },
                modifier = Modifier.fillMaxSize(),
            )
        } else if (imagePath != null) {
            // Decoding is keyed by the path, so it runs once per image and not on every
            // recomposition.
            val bitmap = remember(imagePath) { BitmapFactory.decodeFile(imagePath) }
            // An unreadable or missing file decodes to null and leaves the black background
            // showing.
            if (bitmap != null) {
                // Fit keeps the image's aspect ratio, and the black box fills the bars at the
                // sides or the top and bottom.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = null,
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
        // Kept faint so it does not distract from the content on a public display.
        TextButton(
            onClick = onMenuClick,
            colors = ButtonDefaults.textButtonColors(
                containerColor = Color.Black.copy(alpha = 0.4f),
                contentColor = Color.White.copy(alpha = 0.8f),
            ),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp),
        ) {
            // It is declared last in the Box, so it is laid out over the image or video.
            Text("Menu")
        }
    }
}
