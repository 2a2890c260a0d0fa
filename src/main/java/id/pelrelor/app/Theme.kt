/*
 * Defines two fixed Material 3 color schemes and a composable that wraps content in MaterialTheme
 * with the scheme that matches the system dark-mode setting. Only the listed color roles are set
 * here; every other role keeps the defaults from darkColorScheme or lightColorScheme.
 */
package id.pelrelor.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once as a top-level value and shared by every composition that uses the dark palette.
 */
private val Dark: ColorScheme = darkColorScheme(
    primary = Color(0xFF25D366),
    onPrimary = Color(0xFF062B14),
    background = Color(0xFF0B141A),
    onBackground = Color(0xFFE9EDEF),
    surface = Color(0xFF111B21),
    onSurface = Color(0xFFE9EDEF),
    surfaceVariant = Color(0xFF1A2730),
    onSurfaceVariant = Color(0xFF8696A0),
    error = Color(0xFFF15C6D),
    outline = Color(0xFF24343E),
)

/**
 * Sets the same roles as Dark, so switching modes changes those values without changing which
 * roles are customized.
 */
private val Light: ColorScheme = lightColorScheme(
    primary = Color(0xFF1FA855),
    onPrimary = Color.White,
    background = Color(0xFFF0F2F5),
    onBackground = Color(0xFF111B21),
    surface = Color.White,
    onSurface = Color(0xFF111B21),
    surfaceVariant = Color(0xFFF0F2F5),
    onSurfaceVariant = Color(0xFF5B6B75),
    error = Color(0xFFC9354A),
    outline = Color(0xFFD9DEE2),
)

// Picks the dark or light palette from the system setting; shapes and type stay M3 defaults.
@Composable
fun PelreLorTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}
