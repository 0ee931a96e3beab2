/*
 * Screen and helpers that tie the watch link, the panel API and the QR login flow together.
 * pushConfigToWatch reads accounts, settings and schedule from the panel and sends them to the
 * watch as one message, while syncWatchConfig writes a config edited on the watch back to the
 * panel. ConnectScreen registers handlers on WatchBridge, SparkCoordinator and SponsorStore, holds
 * the resulting state in Compose state, and shows dialogs and cards from that state. Watch
 * messages either trigger a push, start a QR login or store a pending config that the user syncs
 * with a button. The sponsor flag gates QR login, status polling and syncing.
 */
package com.evsanor.xhh.ui

import android.graphics.Bitmap
import android.util.Log
import android.widget.Toast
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.data.SparkCoordinator
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.AccountIn
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.ScheduleItem
import com.evsanor.xhh.network.SettingsIn
import com.evsanor.xhh.ui.theme.XhhColors
import com.evsanor.xhh.watch.WatchBridge
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** 从面板拉取全部账号 + 共享设置，组装并推送给手环。 */
internal suspend fun pushConfigToWatch() {
    // All three panel reads run in order inside one try, so any failed call aborts the whole push
    // and nothing is sent to the watch; the failure is only logged.
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        val h = "Bearer " + TokenManager.token
        val accounts = api.accounts(h)
        val settings = api.settings(h)
        // The schedule is built once and the same array is attached to every account, because the
        // panel schedule is shared rather than per account.
        val schedArr = JSONArray()
        for (s in api.schedule(h)) {
            // A schedule entry with a null id is sent with an empty id string so the watch always
            // gets the key.
            schedArr.put(JSONObject().put("id", s.id ?: "").put("time", s.time).put("enabled", s.enabled))
        }
        val arr = JSONArray()
        for (a in accounts) {
            // Targets are copied from the account map only when they are a List; any other value
            // gives an empty array.
            val targets = JSONArray().apply { (a["targets"] as? List<*>)?.forEach { put(it) } }
            arr.put(
                JSONObject()
                    .put("unique_id", a["unique_id"] ?: "")
                    .put("username", a["username"] ?: "")
                    .put("targets", targets)
                    .put("schedule", schedArr)
                    .put("messageTemplate", settings.messageTemplate ?: "")
            )
        }
        // All accounts go out in a single spark_config message, so the watch receives the full
        // list at once.
        WatchBridge.send(JSONObject().put("action", "spark_config").put("accounts", arr))
    } catch (e: Exception) {
        Log.w("ConnectScreen", "推送配置到手环失败: ${e.message}")
    }
}

/** 把手环回传的 cfg 写回面板（添加目标、设定时、改消息模板等）。返回是否成功。 */
internal suspend fun syncWatchConfig(cfg: JSONObject): Boolean {
    // The result is true only when every panel write succeeded; an empty unique_id returns false
    // before any panel call is made.
    return try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        val h = "Bearer " + TokenManager.token
        val uid = cfg.optString("unique_id")
        if (uid.isEmpty()) return false
        val accounts = api.accounts(h)
        // Accounts come back as maps, so the match compares the raw unique_id value. With no
        // match, the targets update is skipped, but schedule and template are still synced.
        val acc = accounts.firstOrNull { it["unique_id"] == uid }
        if (acc != null) {
            val targets = buildList {
                cfg.optJSONArray("targets")?.let { ja -> for (i in 0 until ja.length()) add(ja.getString(i)) }
            }
            val cookies = (acc["cookies"] as? List<*>) ?: emptyList<Any>()
            // The stored cookies and username are kept, and the target list from the watch
            // replaces the old list as a whole, so a target removed on the watch is dropped here.
            api.updateAccount(h, uid, AccountIn(uid, acc["username"] as? String ?: "", cookies, targets))
        }
        // 同步定时：手环给定的时间集即为定时全集
        val times = mutableSetOf<String>()
        // Entries missing a time contribute an empty string, because optString returns an empty
        // string for absent keys.
        cfg.optJSONArray("schedule")?.let { sa ->
            for (i in 0 until sa.length()) times.add(sa.getJSONObject(i).optString("time"))
        }
        // Example: watch times {08:00, 20:00}, remote entries 08:00 (id a) and 12:00 (id b): b is
        // deleted, 20:00 is added, and 08:00 is left as is.
        val remote = api.schedule(h)
        // Entries without an id are never deleted. Each call is wrapped on its own, so one failed
        // call does not stop the rest, but any failure makes the sync return false.
        var failed = false
        remote.forEach { s -> s.id?.let { if (!times.contains(s.time)) runCatching { api.delSchedule(h, it) }.onFailure { failed = true } } }
        val remoteTimes = remote.map { it.time }.toSet()
        // Times already on the panel are not added again, and new entries are always created
        // enabled, whatever flag the watch sent.
        times.forEach { t -> if (!remoteTimes.contains(t)) runCatching { api.addSchedule(h, ScheduleItem(time = t, enabled = true)) }.onFailure { failed = true } }
        // 同步消息模板
        val tpl = cfg.optString("messageTemplate")
        // An empty template is skipped, so the watch cannot clear the panel template through this
        // path.
        if (tpl.isNotEmpty()) runCatching { api.putSettings(h, SettingsIn(messageTemplate = tpl)) }.onFailure { failed = true }
        // The watch is told only when every call succeeded; otherwise the cfg stays for another sync.
        if (failed) return false
        // This confirmation is the only success signal the watch gets from the sync.
        WatchBridge.send(JSONObject().put("action", "spark_config_saved").put("message", "配置已同步到账号"))
        true
    } catch (e: Exception) {
        Log.w("ConnectScreen", "同步手环配置失败: ${e.message}")
        false
    }
}

