package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.SlotsOut

/** Fetches the available slots (null on failure), then opens the picker. */
internal suspend fun loadSlots(slots: MutableState<SlotsOut?>, showPicker: MutableState<Boolean>) {
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        slots.value = api.slots("Bearer ${TokenManager.token}")
    } catch (e: Exception) {
        slots.value = null
    }
    // Runs after both success and failure, so the picker opens even when slots is null.
    showPicker.value = true
}
