package com.evsanor.xhh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.network.ScheduleItem
import com.evsanor.xhh.network.SlotsOut
import com.evsanor.xhh.ui.theme.XhhColors

// Scheduled-task tab: task list with an add button, time-slot picker,
// loading indicator and status message.
@Composable
private fun ScheduleTab() {
    val scope = rememberCoroutineScope()
    val items = remember { mutableStateOf<List<ScheduleItem>>(emptyList()) }
    // Starts true so the spinner shows until the first load finishes; starting false would briefly
    // show the empty-list hint instead.
    val loading = remember { mutableStateOf(true) }
    val showPicker = remember { mutableStateOf(false) }
    val slots = remember { mutableStateOf<SlotsOut?>(null) }
    val msg = remember { mutableStateOf("") }

    // The Unit key runs this load once when the tab enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadSchedule(scope, items, loading) }

    if (isPickerShown(showPicker)) {
        val s = slotsOf(slots)
        // Before the slot data arrives, the picker gets no usage and a capacity of 3, the same
        // per-slot limit the hint text below shows.
        TimeSlotPickerDialog(
            usage = s?.usage ?: emptyMap(),
            capacity = s?.capacity ?: 3,
            onPick = { label -> onSlotPicked(scope, showPicker, msg, items, loading, label) },
            onDismiss = { hidePicker(showPicker) },
        )
    }

    // Padding comes after verticalScroll, so it sits inside the scrolled content and moves with
    // it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("定时任务（每天自动发送）", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Button(
                onClick = { openPicker(scope, slots, showPicker) },
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            ) { addButtonLabel() }
        }
        androidx.compose.material3.Text(
            "每账号最多 2 个时间段 · 每个 3 分钟时间格最多 3 人共用",
            color = XhhColors.inkSoft,
            fontSize = 11.sp,
        )
        Spacer(Modifier.height(10.dp))
        if (isLoading(loading)) {
            CircularProgressIndicator(modifier = Modifier.size(24.dp))
        } else {
            scheduleItems(items).forEach { it ->
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surface,
                    border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
                ) { scheduleRow(it, scope, items, loading) }
            }
            // Only reached once loading is false, so the empty hint never shows alongside the
            // spinner.
            if (scheduleItems(items).isEmpty()) {
                Text("暂无定时任务，点右上「添加」选择时间", color = XhhColors.inkSoft, fontSize = 12.sp)
            }
        }
        // An empty string means no status message, and then neither the spacer nor the text is
        // drawn.
        if (messageOf(msg).isNotEmpty()) {
            Spacer(Modifier.height(8.dp)); Text(messageOf(msg), color = XhhColors.success, fontSize = 12.sp)
        }
    }
}
