/*
 * Returned from a DisposableEffect, so leaving the screen clears all three UI callbacks while the
 * tunnel keeps running.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.DisposableEffectResult
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.VpnUsage
import com.evsanor.xhh.vpn.VpnManager

/**
 * 离开界面时只解绑 UI 回调，不关闭隧道。
 */
class VpnScreenDisposable : DisposableEffectResult {
    override fun dispose() {
        VpnManager.onState = null
        VpnUsage.onUpdate = null
        SponsorStore.onUpdate = null
    }
}
