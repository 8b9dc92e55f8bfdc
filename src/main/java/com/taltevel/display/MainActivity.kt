/*
 * Shows the app's Compose content and supplies it with a view model built from objects the
 * application holds; the activity keeps no other state.
 */
package com.taltevel.display

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import com.taltevel.display.ui.TalteVelDisplayAppContent
import com.taltevel.display.ui.viewmodel.DisplayViewModel

class MainActivity : ComponentActivity() {

    /**
     * The factory lambda runs only when the view model is first created, so a rotation reuses the
     * same instance instead of rebuilding it.
     */
    val viewModel: DisplayViewModel by viewModels {
        val app = application as TalteVelDisplayApp
        DisplayViewModel.Factory(app.displayRepository, app.playlistRepository, app.credentials, app)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                TalteVelDisplayAppContent(viewModel)
            }
        }
    }
}
