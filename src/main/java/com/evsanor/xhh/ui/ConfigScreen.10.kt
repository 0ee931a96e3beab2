package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.ui.theme.XhhColors

// Dialog for picking a time slot: a list of the 24 hours, starting with hour 9 expanded.
@Composable
private fun TimeSlotPickerDialog(
    usage: Map<String, Int>,
    capacity: Int,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // remember keeps the expanded hour across recompositions, and it starts at 9 again each time
    // the dialog enters composition.
    val expandedHour = remember { mutableIntStateOf(9) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("选择时段") },
        text = {
            Column {
                Text(
                    "点击小时展开 · 每格 3 分钟 · 数字为该格已用人数",
                    color = XhhColors.inkSoft,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(8.dp))
                // 固定高度 380 dp 的小时列表
                LazyColumn(modifier = Modifier.height(380.dp)) {
                    // h runs from 0 to 23. Every row gets the same expandedHour state, and the
                    // item scope is passed on as this.
                    items(24) { h -> TimeSlotHourItem(expandedHour, usage, capacity, onPick, this, h) }
                }
            }
        },
        confirmButton = {
            TimeSlotPickerCloseButton(onDismiss)
        },
    )
}
