/*
 * Implements the WireGuard Tunnel interface with a fixed name and forwards every backend state
 * change, after logging it, to one listener shared by all instances.
 */
package com.evsanor.xhh.vpn

import android.util.Log
import com.wireguard.android.backend.Tunnel

/**
 * WireGuard 隧道句柄。
 */
class WgTunnel(private val tunnelName: String) : Tunnel {

    override fun getName(): String = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        Log.i("XhhVpn", "tunnel state: $newState")
        stateListener?.invoke(newState)
    }

    companion object {
        /** 由 VpnManager 在每次连接前重新赋值，驱动 UI 状态 */
        var stateListener: ((Tunnel.State) -> Unit)? = null
    }
}
