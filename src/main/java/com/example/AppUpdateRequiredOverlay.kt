/*
 * Draws a dimmed full-screen layer with a centred card that names the latest version and shows the
 * server's message. The card offers Update and Check again, plus Later for optional updates. Each
 * action goes back to the caller through its callback, and isChecking only changes the Check again
 * button's label and whether it can be pressed.
 */
package com.example

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Full-screen update prompt; it takes every touch so the browser under it can't be used.
 * Later is offered only when onDismissClick is given (an optional update).
 */
@Composable
fun AppUpdateRequiredOverlay(
    updateInfo: AppUpdateInfo,
    isChecking: Boolean,
    onUpdateClick: () -> Unit,
    onCheckAgainClick: () -> Unit,
    onDismissClick: (() -> Unit)?
) {
    // The pointerInput with an empty tap detector consumes taps on the scrim, so they don't reach
    // the WebView beneath. The 0.6 alpha black lets the page show through, dimmed.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.6f))
            .pointerInput(Unit) { detectTapGestures { } },
        contentAlignment = Alignment.Center
    ) {
        Card(modifier = Modifier.padding(24.dp)) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The title takes the version name exactly as AppUpdateInfo holds it. The tests
                // expect it to read, for example, "v2" when the manifest gave no name.
                Text("Update available: ${updateInfo.latestVersionName}", style = MaterialTheme.typography.titleLarge)
                Text(updateInfo.message)
                Button(onClick = onUpdateClick, modifier = Modifier.fillMaxWidth()) { Text("Update") }
                // The button is disabled while a check runs, so repeated presses here can't start
                // overlapping checks. The label switches to match.
                OutlinedButton(onClick = onCheckAgainClick, enabled = !isChecking, modifier = Modifier.fillMaxWidth()) {
                    Text(if (isChecking) "Checking…" else "Check again")
                }
                // A null onDismissClick marks a forced update: no Later button is composed, so the
                // card offers no way back to the browser.
                if (onDismissClick != null) {
                    TextButton(onClick = onDismissClick, modifier = Modifier.fillMaxWidth()) { Text("Later") }
                }
            }
        }
    }
}
