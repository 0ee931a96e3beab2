/*
 * Requests an SMS code for the phone in the given state with token, reporting progress through the
 * caller's Compose state holders; loading is reset in finally on every outcome.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.SmsIn

internal suspend fun sendSms(token: String, loading: MutableState<Boolean>,
    error: MutableState<String>, phone: MutableState<String>, countdown: MutableIntState) {
    loading.value = true; error.value = ""
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        val res = api.appSendSms(SmsIn(phone.value, token))
        // When ok is false or null, detail is shown, or a fallback if it is null; success sets
        // countdown to 60 for the caller to run down.
        if (res.ok == true) countdown.intValue = 60 else error.value = res.detail ?: "发送失败"
    } catch (e: Exception) { error.value = "网络错误：${e.message}" }
    finally { loading.value = false }
}
