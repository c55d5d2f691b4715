/*
 * Shows the boiler dashboard: onCreate sets Compose content inside the app theme, forced to light
 * mode, and a full-screen surface using the theme background, then passes the activity's view
 * model to the dashboard screen.
 */
package com.elvedex.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.elvedex.app.ui.screens.BoilerDashboardScreen
import com.elvedex.app.ui.screens.BoilerViewModel
import com.elvedex.app.ui.theme.ElveDexTheme

class MainActivity : ComponentActivity() {

    /**
     * Obtained through viewModels(), so it outlives configuration changes and the screen keeps its
     * state when the activity is recreated.
     */
    private val viewModel: BoilerViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ElveDexTheme(darkTheme = false) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    BoilerDashboardScreen(viewModel = viewModel)
                }
            }
        }
    }
}
