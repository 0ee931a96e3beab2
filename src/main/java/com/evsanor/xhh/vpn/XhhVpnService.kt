package com.evsanor.xhh.vpn

import com.wireguard.android.backend.GoBackend

/**
 * VPN 服务（继承 wireguard-android 的 VpnService，由 GoBackend 接管 establish 流程）。
 */
class XhhVpnService : GoBackend.VpnService() {

    override fun onRevoke() {
        // 系统撤销 VPN 授权 → 断开隧道并更新状态，不自动重连
        VpnManager.disconnect(applicationContext)
        super.onRevoke()
    }
}