@Composable
fun ConnectScreen(onGoSponsor: () -> Unit = {}) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var watchConnected by remember { mutableStateOf(false) }
    var watchStatus by remember { mutableStateOf("正在查找手环…") }
    var stateText by remember { mutableStateOf("就绪") }
    var showQr by remember { mutableStateOf(false) }

    // 赞助状态变化时自增，触发重组
    var tick by remember { mutableStateOf(0) }

    // When set, these are the cookies from a finished QR login, and they open the save dialog
    // until it is saved or dismissed.
    var pendingCookies by remember { mutableStateOf<List<Map<String, Any?>>?>(null) }
    var lastRunText by remember { mutableStateOf("加载中…") }
    // The State object is kept as well as the delegate so that fetchQr can write the bitmap from a
    // coroutine.
    val qrBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    var qrBitmap by qrBitmapState
    // Holds the verify message and its type; a non-null value shows the code dialog.
    var verifyPrompt by remember { mutableStateOf<Pair<String, String>?>(null) }
    /** 手环「账号配置」到的 cfg（最近一次）；同步成功后清空。 */
    var watchCfg by remember { mutableStateOf<JSONObject?>(null) }
    // True while a sync is running; it disables the sync button and changes its label.
    var syncing by remember { mutableStateOf(false) }

    // 定期拉面板运行状态（上次运行 / 当前运行）。无赞助卡密不拉取/不展示。
    val isSponsor = SponsorStore.isSponsor
    // Keyed on isSponsor, so the polling loop is cancelled and restarted when the sponsor state
    // changes, and it stops when the screen leaves composition.
    LaunchedEffect(isSponsor) {
        if (!isSponsor) { lastRunText = "—"; return@LaunchedEffect }
        while (true) {
            try {
                val api = ApiClient.xhh(TokenManager.panelBase)
                val st = api.taskStatus("Bearer " + TokenManager.token)
                // Comparing with true treats a missing or non-boolean flag as false.
                val running = st["running"] == true
                val queued = st["queued"] == true
                val endedAt = st["ended_at"] as? String
                // Any JSON number is accepted as the exit code and truncated to Int.
                val code = (st["exit_code"] as? Number)?.toInt()
                val err = st["error"] as? String
                // The first matching case wins: running beats queued, and with ended_at "X",
                // exit_code 1 and error "E" the text reads as an abnormal end at X with E in
                // brackets.
                lastRunText = when {
                    running -> "正在运行…"
                    queued -> "排队中…"
                    endedAt.isNullOrBlank() -> "还没有运行记录"
                    code == null -> "上次运行 $endedAt"
                    code != 0 ->
                        "上次运行 $endedAt · 异常结束" + if (err.isNullOrBlank()) "" else "（$err）"
                    else -> "上次运行 $endedAt · 正常结束"
                }
            } catch (_: Exception) { /* 网络波动静默 */ }
            // The wait follows each attempt, failed ones included, so requests are spaced about 30
            // seconds apart.
            delay(30_000)
        }
    }

    // Keyed on Unit, so handlers and the connection are set up once per entry into composition.
    DisposableEffect(Unit) {
        WatchBridge.init(ctx)
        // The status callback drives both the icon colour and the text in the watch card.
        WatchBridge.onStatus = { ok, msg -> watchConnected = ok; watchStatus = msg }
        WatchBridge.onMessage = { msg ->
            when (msg.optString("action")) {
                "spark_set_config" -> {
                    // 手环端「账号配置」改了 → 暂存等用户点同步
                    val acc = msg.optJSONObject("account")
                    // A message without an account object is ignored, and a newer one replaces any
                    // config still waiting to be synced.
                    if (acc != null) {
                        watchCfg = acc
                        stateText = "手环配置已修改，点「同步手环配置」写入账号"
                    }
                }
                "spark_show_qr" -> {
                    // The sponsor check is read at message time from SponsorStore, not from the
                    // value captured at composition.
                    if (SponsorStore.isSponsor) SparkCoordinator.startQrLogin(scope)
                    else WatchBridge.send(JSONObject().put("action", "spark_qr_error").put("message", "请先在 App 兑换赞助卡"))
                }
                "spark_get_config" -> { scope.launch { pushConfigToWatch() } }
                "spark_get_status" -> WatchBridge.send(
                    JSONObject().put("action", "spark_status").put("ok", false).put("pending", true).put("lastRun", "—")
                        .put("message", if (SponsorStore.isSponsor) "在 App 点击开始扫码" else "需要赞助卡")
                )
            }
        }

        // The coordinator writes straight into the shared status text, the same text that watch
        // messages and syncing use.
        SparkCoordinator.onState = { s -> stateText = s }
        // The token is passed once, when the effect starts.
        SparkCoordinator.setUserToken(TokenManager.token)
        SparkCoordinator.onQrToWatch = { content ->
            WatchBridge.send(JSONObject().put("action", "spark_qr").put("content", content).put("tip", "请用抖音扫码登录"))
        }
        // Image URLs are fetched in the screen scope into the state read by the QR dialog.
        SparkCoordinator.onQrImageUrl = { url -> scope.launch { fetchQr(url, qrBitmapState) } }
        SparkCoordinator.onNeedVerifyCode = { msg, type -> verifyPrompt = msg to type }
        SparkCoordinator.onQrSuccess = { cookies -> pendingCookies = cookies }
        // The dialog closes on every outcome; on success the status text keeps whatever the
        // coordinator last set.
        SparkCoordinator.onDone = { ok, msg ->
            showQr = false
            // 仅在失败时显示原因
            if (!ok) stateText = msg
        }

        // 赞助状态变化 → 重组刷新权限相关 UI
        SponsorStore.onUpdate = { tick++ }

        // Handlers are registered before connect and refresh start, so any status or update they
        // report finds them in place.
        WatchBridge.connect()
        SponsorStore.refresh(scope)
        // As the last expression, this value is the DisposableEffectResult whose dispose runs when
        // the screen leaves composition.
        ConnectScreenDispose()
    }

    // 读取 tick，使赞助状态变化时重组
    tick

    // The dialog shows the current status text under the QR image; cancelling stops the current
    // login and closes the dialog.
    if (showQr) {
        QrDisplayDialog(qrBitmap, stateText, onCancel = {
            SparkCoordinator.cancelCurrent(scope)
            showQr = false
        })
    }
    // Submitting a code or dismissing clears the prompt, so the dialog opens again only when the
    // coordinator asks for another code.
    verifyPrompt?.let { (msg, type) ->
        VerifyCodeDialog(
            message = msg, verifyType = type,
            onSubmit = { code ->
                SparkCoordinator.submitCode(scope, code)
                stateText = "验证码已提交，等待登录结果"
                verifyPrompt = null
            },
            onDismiss = { verifyPrompt = null },
        )
    }
    // Closing or saving clears the pending cookies, which closes the dialog.
    pendingCookies?.let { cookies ->
        SaveAccountDialog(
            cookies = cookies,
            onDismiss = { pendingCookies = null },
            onSaved = { uid ->
                pendingCookies = null
                stateText = "账号「$uid」已保存，去「配置」页添加目标好友并设定时"
            },
        )
    }

    // Four cards follow in a scrolling column: watch link, QR login, run status and watch config.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        // 手环连接卡片
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
            shadowElevation = 4.dp,
        ) {
            Column(Modifier.padding(18.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The icon background and tint switch between the success colour and the muted
                    // colour with watchConnected.
                    Surface(
                        shape = CircleShape,
                        color = if (watchConnected) XhhColors.success.copy(alpha = 0.12f) else XhhColors.surfaceMuted,
                    ) {
                        Box(Modifier.padding(10.dp), contentAlignment = Alignment.TopStart) {
                            Icon(Icons.Filled.Watch, null, tint = if (watchConnected) XhhColors.success else XhhColors.inkSoft)
                        }
                    }
                    Column(Modifier.weight(1f)) {
                        Text("手环", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Text(watchStatus, color = XhhColors.inkSoft, fontSize = 12.sp)
                    }
                    // The button only calls connect again; the result arrives through the onStatus
                    // handler.
                    IconButton(onClick = { WatchBridge.connect() }) {
                        Icon(Icons.Filled.Refresh, contentDescription = "刷新连接", tint = XhhColors.primary)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // 扫码登录卡片
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
            shadowElevation = 4.dp,
        ) {
            Column(Modifier.padding(18.dp)) {
                Text("扫码登录抖音", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                Text("二维码投送到手环显示，或在手机内直接扫码", color = XhhColors.inkSoft, fontSize = 12.sp)
                // Uses isSponsor captured at composition, which recomposes through tick when
                // SponsorStore reports an update.
                if (!isSponsor) {
                    Spacer(Modifier.height(6.dp))
                    Text("普通用户无法使用，兑换卡密后解锁全部功能", color = XhhColors.danger, fontSize = 12.sp)
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Without a sponsor card both buttons show a toast and call onGoSponsor; with
                    // one, this button starts login without opening the in-app dialog.
                    Button(
                        onClick = {
                            if (!isSponsor) { Toast.makeText(ctx, "需要赞助卡，请先兑换", Toast.LENGTH_SHORT).show(); onGoSponsor() }
                            else SparkCoordinator.startQrLogin(scope)
                        },
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(15.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = XhhColors.primary),
                    ) { Text(if (isSponsor) "投送手环" else "需要赞助卡", fontSize = 14.sp) }
                    // The old bitmap is cleared before the dialog opens, so a previous QR image is
                    // not shown while the new one loads.
                    OutlinedButton(
                        onClick = {
                            if (!isSponsor) { Toast.makeText(ctx, "需要赞助卡，请先兑换", Toast.LENGTH_SHORT).show(); onGoSponsor() }
                            else { qrBitmap = null; showQr = true; SparkCoordinator.startQrLogin(scope, false) }
                        },
                        modifier = Modifier.weight(1f).height(48.dp),
                        shape = RoundedCornerShape(15.dp),
                    ) { Text(if (isSponsor) "直接显示" else "解锁", color = XhhColors.primary, fontSize = 14.sp) }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // 运行状态
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
            shadowElevation = 4.dp,
        ) {
            Column(Modifier.padding(18.dp)) {
                Text("运行状态", color = XhhColors.inkSoft, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                // This text is shared by coordinator callbacks, watch messages, dialogs and the
                // sync button, so the latest writer wins.
                Text(stateText, color = XhhColors.ink, fontSize = 15.sp)
                Spacer(Modifier.height(6.dp))
                Text(lastRunText, color = XhhColors.inkSoft, fontSize = 12.sp, lineHeight = 18.sp)
            }
        }

        Spacer(Modifier.height(14.dp))

        // 手环配置：手环端「账号配置」有改动时，点同步写入账号。
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
            shadowElevation = 4.dp,
        ) {
            Column(Modifier.padding(18.dp)) {
                Text("手环配置", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(4.dp))
                // Text and colour both depend on whether a config from the watch is waiting.
                Text(
                    if (watchCfg != null) "手环上有未同步的修改，点下方按钮写入账号"
                    else "在手环上编辑定时 / 消息 / 好友，改完回到这里同步到账号",
                    color = if (watchCfg != null) XhhColors.primary else XhhColors.inkSoft,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Enabled only for sponsors while no sync is running; the colour shows whether a
                // config is waiting.
                Button(
                    onClick = {
                        val cfg = watchCfg
                        if (cfg == null) {
                            // With nothing pending, no panel call is made; only the status text
                            // changes.
                            stateText = "手环暂无配置改动（请先在手环「账号配置」里编辑）"
                        } else {
                            scope.launch {
                                syncing = true
                                // The captured cfg is synced, not the state, so a config arriving
                                // mid-sync does not change what this call writes.
                                val ok = syncWatchConfig(cfg)
                                syncing = false
                                // A newer cfg from the watch during the sync stays for the next one.
                                if (ok) { if (watchCfg === cfg) watchCfg = null; stateText = "配置已同步到账号" }
                                else stateText = "同步失败，请检查网络或账号"
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !syncing && isSponsor,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (watchCfg != null) XhhColors.primary else XhhColors.surfaceMuted,
                    ),
                ) { Text(if (syncing) "同步中…" else "同步手环配置", fontSize = 14.sp) }
            }
        }
    }
}
