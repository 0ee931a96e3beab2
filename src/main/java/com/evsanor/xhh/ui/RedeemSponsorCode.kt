/*
 * Redeems a code at the panel using the saved bearer token, and reports the outcome through shared
 * Compose states.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.RedeemIn
import com.evsanor.xhh.network.httpDetail

/** Redeems a sponsor code, then refreshes the sponsor store; busy is cleared in every case. */
private suspend fun redeemSponsorCode(
    c: String,
    busy: MutableState<Boolean>,
    err: MutableState<String>,
    okMsg: MutableState<String>,
    code: MutableState<String>,
) {
    busy.value = true
    // Clearing both messages first keeps stale text from showing beside the new outcome.
    err.value = ""
    okMsg.value = ""
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        val res = api.redeem("Bearer ${TokenManager.token}", RedeemIn(c))
        // Falls back to a fixed text when the server sends no message.
        okMsg.value = res.msg ?: "兑换成功"
        // Cleared only on success, so a rejected code stays editable.
        code.value = ""
        SponsorStore.refresh()
    } catch (e: Exception) {
        err.value = httpDetail(e)
    } finally {
        busy.value = false
    }
}
