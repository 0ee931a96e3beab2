/*
 * Draws one log line as small text whose colour depends on keywords in the line.
 */
package com.evsanor.xhh.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** 日志 LazyColumn 的一项，按内容着色 */
class LogsTabItem(private val items: List<String>) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        val line = items[index]
        // The checks run in order, so a line with both error and warning markers gets the error
        // colour; every other line gets the neutral colour.
        val tint = when {
            "ERROR" in line || "失败" in line -> Color(0xFFE8917F)
            "WARNING" in line || "警告" in line -> Color(0xFFD9B36A)
            else -> Color(0xFFB8B4A8)
        }
        Text(
            line,
            color = tint,
            fontSize = 10.sp,
            lineHeight = 14.sp,
        )
    }
}
