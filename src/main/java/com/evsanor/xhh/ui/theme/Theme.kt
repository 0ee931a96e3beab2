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
 * There is only a light scheme, so XhhTheme uses it even in system dark mode.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = XhhColors.Primary,
    onPrimary = Color.White,
    primaryContainer = XhhColors.PrimarySoft,
    onPrimaryContainer = XhhColors.PrimaryDeep,
    secondary = XhhColors.Amber,
    onSecondary = XhhColors.Ink,
    background = XhhColors.Canvas,
    onBackground = XhhColors.Ink,
    surface = XhhColors.Surface,
    onSurface = XhhColors.Ink,
    surfaceVariant = XhhColors.SurfaceMuted,
    onSurfaceVariant = XhhColors.InkSoft,
    error = XhhColors.Danger,
    outline = XhhColors.Outline
)

/**
 * Corner radii grow from 8 dp for extraSmall to 28 dp for extraLarge.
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
    // No typography is passed, so the Material 3 default text styles apply.
    MaterialTheme(
        colorScheme = LightColors,
        shapes = AppShapes,
        content = content
    )
}
