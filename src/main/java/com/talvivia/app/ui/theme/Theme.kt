package com.talvivia.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Nova design tokens — green primary and purple secondary.
private val NovaDark = darkColorScheme(
    primary = Color(0xFF14F195),
    secondary = Color(0xFF9945FF),
    background = Color(0xFF0B0E14),
    onBackground = Color(0xFFFFFFFF),
    surface = Color(0xFF141A24),
)

/**
 * Only primary and secondary are set; every other role keeps the Material 3 light defaults.
 */
private val NovaLight = lightColorScheme(
    primary = Color(0xFF0B7A4B),
    secondary = Color(0xFF6A2FD0),
)

@Composable
fun NovaTheme(content: @Composable () -> Unit) {
    // The dark palette is used regardless of system theme.
    MaterialTheme(colorScheme = NovaDark, content = content)
}
