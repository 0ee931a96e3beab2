/*
 * Builds the app's only Material 3 theme by mapping XhhColors onto color roles and setting custom
 * corner radii. XhhTheme always passes the light scheme, so it looks the same in system dark mode.
 */
package com.evsanor.xhh.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Roles not listed here, such as tertiary or the container colors for errors, keep the
 * lightColorScheme defaults.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = XhhColors.primary,
    onPrimary = Color.White,
    primaryContainer = XhhColors.primarySoft,
    onPrimaryContainer = XhhColors.primaryDeep,
    secondary = XhhColors.amber,
    onSecondary = XhhColors.ink,
    background = XhhColors.canvas,
    onBackground = XhhColors.ink,
    surface = XhhColors.surface,
    onSurface = XhhColors.ink,
    surfaceVariant = XhhColors.surfaceMuted,
    onSurfaceVariant = XhhColors.inkSoft,
    error = XhhColors.danger,
    outline = XhhColors.outline
)

/**
 * Material components choose a radius by size class, so changing one value affects every component
 * that uses that class.
 */
private val AppShapes = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp)
)

@Composable
fun XhhTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = LightColors,
        shapes = AppShapes,
        content = content
    )
}
