/*
 * Wraps content in the app's standard card, which fills the width it is given.
 */
package com.evsanor.xhh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsanor.xhh.ui.theme.XhhColors

/** The app's card: a white rounded surface with a light outline, its content padded. */
@Composable
fun XhhGlassCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier is applied before fillMaxWidth. The fill colour comes from the theme's
    // surface, and the outline is XhhColors.outline at 80% alpha.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
        shadowElevation = 2.dp,
    ) { Box(Modifier.padding(14.dp)) { content() } }
}
