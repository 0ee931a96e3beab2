/*
 * Deletes one schedule item through the panel API with the stored bearer token, then refreshes the
 * list through the caller's load function.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.ScheduleItem
import kotlinx.coroutines.CoroutineScope

/** Deletes the item and reloads the list; errors are ignored. */
internal suspend fun deleteItem(
    item: ScheduleItem,
    scope: CoroutineScope,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>,
    load: (CoroutineScope, MutableState<List<ScheduleItem>>, MutableState<Boolean>) -> Unit,
) {
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        // A null id is sent as an empty string. If this call throws, load is skipped and the list
        // keeps its contents.
        api.delSchedule("Bearer ${TokenManager.token}", item.id ?: "")
        load(scope, items, loading)
    } catch (_: Exception) {}
}
