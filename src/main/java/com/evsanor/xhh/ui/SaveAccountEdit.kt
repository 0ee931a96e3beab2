/*
 * Sends the edited name and allowed targets for one account to the panel API, reusing that
 * account's existing cookies. Success calls onSaved, while failure writes a message with the
 * exception text, and loading is cleared either way.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState

import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.AccountIn
import com.evsanor.xhh.network.ApiClient

internal suspend fun saveAccountEdit(account: Map<String, Any?>, uid: String, onSaved: () -> Unit, name: MutableState<String>, targets: MutableState<List<String>>, error: MutableState<String>, loading: MutableState<Boolean>) {
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        val auth = "Bearer ${TokenManager.token}"
        // Cookie entries that are not maps are dropped, and a missing or non-list cookies value
        // sends an empty list.
        val body = AccountIn(uid = uid, name = name.value, cookies = (account["cookies"] as? List<*>)?.filterIsInstance<Map<*, *>>() ?: emptyList(), allowedTargets = targets.value)
        api.updateAccount(auth, uid, body)
        onSaved()
    } catch (e: Exception) {
        error.value = "保存失败：${e.message}"
    } finally { loading.value = false }
}
