/*
 * Defines a fixed dark palette as top-level colors, maps part of it into a Material 3 dark color
 * scheme, and wraps content in MaterialTheme so composables read these colors through
 * MaterialTheme.colorScheme.
 */
package com.talrario.android.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ══════════════════════════════════════════════════════════════════
// ЦВЕТОВАЯ ПАЛИТРА
// ══════════════════════════════════════════════════════════════════
val Background   = Color(0xFF1A1A1A)
val Surface      = Color(0xFF111111)
val Accent       = Color(0xFF00D97E)
val DarkGreen    = Color(0xFF00D97E)
val OnAccent     = Color(0xFF000000)
val TextPrimary  = Color(0xFFE5E7EB)
val TextSecond   = Color(0xFF9CA3AF)
val Error        = Color(0xFFEF4444)

/**
 * Roles not set here, such as secondary or surfaceVariant, keep the darkColorScheme defaults.
 */
private val DarkColors = darkColorScheme(
    primary          = Accent,
    onPrimary        = OnAccent,
    background       = Background,
    onBackground     = TextPrimary,
    surface          = Surface,
    onSurface        = TextPrimary,
    error            = Error
)

@Composable
fun TalraRioTheme(content: @Composable () -> Unit) {
    // The dark scheme is applied regardless of the system dark mode setting.
    MaterialTheme(
        colorScheme = DarkColors,
        content = content
    )
}
