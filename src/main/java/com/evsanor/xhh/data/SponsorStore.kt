package com.evsanor.xhh.data

import android.util.Log

import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.MeOut
import com.evsanor.xhh.network.RedeemIn
import com.evsanor.xhh.network.httpDetail

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 赞助 / 限时加速状态 */
object SponsorStore {
    private const val TAG = "SponsorStore"

    /**
     * Starts from the values held by TokenManager, so there is something to show before the first
     * refresh.
     */
    @Volatile var isSponsor = TokenManager.isSponsor; private set
    @Volatile var isAdmin = TokenManager.isAdmin; private set
    @Volatile var sponsorUntil = TokenManager.sponsorUntil; private set
    @Volatile var daysLeft = TokenManager.daysLeft; private set
    @Volatile var vpnRemaining = 0; private set            // 本周剩余秒
    @Volatile var vpnLimit = 3600; private set
    @Volatile var vpnUnlimited = false; private set
    @Volatile var onlineCount = 0; private set             // 当前在线人数
    @Volatile var maxOnline = 5; private set
    @Volatile var sessionLimit = 600; private set          // 单次秒
    @Volatile var loaded = false; private set              // 至少刷新过一次

    var onUpdate: (() -> Unit)? = null

    /**
     * A missing vpn block leaves every VPN field at its previous value.
     */
    private fun apply(me: MeOut) {
        isSponsor = me.is_sponsor; isAdmin = me.is_admin
        sponsorUntil = me.sponsor_until.orEmpty(); daysLeft = me.days_left
        me.vpn?.let {
            vpnLimit = it.limit; vpnRemaining = it.remaining
            vpnUnlimited = it.unlimited; onlineCount = it.online
            maxOnline = it.max_online; sessionLimit = it.session_limit
        }
        // Mirrored into TokenManager so the next load of this object starts from these values.
        TokenManager.isSponsor = isSponsor; TokenManager.isAdmin = isAdmin
        TokenManager.sponsorUntil = sponsorUntil; TokenManager.daysLeft = daysLeft
        // Set before onUpdate so listeners already see loaded as true.
        loaded = true
        onUpdate?.invoke()
    }

    /** 拉取最新赞助状态 */
    suspend fun refresh() {
        val token = TokenManager.token
        // Without a token no request is made and state stays unchanged.
        if (token.isEmpty()) return
        try {
            val me = withContext(Dispatchers.IO) {
                ApiClient.xhh(TokenManager.panelBase).me("Bearer $token")
            }
            apply(me)
        } catch (e: Exception) { Log.w(TAG, "刷新赞助状态失败: ${e.message}") }
    }
    fun refresh(scope: CoroutineScope) { scope.launch { refresh() } }

    /** 兑换卡密：成功后刷新状态；面板拒绝时抛出的异常带着面板给的原因。 */
    suspend fun redeem(code: String) {
        try {
            ApiClient.xhh(TokenManager.panelBase).redeem("Bearer ${TokenManager.token}", RedeemIn(code))
        } catch (e: Exception) {
            throw Exception(httpDetail(e), e)
        }
        refresh()
    }

    /** 本地同步 VPN 额度与在线人数 */
    fun updateVpn(remaining: Int, unlimited: Boolean, online: Int = -1, max: Int = -1) {
        // Negative arguments mean keep the current value; a max of zero is ignored too.
        if (remaining >= 0) vpnRemaining = remaining
        vpnUnlimited = unlimited; if (online >= 0) onlineCount = online
        if (max > 0) maxOnline = max
        onUpdate?.invoke()
    }

    fun remainingText(): String {
        if (isAdmin || vpnUnlimited) return "不限时长"
        // 125 seconds gives "2 分 5 秒"; below a minute only seconds are shown.
        val m = vpnRemaining / 60; val s = vpnRemaining % 60
        return "本周剩余 " + (if (m > 0) "${m} 分 ${s} 秒" else "${s} 秒")
    }
    fun onlineText() = "当前 ${onlineCount}/${maxOnline} 人在线"
    fun sessionLimitText() = "单次最多 ${sessionLimit/60} 分钟"
    fun canConnect(): Boolean = isAdmin || vpnUnlimited || vpnRemaining > 0
    /**
     * Leaves vpnLimit, onlineCount, maxOnline, sessionLimit and TokenManager untouched.
     */
    fun reset() {
        isSponsor=false; isAdmin=false; sponsorUntil=""; daysLeft=0
        vpnRemaining=0; vpnUnlimited=false; loaded=false; onUpdate?.invoke()
    }
}
