/*
 * Asks the panel for a WireGuard session using this device's public key, stores the plan's quota
 * in SponsorStore, then connects. If the system has not yet granted VPN consent, the parameters
 * are kept in the caller's state and the consent screen is launched instead of connecting.
 */
package com.evsanor.xhh.ui

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.data.WgKeys
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.VpnConnectIn
import com.evsanor.xhh.network.httpDetail
import com.evsanor.xhh.vpn.VpnManager
import com.evsanor.xhh.vpn.WgParams

/**
 * 用本机 WG 公钥向面板申请连接，并把套餐余量写进 SponsorStore；
 * 返回的节点信息不全时直接结束。需要系统 VPN 授权时先暂存参数并发起授权，
 * 否则直接连接。出错时以 Toast 提示。
 */
internal suspend fun connectVpn(
    ctx: Context,
    vpnPermission: ManagedActivityResultLauncher<Intent, ActivityResult>,
    pendingParams: MutableState<WgParams?>,
    pendingConnect: MutableState<Boolean>,
) {
    try {
        val vpn = ApiClient.xhh(TokenManager.panelBase)
            .vpnConnect("Bearer ${TokenManager.token}", VpnConnectIn(WgKeys.publicKey()))
        // Quota is saved before the node fields are checked, so it updates even when a null ip,
        // server key or endpoint ends the call early.
        SponsorStore.updateVpn(vpn.remaining, vpn.unlimited, vpn.online, vpn.max_online)
        val params = WgParams(
            WgKeys.privateKey(), vpn.ip ?: return,
            vpn.server_public_key ?: return, vpn.endpoint ?: return
        )
        // A non-null intent means consent is still needed; null means it is already granted.
        val intent = VpnManager.prepareIntent(ctx)
        if (intent != null) {
            // Both states are set before launch, so the parameters are in place when the consent
            // result returns.
            pendingParams.value = params
            pendingConnect.value = true
            vpnPermission.launch(intent)
        } else {
            VpnManager.connect(ctx, params)
        }
    } catch (e: Exception) {
        // Any failure, including network or HTTP errors, ends here as a long toast and is not
        // rethrown.
        Toast.makeText(ctx, httpDetail(e), Toast.LENGTH_LONG).show()
    }
}
