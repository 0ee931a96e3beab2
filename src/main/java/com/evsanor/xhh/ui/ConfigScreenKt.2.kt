package com.evsanor.xhh.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.ui.theme.XhhColors

// One hour row of the time-slot picker: a tappable header that expands into a wrapped grid of
// minute slots.
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun androidx.compose.foundation.lazy.LazyItemScope.TimeSlotHour(
    h: Int,
    expandedHour: MutableIntState,
    hourUsage: Map<String, Int>,
    maxOrders: Int,
    onPickSlot: (String) -> Unit,
) {
    // A single shared int holds the open hour, so at most one hour is expanded at a time.
    val expanded = h == expandedHourValue(expandedHour)
    Column {
        // 小时标题：点击展开/收起
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { toggleHour(expanded, h, expandedHour) }
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(if (expanded) "v" else ">", fontSize = 11.sp, color = XhhColors.inkSoft)
            Spacer(Modifier.width(8.dp))
            Text("%02d 时".format(h), fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                color = XhhColors.ink)
        }
        // 展开时：3 分钟一格的格子
        if (expanded) {
            // The step of 3 gives 20 slots per hour, from :00 to :57.
            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // 每 3 分钟一格：0,3,6,...,57
                for (mStart in 0 until 60 step 3) {
                    // The label doubles as the key into hourUsage, so keys must be zero-padded
                    // "HH:MM". For example, h = 9 and mStart = 6 give "09:06". A slot with no key
                    // counts as 0 used.
                    val title = "%02d:%02d".format(h, mStart)
                    val used = hourUsage[title] ?: 0
                    // A slot is full once usage reaches maxOrders, not only past it. If maxOrders
                    // is 0, every slot shows as full.
                    val isFull = used >= maxOrders
                    // 配色：满=红、占用=橙
                    val bg = when {
                        isFull -> XhhColors.danger.copy(alpha = 0.12f)
                        used > 0 -> XhhColors.amber.copy(alpha = 0.25f)
                        else -> XhhColors.surfaceMuted
                    }
                    val fg = when {
                        isFull -> XhhColors.danger
                        used > 0 -> XhhColors.ink
                        else -> XhhColors.inkSoft
                    }
                    Surface(
                        onClick = { pickMinute(isFull, onPickSlot, title) },
                        shape = RoundedCornerShape(6.dp),
                        color = bg,
                    ) {
                        minuteLabel(mStart, used, fg)
                    }
                }
            }
        }
    }
}
