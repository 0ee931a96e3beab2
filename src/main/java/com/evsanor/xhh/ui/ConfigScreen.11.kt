package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TimeSlotPickerDialog(
    onDismiss: () -> Unit,
    onPick: (String) -> Unit
) {
    // -1 means no hour is expanded; holding a single index keeps at most one hour open at a time.
    var expandedHour by remember { mutableIntStateOf(-1) }

    // Collapses the hour if it is already open, otherwise expands it.
    fun toggleHour(open: Boolean, h: Int) {
        expandedHour = if (open) -1 else h
    }

    // Slots that are already full cannot be picked.
    fun pickIfNotFull(full: Boolean, key: String) {
        if (!full) {
            onPick(key)
        }
    }

    // Minute label, followed by the number of uses when there are any.
    @Composable
    fun slotCountLabel(m: Int, used: Int, fg: Color) {
        Box(modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
            // Minutes are zero-padded to two digits, so m=5 with used=3 shows "05/3", and with
            // used=0 just "05".
            Text(text = "%02d".format(m) + if (used > 0) "/$used" else "", color = fg, fontSize = 11.sp)
        }
    }

    // The confirm button only dismisses and passes no slot.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = onDismiss,
                content = {
                    Text("完成")
                }
            )
        }
    )
}
