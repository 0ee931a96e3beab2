package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.EnabledIn
import com.evsanor.xhh.network.ScheduleItem
import com.evsanor.xhh.network.SlotsOut
import com.evsanor.xhh.ui.theme.XhhColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Schedule tab of the config screen: loading the schedule list, the time and
// slot picker handlers, and the composable row that draws one schedule item
// with its time, weekdays, switch and delete button.

// ── Schedule tab ──

// Reloads the schedule list in the background; errors are ignored and the
// loading flag is cleared afterwards.
private fun loadSchedule(
    scope: CoroutineScope,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>
) {
    scope.launch {
        try {
            val api = ApiClient.xhh(TokenManager.panelBase)
            val data = api.schedule("Bearer ${TokenManager.token}")
            items.value = data
        } catch (_: Exception) {
        }
        // Runs after both success and a swallowed failure, so loading always ends; on failure the
        // previous list stays shown.
        loading.value = false
    }
}

// Called with the time chosen in the picker: closes the picker and adds the entry.
private fun onTimePicked(
    scope: CoroutineScope,
    showPicker: MutableState<Boolean>,
    msg: MutableState<String>,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>,
    time: String
) {
    // The picker closes before the request, whatever its outcome.
    showPicker.value = false
    scope.launch {
        try {
            ApiClient.xhh(TokenManager.panelBase)
                .addSchedule(time, "Bearer ${TokenManager.token}")
            // The list reloads only after the add succeeds; a failure shows its message instead,
            // or an empty string if it has none.
            loadSchedule(scope, items, loading)
        } catch (e: Exception) {
            msg.value = e.message ?: ""
        }
    }
}

private fun onPickerDismissed(showPicker: MutableState<Boolean>) {
    showPicker.value = false
}

// Fetches the free slots, then opens the time picker.
private fun openTimePicker(
    scope: CoroutineScope,
    slots: MutableState<SlotsOut?>,
    showPicker: MutableState<Boolean>
) {
    scope.launch {
        try {
            slots.value = ApiClient.xhh(TokenManager.panelBase)
                .slots("Bearer ${TokenManager.token}")
        } catch (_: Exception) {
        }
        // The picker opens even when the slot fetch fails, with slots keeping its previous value,
        // which may be null.
        showPicker.value = true
    }
}

@Composable
private fun ScheduleItemRow(
    item: ScheduleItem,
    scope: CoroutineScope,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>
) {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            item.time,
            color = XhhColors.ink,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold
        )
        Spacer(Modifier.width(12.dp))
        if (item.weekdays.isEmpty()) {
            Text("每天", color = XhhColors.primary, fontSize = 11.sp)
        } else {
            // Weekday numbers index the character string, so 0 is Sunday and 6 Saturday, and any
            // value outside 0..6 throws; for example [1, 3] renders as "周一周三".
            Text(
                item.weekdays.joinToString("") { "周" + "日一二三四五六"[it] },
                color = XhhColors.primary,
                fontSize = 11.sp
            )
        }
        // Takes the free width so the switch and delete button sit at the row's end.
        Spacer(Modifier.weight(1f))
        Switch(
            checked = item.enabled,
            onCheckedChange = { checked ->
                scope.launch {
                    try {
                        // An empty weekday list goes out as null rather than an empty list,
                        // matching the every-day case shown in the row.
                        ApiClient.xhh(TokenManager.panelBase)
                            .setEnabled(
                                item.time,
                                EnabledIn(checked),
                                item.weekdays.takeIf { it.isNotEmpty() },
                                "Bearer ${TokenManager.token}"
                            )
                        // A failed toggle is ignored, and the list then keeps its old state.
                        loadSchedule(scope, items, loading)
                    } catch (_: Exception) {
                    }
                }
            }
        )
        IconButton(
            onClick = {
                scope.launch {
                    try {
                        // The weekday list goes out as null when empty, the same as in the switch
                        // handler, so the same entry is matched.
                        ApiClient.xhh(TokenManager.panelBase)
                            .removeSchedule(
                                item.time,
                                item.weekdays.takeIf { it.isNotEmpty() },
                                "Bearer ${TokenManager.token}"
                            )
                        loadSchedule(scope, items, loading)
                    } catch (_: Exception) {
                    }
                }
            }
        ) {
            Text("删除", color = XhhColors.accent, fontSize = 10.sp)
        }
    }
}
