/*
 * Sends the current template, hitokoto list and match mode to the panel settings endpoint with the
 * stored bearer token. The outcome is written into msg.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState

import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.SettingsIn

internal suspend fun saveMessageSettings(
    template: MutableState<String>,
    hitokoto: MutableState<List<String>>,
    matchMode: MutableState<String>,
    msg: MutableState<String>,
) {
    try {
        ApiClient.xhh(TokenManager.panelBase).putSettings(
            "Bearer ${TokenManager.token}",
            SettingsIn(
                template.value,
                hitokoto.value,
                matchMode.value,
            ),
        )
        msg.value = "已保存"
    } catch (e: Exception) {
        msg.value = "保存失败：${e.message}"
    }
}
