/*
 * Builds the app's Material color scheme and full-screen background from the theme mode and two
 * user colors in AppSettings. isDarkTheme turns the mode into a light or dark choice, and both
 * TechTokTheme and ThemedBackground follow it. In "gradient" mode, the user's colors replace the
 * neon accents and surfaces become transparent, so a gradient drawn behind them, such as
 * ThemedBackground's, stays visible.
 */
package com.example.techtok.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.example.techtok.AppSettings

/**
 * Default accents outside gradient mode; the dark scheme uses Neon2 as primary and the light
 * scheme uses Neon1.
 */
val Neon1 = Color(0xFF7B2FF7)
val Neon2 = Color(0xFF00C6FF)

/** True only in "gradient" mode. */
@Composable
fun isGradient() = AppSettings.themeMode == "gradient"

/** Resolve the active light/dark choice from the theme setting. */
@Composable
fun isDarkTheme(): Boolean = when (AppSettings.themeMode) {
    "dark" -> true
    "light" -> false
    "gradient" -> AppSettings.gradientDark
    else -> isSystemInDarkTheme()
}

/** Material scheme; gradient mode uses the user's two colors over transparent surfaces. */
@Composable
fun TechTokTheme(content: @Composable () -> Unit) {
    val dark = isDarkTheme()
    val c1 = AppSettings.hex(AppSettings.color1)
    val c2 = AppSettings.hex(AppSettings.color2)
    val gradient = isGradient()
    // Dark and light swap the user colors: dark makes color2 primary, light makes color1 primary,
    // matching how the neon defaults swap.
    val colorScheme = if (dark) {
        darkColorScheme(
            primary = if (gradient) c2 else Neon2,
            secondary = if (gradient) c1 else Neon1,
            background = if (gradient) Color.Transparent else Color.Black,
            onBackground = Color.White,
            surface = if (gradient) Color.Transparent else Color(0xFF121212),
            onSurface = Color.White,
            onSurfaceVariant = Color.White.copy(alpha = 0.75f)
        )
    } else {
        lightColorScheme(
            primary = if (gradient) c1 else Neon1,
            secondary = if (gradient) c2 else Neon2,
            background = if (gradient) Color.Transparent else Color.White,
            onBackground = Color.Black,
            surface = if (gradient) Color.Transparent else Color.White,
            onSurface = Color.Black,
            onSurfaceVariant = Color.Black.copy(alpha = 0.7f)
        )
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}

/** App background: plain solid fill, or the user's two-color gradient over it. */
@Composable
fun ThemedBackground(content: @Composable () -> Unit) {
    val dark = isDarkTheme()
    // The gradient is stronger over black (75% color) than over white, where 45% color leaves 55%
    // white showing through as a pastel tint.
    val a = if (dark) 0.75f else 0.45f
    val base = if (dark) Color.Black else Color.White
    // Background modifiers paint in chain order, so the solid base goes down first and the
    // translucent gradient blends over it; linearGradient runs top-left to bottom-right by
    // default.
    val mod = if (isGradient()) {
        Modifier
            .fillMaxSize()
            .background(base)
            .background(
                Brush.linearGradient(
                    listOf(
                        AppSettings.hex(AppSettings.color1).copy(alpha = a),
                        AppSettings.hex(AppSettings.color2).copy(alpha = a)
                    )
                )
            )
    } else {
        Modifier.fillMaxSize().background(base)
    }
    // Expose a contrasting content color so UI text/icons follow light/dark.
    val contentColor = if (dark) Color.White else Color.Black
    // Text and icons get a color from the dark flag alone, matching the schemes' onBackground in
    // every mode.
    CompositionLocalProvider(LocalContentColor provides contentColor) {
        Box(mod) { content() }
    }
}
