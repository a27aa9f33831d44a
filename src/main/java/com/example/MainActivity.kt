/*
 * Hosts the app's Compose UI: the activity installs a container that stacks the browser screen, a
 * startup update prompt and a splash screen. The container reads UI state from the shared view
 * model and starts one automatic update check. The update prompt may appear only after the splash
 * ends, when an update is available, the prompt has not been dismissed and the check was not
 * manual. Two back handlers, keyed to the splash and the prompt, decide whether Back ends the
 * activity or dismisses an optional update.
 */
package com.example

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() is passed as a lambda, so the composable can end the activity without holding a
        // reference to it.
        setContent { MaterialTheme { MainAppContainer(onFinishActivity = { finish() }) } }
    }
}

@Composable
fun MainAppContainer(onFinishActivity: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val viewModel: BrowserViewModel = viewModel()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Held with remember rather than rememberSaveable, so a recreated activity shows the splash
    // again.
    var isSplashActive by remember { mutableStateOf(true) }
    
    // Auto check update on startup
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time this container enters composition, not on every
        // recomposition.
        viewModel.checkForUpdates(context, isManual = false)
    }

    // The safe cast yields null for every other update state, which hides the prompt.
    val updateAvailableState = uiState.updateCheckState as? UpdateCheckState.UpdateAvailable
    // For example, once the splash has ended and an automatic check reports an update that has not
    // been dismissed, all four conditions hold and the prompt shows.
    val showStartupUpdateOverlay = !isSplashActive && 
                                   updateAvailableState != null && 
                                   !uiState.isUpdatePromptDismissed && 
                                   !uiState.isManualUpdateCheck

    // Back while the splash is active finishes the activity
    BackHandler(enabled = isSplashActive) {
        onFinishActivity()
    }

    // Back while the startup update overlay is shown: finish unless the update is optional
    BackHandler(enabled = showStartupUpdateOverlay) {
        // Comparing against false means a null anywhere in the chain counts as forced, so only an
        // explicit false dismisses.
        if (updateAvailableState?.info?.forceUpdate != false) {
            onFinishActivity()
        } else {
            viewModel.dismissOptionalUpdate()
        }
    }

    // Later children draw on top, so the splash covers the prompt, which covers the browser.
    Box(modifier = modifier.fillMaxSize()) {
        // Core Browser Component
        BrowserScreen(
            viewModel = viewModel,
            modifier = Modifier.fillMaxSize()
        )
        
        // Update prompt overlay at startup (not dismissible if forced)
        AnimatedVisibility(
            visible = showStartupUpdateOverlay,
            enter = fadeIn(animationSpec = tween(250)),
            exit = fadeOut(animationSpec = tween(250))
        ) {
            // If info is null, the overlay renders nothing.
            updateAvailableState?.info?.let { info ->
                AppUpdateRequiredOverlay(
                    updateInfo = info,
                    isChecking = uiState.updateCheckState is UpdateCheckState.Checking,
                    onUpdateClick = {
                        AppUpdateChecker.launchUpdateUrl(context, info.updateUrl)
                    },
                    onCheckAgainClick = {
                        viewModel.checkForUpdates(context, isManual = false)
                    },
                    onDismissClick = if (info.forceUpdate) null else ({ viewModel.dismissOptionalUpdate() })
                )
            }
        }

        // Animated splash screen overlay
        AnimatedVisibility(
            visible = isSplashActive,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(500))
        ) {
            // Clearing the flag fades the splash out over 500 ms, turns off the splash back
            // handler and lets the update prompt show.
            SplashScreen(
                onTimeout = {
                    isSplashActive = false
                }
            )
        }
    }
}
