/*
 * Fixed colour constants. The theme schemes take FlameOrange, PumpBlue, PressureGreen and the
 * three Dark values from here.
 */
package com.elvedex.app.ui.theme

import androidx.compose.ui.graphics.Color

// Палитра интерфейса.
val FlameOrange = Color(0xFFFF6D00)
val FlameActive = Color(0xFFFF3D00)
val FlameInactive = Color(0xFF757575)
val PumpBlue = Color(0xFF00B0FF)
val PressureGreen = Color(0xFF00C853)
val AlertRed = Color(0xFFD50000)
val DarkBackground = Color(0xFF121418)
val DarkSurface = Color(0xFF1E222B)
val DarkSurfaceVariant = Color(0xFF2A2F3D)
