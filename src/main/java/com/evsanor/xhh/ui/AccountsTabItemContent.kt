/*
 * Draws one account as a Compose card: a header row with the display name, the UID and a count of
 * targets, then an optional one-line preview of the target names. Content reads the three private
 * vals on each composition and changes none of them.
 */
package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.evsanor.xhh.ui.theme.XhhColors

internal class AccountsTabItemContent(
    private val targets: List<String>,
    private val name: String,
    private val uid: String,
) {
    @Composable
    fun Content() {
        // 账号卡片：名称、UID、好友数量及好友预览
        Column(modifier = Modifier.padding(14.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives this column all the leftover row width, which keeps the count
                // text at the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    // An empty name falls back to the UID, so name "" with uid "42" shows "42" on
                    // both lines.
                    val displayName = name.ifEmpty { uid }
                    Text(
                        displayName,
                        color = XhhColors.ink,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        uid,
                        color = XhhColors.inkSoft,
                        fontSize = 11.sp,
                    )
                }
                // The count is targets.size, so duplicates each count, and an empty list shows 0.
                Text(
                    "${targets.size} 个好友",
                    color = XhhColors.primary,
                    fontSize = 11.sp,
                )
            }
            // With no targets, both the spacer and the preview are skipped, which leaves only the
            // header.
            if (targets.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                // The joined string is cut to 60 characters. For example, 20 four-character names
                // plus 19 separators make 99 characters, and only 60 are kept.
                Text(
                    targets.joinToString("、").take(60),
                    color = XhhColors.inkSoft,
                    fontSize = 11.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
