/*
 * Deletes one account by uid through the panel API with the stored bearer token; success calls
 * onSaved, any exception calls onDismiss.
 */
package com.evsanor.xhh.ui

import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient

internal suspend fun deleteAccountEdit(uid: String, onSaved: () -> Unit, onDismiss: () -> Unit) {
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        api.deleteAccount("Bearer ${TokenManager.token}", uid)
        onSaved()
    } catch (e: Exception) { onDismiss() }
}
