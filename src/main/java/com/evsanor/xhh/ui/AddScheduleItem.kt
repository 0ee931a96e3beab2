/*
 * Posts a new time slot to the panel API with the stored bearer token. On success it reports the
 * added time and reloads the schedule list.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.ScheduleItem

internal suspend fun addScheduleItem(
    time: String,
    msg: MutableState<String>,
    scope: CoroutineScope,
    items: MutableState<List<ScheduleItem>>,
    loading: MutableState<Boolean>,
) {
    try {
        ApiClient.xhh(TokenManager.panelBase).addSchedule(
            "Bearer ${TokenManager.token}",
            ScheduleItem(time = time),
        )
        msg.value = "已添加 $time"
        loadSchedule(scope, items, loading)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops, instead of showing the
        // failure message.
        throw e
    } catch (e: Exception) {
        // Any other exception, network errors included, shows the same full-slot or limit message.
        msg.value = "添加失败：该时段可能已满或已达上限"
    }
}
