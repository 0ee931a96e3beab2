/*
 * Holds the label, icon and header text of one navigation entry.
 */
package com.evsanor.xhh

import androidx.compose.ui.graphics.vector.ImageVector

data class NavItem(val label: String, val icon: ImageVector, val title: String, val subtitle: String)
