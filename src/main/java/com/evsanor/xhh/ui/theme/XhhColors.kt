package com.evsanor.xhh.ui.theme

import androidx.compose.ui.graphics.Color

object XhhColors {
    val Ink = Color(0xFF172033)
    val InkSoft = Color(0xFF586176)

    val Primary = Color(0xFF5367D8)
    val PrimaryDeep = Color(0xFF394BAF)
    val PrimarySoft = Color(0xFFE9ECFF)

    val Amber = Color(0xFFF1B85B)

    val Canvas = Color(0xFFF6F7FC)
    val Surface = Color(0xFFFFFFFF)
    val SurfaceMuted = Color(0xFFF0F2F8)
    val Outline = Color(0xFFDDE1EC)

    /**
     * Success is not in the color scheme, so only code that names it directly uses it.
     */
    val Success = Color(0xFF2D8A65)
    val Danger = Color(0xFFBA3D4F)

    // The screens name these colours in lower case.
    @get:JvmName("inkColor") val ink get() = Ink
    @get:JvmName("inkSoftColor") val inkSoft get() = InkSoft
    @get:JvmName("primaryColor") val primary get() = Primary
    @get:JvmName("primarySoftColor") val primarySoft get() = PrimarySoft
    @get:JvmName("amberColor") val amber get() = Amber
    @get:JvmName("surfaceMutedColor") val surfaceMuted get() = SurfaceMuted
    @get:JvmName("outlineColor") val outline get() = Outline
    @get:JvmName("successColor") val success get() = Success
    @get:JvmName("dangerColor") val danger get() = Danger
    val accent = Color(0xFFD9704F)
    val appBrass = Color(0xFFB08D57)
}
