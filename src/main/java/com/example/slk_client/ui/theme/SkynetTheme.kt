/*
 * Wraps composable content in a dark Material3 colour scheme with two greens as primary and
 * secondary; every other colour role keeps darkColorScheme's defaults.
 */
package com.example.slk_client.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The app's dark Material3 theme in its greens. */
@Composable
fun SkynetTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(primary = Color(0xFF00E676), secondary = Color(0xFF10B981)),
        content = content
    )
}
