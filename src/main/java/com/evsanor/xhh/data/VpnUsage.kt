/*
 * Meters VPN connection time and reports it to the server as heartbeats. start launches a loop on
 * an IO scope that, every minute, adds the elapsed seconds to pending and then calls report. stop
 * cancels that loop, adds the final stretch, and then reports and requests a disconnect in a new
 * coroutine. report sends pending under a mutex and subtracts only what the server accepted. It
 * then forwards the response to SponsorStore and the callbacks, which run on whatever coroutine
 * called report. reset clears all state without reporting anything.
 */
package com.evsanor.xhh.data

import android.util.Log
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.VpnBeatIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * VPN 连接计时器：start() 之后每 60 秒累计并上报一次心跳，
 * stop() 时结算剩余秒数、上报并通知服务端释放在线名额。
 * 本次会话时长达到 SponsorStore.sessionLimit 时触发 onSessionEnd。
 */
object VpnUsage {
    private const val TAG = "VpnUsage"

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    private val mutex = Mutex()

    @Volatile private var lastTickAt: Long = 0L   // 上次累加的时间（ms）0=未启动
    @Volatile private var sessionStartAt: Long = 0L // 本次会话起点（ms）
    @Volatile private var pending: Int = 0        // 待上报秒数（上报失败的会保留）

    /** 上报成功后回调服务端返回的 (remaining, unlimited, online, maxOnline)。 */
    var onUpdate: ((remaining: Int, unlimited: Boolean, online: Int, maxOnline: Int) -> Unit)? = null
    /** 累计用尽：上报得到 over=true 时调用。 */
    var onOver: (() -> Unit)? = null
    /** 会话达上限时调用。 */
    var onSessionEnd: (() -> Unit)? = null

    /** 开始计时。 */
    fun start() {
        // Cancels any earlier loop so that a repeated start does not count the same time twice;
        // pending carries over.
        job?.cancel()
        lastTickAt = System.currentTimeMillis()
        sessionStartAt = System.currentTimeMillis()
        job = scope.launch {
            while (isActive) {
                // The delay comes first, so the first heartbeat goes out about 60 s after start.
                delay(60_000L)
                accrue()
                report()
            }
        }
        Log.i(TAG, "开始计时")
    }

    /** 停止计时：补结一段、立即上报、通知服务端释放在线名额。 */
    fun stop() {
        job?.cancel()
        job = null
        // Zeroing this first makes sessionSeconds return 0, so the report below is not skipped by
        // the session-limit check while sessionLimit is positive.
        sessionStartAt = 0L
        // This runs synchronously before the launch, so the final seconds are already in pending
        // when report runs.
        accrue()
        scope.launch {
            report()
            // 主动通知服务端释放在线名额；失败时由服务端按心跳超时清理。
            try {
                ApiClient.xhh(TokenManager.panelBase).vpnDisconnect("Bearer ${TokenManager.token}")
                Log.i(TAG, "已释放在线名额")
            } catch (e: Exception) {
                Log.w(TAG, "释放在线名额失败（服务端将按心跳超时清理）: ${e.message}")
            }
        }
        Log.i(TAG, "停止计时，结算 ${pending} 秒")
    }

    /** 累加从 lastTickAt 到现在的秒数（每次封顶 120 秒）。 */
    private fun accrue() {
        val now = System.currentTimeMillis()
        // A value of 0 means reset was called or the timer never started, so nothing is counted.
        if (lastTickAt == 0L) return
        // Overlong gaps are clamped. After 600 s of sleep only 120 s is added, and a clock that
        // moves backward adds 0.
        val elapsed = ((now - lastTickAt) / 1000L).toInt().coerceIn(0, 120)
        lastTickAt = now
        pending += elapsed
    }

    /** 本次会话已用秒数，未开始时为 0。 */
    fun sessionSeconds(): Int =
        if (sessionStartAt == 0L) 0 else ((System.currentTimeMillis() - sessionStartAt) / 1000L).toInt()

    /** 上报一次，把 pending 作为本次增量。 */
    suspend fun report() {
        // The limit check happens outside the mutex. pending is left unsent, and onSessionEnd
        // fires on every call while the limit holds.
        if (sessionSeconds() >= SponsorStore.sessionLimit) {
            // 会话已达上限：直接结束，不再上报。
            onSessionEnd?.invoke()
            return
        }
        mutex.withLock {
            if (pending <= 0) return
            val tok = TokenManager.token
            if (tok.isEmpty()) return
            // Snapshot of what is being sent. If p = 60 and 30 s is added during the request, 30 s
            // stays pending.
            val p = pending
            try {
                val xhh = ApiClient.xhh(TokenManager.panelBase)
                val res = xhh.vpnHeartbeat("Bearer $tok", VpnBeatIn(p))
                pending -= p  // 只减已成功上报的部分
                SponsorStore.updateVpn(res.remaining, res.unlimited, res.online, res.max_online)
                onUpdate?.invoke(res.remaining, res.unlimited, res.online, res.max_online)
                if (res.over) onOver?.invoke()
                if (res.session_over) onSessionEnd?.invoke()
            } catch (e: Exception) {
                // pending is left unchanged here, so the next tick resends it.
                Log.w(TAG, "上报失败，保留 ${pending}s 待下次: ${e.message}")
            }
        }
    }

    /** 全部清零。 */
    fun reset() {
        // Unlike stop, this neither reports nor disconnects, so any unsent seconds are discarded.
        job?.cancel()
        job = null
        lastTickAt = 0L
        sessionStartAt = 0L
        pending = 0
    }
}
