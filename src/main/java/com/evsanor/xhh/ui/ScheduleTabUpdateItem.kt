/*
 * Changes one schedule item's flag on the panel API with the stored bearer token, then reloads the
 * list through the caller-supplied load function.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.ScheduleItem
import kotlinx.coroutines.CoroutineScope

/** Updates the item's enabled flag and reloads the list; errors are ignored. */
internal suspend fun updateItem(
    item: ScheduleItem,
    checked: Boolean,
    scope: CoroutineScope,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>,
    load: (CoroutineScope, MutableState<List<ScheduleItem>>, MutableState<Boolean>) -> Unit,
) {
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        // The new ScheduleItem keeps the original id, time and weekdays, with checked in the third
        // field.
        api.updateSchedule(
            "Bearer ${TokenManager.token}",
            item.id ?: "",
            ScheduleItem(item.id, item.time, checked, item.weekdays),
        )
        // Reached only when updateSchedule returns normally, so a failed call leaves the list
        // unreloaded.
        load(scope, items, loading)
    } catch (_: Exception) {}
}
