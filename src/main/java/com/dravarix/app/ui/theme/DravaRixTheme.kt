/*
 * Wraps content in MaterialTheme with one fixed dark colour scheme, so every device shows the same
 * palette whatever its system settings.
 */
package com.dravarix.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Roles not named here keep darkColorScheme's defaults.
 */
private val colors = darkColorScheme(
    primary = Color(0xFF2E7DFF),
    onPrimary = Color.White,
    secondary = Color(0xFF67C9FF),
    background = Color(0xFF020714),
    onBackground = Color.White,
    surface = Color(0xFF07101F),
    onSurface = Color.White,
    error = Color(0xFFFF7085),
)

@Composable
fun DravaRixTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, content = content)
}
