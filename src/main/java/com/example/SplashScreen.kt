/*
 * Shows the app icon and name centred on the theme background, then calls onTimeout once
 * SPLASH_DELAY_MS has passed. What replaces the splash is left to the caller.
 */
package com.example

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

private const val SPLASH_DELAY_MS = 1500L

@Composable
fun SplashScreen(onTimeout: () -> Unit) {
    // Keyed on Unit, the delay starts once per entry into composition. If the splash leaves
    // composition sooner, the coroutine is cancelled and onTimeout is not called.
    LaunchedEffect(Unit) {
        delay(SPLASH_DELAY_MS)
        onTimeout()
    }
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The image has no content description because the app name text below already labels the
        // screen.
        Image(
            painter = painterResource(R.drawable.app_icon_foreground_1790746325454),
            contentDescription = null,
            modifier = Modifier.size(120.dp)
        )
        Text(BrowserConstants.APP_DISPLAY_NAME, style = MaterialTheme.typography.headlineMedium)
    }
}
