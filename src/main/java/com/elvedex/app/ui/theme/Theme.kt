/*
 * Picks one of two Material 3 colour schemes for the content, dark unless the caller passes false.
 * Both schemes share the same orange, blue and green accents, and only the dark one overrides the
 * background, surface and text colours.
 */
package com.elvedex.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = FlameOrange,
    onPrimary = Color.White,
    secondary = PumpBlue,
    tertiary = PressureGreen,
    background = DarkBackground,
    onBackground = Color.White,
    surface = DarkSurface,
    onSurface = Color.White,
    surfaceVariant = DarkSurfaceVariant
)

/**
 * Only the three accents are set, so every other role keeps the lightColorScheme default.
 */
private val LightColorScheme: ColorScheme = lightColorScheme(
    primary = FlameOrange,
    secondary = PumpBlue,
    tertiary = PressureGreen
)

@Composable
fun ElveDexTheme(
    darkTheme: Boolean = true, // тёмная тема по умолчанию
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
