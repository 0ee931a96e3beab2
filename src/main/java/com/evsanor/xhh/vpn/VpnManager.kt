/*
 * Runs one WireGuard tunnel through a lazily created GoBackend, doing every backend call on a
 * newly started background thread. warmup only creates the backend and starts XhhVpnService.
 * connect also installs the WgTunnel state listener and the VpnUsage limit callbacks, renders
 * WgParams into a config, and brings the tunnel up. disconnect brings the stored tunnel down.
 * Every status change goes through postState, which updates isConnected, starts or stops usage
 * timing, and delivers onState on the main thread.
 */
package com.evsanor.xhh.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.evsanor.xhh.data.VpnUsage
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.BufferedReader
import java.io.StringReader

/**
 * WireGuard 隧道管控（GoBackend / wireguard-android）。
 *
 *  - warmup()   : 初始化后端并拉起服务，不建隧道
 *  - connect()  : 最多 2 次尝试，失败才提示
 *  - 建立信号   : 由 WgTunnel.stateListener 驱动 UI 状态
 */
object VpnManager {

    private const val TAG = "XhhVpn"

    /**
     * Created once by ensureBackend and reused by warmup, connect and disconnect.
     */
    @Volatile private var backend: GoBackend? = null
    /**
     * Stored before the first UP attempt, so disconnect can target a tunnel that is still
     * connecting.
     */
    @Volatile private var tunnel: WgTunnel? = null

    /** 连接状态 = WireGuard 隧道状态 */
    @Volatile var isConnected: Boolean = false
        private set

    /** (connected, status) 回调，主线程回调 */
    var onState: ((connected: Boolean, status: String) -> Unit)? = null

    /**
     * Lets postState deliver onState on the main thread whichever worker or backend thread called
     * it.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 由 WgParams 渲染的 wg-quick 配置 */
    private fun buildConfig(p: WgParams): String = """
[Interface]
PrivateKey = ${p.privateKey}
Address = ${p.ip}/32
MTU = 1280
DNS = 223.5.5.5, 119.29.29.29

[Peer]
PublicKey = ${p.serverPublicKey}
Endpoint = ${p.endpoint}
AllowedIPs = 0.0.0.0/0
PersistentKeepalive = 25
""".trimIndent()

    /**
     * isConnected changes at once, but the onState callback runs later on the main thread, so it
     * may be delivered after a newer state has already been set.
     */
    private fun postState(ok: Boolean, msg: String) {
        val was = isConnected
        isConnected = ok
        // 用量统计：仅在 连接↔断开 翻转时启停计时（UP→UP 不会重复 start）
        if (ok && !was) VpnUsage.start() else if (!ok && was) VpnUsage.stop()
        mainHandler.post { onState?.invoke(ok, msg) }
    }

    /**
     * Synchronized so that concurrent warmup, connect and disconnect threads cannot each create a
     * separate backend.
     */
    @Synchronized private fun ensureBackend(ctx: Context): GoBackend {
        return backend ?: GoBackend(ctx.applicationContext).also { backend = it }
    }

    /** 初始化后端、拉起服务，不建隧道 */
    fun warmup(ctx: Context) {
        Thread {
            try {
                ensureBackend(ctx)
                ctx.applicationContext.startService(
                    Intent(ctx.applicationContext, XhhVpnService::class.java)
                )
                Log.i(TAG, "预热完成")
            } catch (e: Exception) {
                Log.w(TAG, "预热失败: ${e.message}")
            }
        }.start()
    }

    /** 返回 null 表示已授权，可直接连接；否则需先弹系统授权 */
    fun prepareIntent(ctx: Context): Intent? {
        return VpnService.prepare(ctx.applicationContext)
    }

    fun connect(ctx: Context, params: WgParams) {
        Thread {
            val appCtx = ctx.applicationContext
            try {
                val be = ensureBackend(appCtx)
                appCtx.startService(Intent(appCtx, XhhVpnService::class.java))

                val t = WgTunnel("xhh-bj")
                // The listener is a shared static that is replaced on every connect, so only the
                // latest mapping is active. TOGGLE keeps the current connected value and only
                // changes the status text.
                WgTunnel.stateListener = { st ->
                    when (st) {
                        Tunnel.State.UP -> postState(true, "已连接 · 北京节点")
                        Tunnel.State.DOWN -> postState(false, "未连接")
                        Tunnel.State.TOGGLE -> postState(isConnected, "切换中…")
                    }
                }
                tunnel = t
                // Reaching the session limit or using up the week's quota ends the connection.
                VpnUsage.onSessionEnd = { disconnect(appCtx) }
                VpnUsage.onOver = { disconnect(appCtx) }

                // A parse failure never reaches the retry loop; the outer catch reports it.
                val cfg = Config.parse(BufferedReader(StringReader(buildConfig(params))))

                // 最多 2 次尝试，全部失败才提示
                var lastErr: Exception? = null
                // The range 1 until 3 gives attempts 1 and 2. Each failure sleeps 1200 ms,
                // including the last one, so a double failure is reported after at least 2.4 s.
                for (attempt in 1 until 3) {
                    try {
                        be.setState(t, Tunnel.State.UP, cfg)
                        postState(true, "已连接 · 北京节点")
                        Log.i(TAG, "已连接（第 $attempt 次尝试）")
                        // Leaves the thread lambda, so the failure post below is skipped.
                        return@Thread
                    } catch (e: Exception) {
                        lastErr = e
                        Log.w(TAG, "第 $attempt 次连接失败: ${e.message}")
                        Thread.sleep(1200)
                    }
                }
                postState(false, "连接失败：${lastErr?.message ?: "未知错误"}")
            } catch (e: Exception) {
                Log.e(TAG, "连接异常", e)
                postState(false, "连接失败：${e.message}")
            }
        }.start()
    }

    /**
     * If no tunnel is stored, nothing is sent to the backend and only the disconnected state is
     * posted.
     */
    fun disconnect(ctx: Context) {
        Thread {
            try {
                tunnel?.let { t ->
                    ensureBackend(ctx.applicationContext).setState(t, Tunnel.State.DOWN, null)
                    // Cleared only after DOWN succeeds. If setState throws, the handle stays set
                    // and the connected state is kept.
                    tunnel = null
                }
                postState(false, "未连接")
            } catch (e: Exception) {
                Log.e(TAG, "断开失败", e)
                // On failure, the connected flag is left unchanged and only the message reports
                // the error.
                postState(isConnected, "断开失败：${e.message}")
            }
        }.start()
    }
}
