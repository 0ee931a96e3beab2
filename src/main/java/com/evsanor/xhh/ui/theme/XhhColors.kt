/*
 * Fixed app palette; every value has an FF alpha byte, so all colors are fully opaque.
 */
package com.evsanor.xhh.ui.theme

import androidx.compose.ui.graphics.Color

object XhhColors {
    val ink = Color(0xFF172033)
    val inkSoft = Color(0xFF586176)

    val primary = Color(0xFF5367D8)
    val primaryDeep = Color(0xFF394BAF)
    val primarySoft = Color(0xFFE9ECFF)

    val amber = Color(0xFFF1B85B)

    val canvas = Color(0xFFF6F7FC)
    val surface = Color(0xFFFFFFFF)
    val surfaceMuted = Color(0xFFF0F2F8)
    val outline = Color(0xFFDDE1EC)

    /**
     * success, accent and appBrass are not mapped into the Theme color scheme, so code has to
     * reference them from XhhColors directly.
     */
    val success = Color(0xFF2D8A65)
    val danger = Color(0xFFBA3D4F)

    val accent = Color(0xFFD9704F)
    val appBrass = Color(0xFFB08D57)
}
