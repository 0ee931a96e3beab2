/*
 * Shows the VPN connect screen, which lets only sponsors connect and shows their weekly allowance
 * and the current session's elapsed time. Connection goes through the local connect helper, which
 * re-checks the allowance, and then through connectVpn with a system permission launcher; the
 * launcher's result either completes the connection with the stored parameters or reports that
 * permission was refused. While the screen is shown, callbacks on VpnManager, VpnUsage and
 * SponsorStore write into remembered state. A tick counter bumped by those callbacks makes the
 * screen recompose, so the plain store reads (sponsor flag, allowance, texts) refresh along with
 * it.
 */
package com.evsanor.xhh.ui

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp

import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.VpnUsage
import com.evsanor.xhh.ui.theme.XhhColors
import com.evsanor.xhh.vpn.VpnManager
import com.evsanor.xhh.vpn.WgParams

import kotlinx.coroutines.launch

// 赞助门槛(赞助者才给连) + 额度 + 本次连接分钟秒。
@Composable
fun VpnScreen(onGoSponsor: () -> Unit = {}) {
    // The context is captured by the permission callback, the disposable effect and the button
    // handler for every VpnManager call.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from VpnManager.isConnected only on first composition; after that only the onState
    // callback and nothing else changes it.
    val connected = remember { mutableStateOf(VpnManager.isConnected) }
    // The initial status text follows the same seeded connection flag, so a screen opened during a
    // live tunnel shows the connected label at once.
    val status = remember { mutableStateOf(if (VpnManager.isConnected) "已连接 · 北京节点" else "未连接") }
    // The pending flag and parameters are handed to connectVpn and read back in the permission
    // result, linking a permission request to the connection it was made for.
    val pendingConnect = remember { mutableStateOf(false) }
    val pendingParams = remember { mutableStateOf<WgParams?>(null) }
    // Nothing reads this value for display; incrementing it only invalidates the composition that
    // reads tick.value below.
    val tick = remember { mutableStateOf(0) }
    // Plain reads, not observed state: they are re-evaluated only when something else recomposes
    // the screen, such as a tick bump.
    val isSponsor = SponsorStore.isSponsor
    val canConnect = SponsorStore.canConnect()

    // Connects only when the user granted permission and a request is pending; a refused or
    // cancelled request sets the unauthorised status. A result with no pending request changes
    // nothing.
    val vpnPermission = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK && pendingConnect.value) pendingParams.value?.let { VpnManager.connect(ctx, it) }
        else if (pendingConnect.value) status.value = "未授权网络权限"
        // Both pending holders are cleared on every result, so stored parameters are never reused
        // by a later, unrelated result.
        pendingConnect.value = false; pendingParams.value = null
    }

    // Re-checks the allowance at click time, because the canConnect captured during composition
    // may be stale; with no allowance left it returns without doing anything.
    suspend fun connect() {
        if (!SponsorStore.canConnect()) return
        // Passes the launcher and both pending holders, which the result callback above reads
        // after the permission screen closes.
        connectVpn(ctx, vpnPermission, pendingParams, pendingConnect)
    }

    // Callbacks are registered once while the screen is shown. Leaving clears each of them and
    // keeps the tunnel up, so none of them write into state after the screen leaves.
    DisposableEffect(Unit) {
        // Each state report overwrites both the flag and the status text; a successful connection
        // also starts a sponsor refresh in this screen's coroutine scope.
        VpnManager.onState = { ok, msg ->
            connected.value = ok; status.value = msg
            if (ok) scope.launch { SponsorStore.refresh() }   // 连接成功即刷新
        }
        // The usage values are ignored; each update only bumps tick so the session timer line
        // redraws.
        VpnUsage.onUpdate = { _, _, _, _ -> tick.value++ }
        SponsorStore.onUpdate = { tick.value++ }
        // Because the effect is keyed on Unit, warmup and this refresh run once each time the
        // screen enters composition, not on every recomposition.
        VpnManager.warmup(ctx)   // 进vpn页预热WG后端
        SponsorStore.refresh(scope)   // 进vpn页即刷新赞助信息
        // As the effect's last expression, this supplies the disposal result that runs when the
        // screen leaves.
        VpnScreenDisposable()
    }

    // 读取 tick,使回调更新时触发重组
    @Suppress("UNUSED_EXPRESSION") tick.value

    // The content scrolls vertically, so the cards stay reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Branches on the sponsor flag read during this composition; a change shows only after a
        // recomposition, for example when SponsorStore.onUpdate bumps tick.
        if (!isSponsor) {
            // 成为赞助者之前:仅显示赞助入口,不给连接。
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
                shadowElevation = 4.dp,
            ) {
                Column(
                    modifier = Modifier.padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Surface(shape = CircleShape, color = XhhColors.surfaceMuted) {
                        Icon(
                            imageVector = Icons.Default.VpnLock,
                            contentDescription = null,
                            modifier = Modifier.padding(12.dp),
                            tint = XhhColors.inkSoft,
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text("需要赞助卡", color = XhhColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(14.dp))
                    Button(
                        onClick = onGoSponsor,
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = XhhColors.primary),
                    ) { Text("输入卡密") }
                }
            }
        } else {
            // 已是赞助者:连接 + 本周配置时长/在线 + 本次连接分钟秒。
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
                shadowElevation = 4.dp,
            ) {
                Column(modifier = Modifier.padding(18.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Surface(
                            shape = CircleShape,
                            color = if (connected.value) XhhColors.success.copy(alpha = 0.12f) else XhhColors.surfaceMuted,
                        ) {
                            Box(modifier = Modifier.padding(10.dp)) {
                                Icon(
                                    imageVector = Icons.Default.VpnLock,
                                    contentDescription = null,
                                    tint = if (connected.value) XhhColors.success else XhhColors.inkSoft,
                                )
                            }
                        }
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                            Text("北京节点", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                            Text(status.value, color = XhhColors.inkSoft, fontSize = 12.sp)
                        }
                    }
                    Spacer(Modifier.height(12.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Timer, null, modifier = Modifier.size(16.dp), tint = XhhColors.primary)
                        // Both texts come straight from SponsorStore on each recomposition, so
                        // they update when its callback bumps tick.
                        Text(SponsorStore.remainingText(), color = XhhColors.ink, fontSize = 13.sp)
                        Spacer(Modifier.width(10.dp))
                        Text(SponsorStore.onlineText(), color = XhhColors.inkSoft, fontSize = 12.sp)
                    }
                    // The session line exists only while connected and advances only when a usage
                    // update bumps tick.
                    if (connected.value) {
                        Spacer(Modifier.height(4.dp))
                        // Example: 125 seconds shows as 2 分 5 秒. The text turns to the danger
                        // colour once sesSec reaches sessionLimit minus 60; with a limit of 3600
                        // that happens at 3540.
                        val sesSec = VpnUsage.sessionSeconds()
                        Text(
                            "本次已连 ${sesSec / 60} 分 ${sesSec % 60} 秒 · ${SponsorStore.sessionLimitText()}",
                            color = if (sesSec >= SponsorStore.sessionLimit - 60) XhhColors.danger else XhhColors.inkSoft,
                            fontSize = 12.sp,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // Disconnecting sets the status text right away but leaves connected to the
                    // onState callback. When the allowance is used up the button stays enabled,
                    // and a click reaches connect(), which returns early.
                    Button(
                        onClick = { if (connected.value) { VpnManager.disconnect(ctx); status.value = "未连接" } else { scope.launch { connect() } } },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (connected.value) XhhColors.danger else XhhColors.primary,
                        ),
                    ) { Text(if (connected.value) "断开连接" else if (!canConnect) "本周额度已用完" else "连接") }
                }
            }
            Spacer(Modifier.height(14.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
                shadowElevation = 4.dp,
            ) {
                // This card holds only its title text.
                Column(modifier = Modifier.padding(18.dp)) {
                    Text("使用说明", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
