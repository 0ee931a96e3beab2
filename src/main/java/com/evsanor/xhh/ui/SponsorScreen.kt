/*
 * Renders the sponsorship page: a status card built from SponsorStore's admin and sponsor flags, a
 * form for redeeming card codes, a fixed four-step guide and, for sponsors, a weekly quota card.
 * The sponsor values are read from SponsorStore, not from Compose state. So the screen keeps a
 * local tick counter, bumps it after the first refresh and on every store update, and reads it in
 * the body so each bump recomposes. Redemption calls SponsorStore.redeem in a coroutine tied to
 * this composition, and busy locks the input while it runs. StepRow draws one numbered row of the
 * guide.
 */
package com.evsanor.xhh.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.ui.theme.XhhColors
import kotlinx.coroutines.launch

@Composable
fun SponsorScreen() {
    // Bound to this composition: leaving the screen cancels any redeem still running, along with
    // the busy reset at its end.
    val scope = rememberCoroutineScope()
    val uriHandler = LocalUriHandler.current
    // Holds the field text, already upper-cased by onValueChange; it is trimmed only when
    // submitted.
    var code by remember { mutableStateOf("") }
    // True while redeem runs; it disables both the text field and the button so a second redeem
    // cannot be started from the UI.
    var busy by remember { mutableStateOf(false) }
    // err and okMsg are never shown together: each edit and each new attempt clear both, and one
    // outcome sets only one of them. An empty string means hidden.
    var err by remember { mutableStateOf("") }
    var okMsg by remember { mutableStateOf("") }
    // Only the change matters; the number itself is never used.
    var tick by remember { mutableStateOf(0) }

    // 打开页面就拉一次最新状态；监听状态变化以刷新 UI
    LaunchedEffect(Unit) {
        // refresh suspends and tick++ runs after it returns. The first frame shows whatever the
        // store already held, then recomposes with the refreshed values. If refresh throws, the
        // effect ends and tick is not bumped.
        SponsorStore.refresh()
        tick++
    }
    DisposableEffect(Unit) {
        // Assigns the store's onUpdate property with a lambda that captures this screen's tick
        // state, so store updates recompose this page.
        SponsorStore.onUpdate = { tick++ }
        onDispose { }
    }

    // 读取 tick，使其变化时触发重组
    tick

    // These are re-read on each recomposition, which tick drives whenever the store changes.
    val isSponsor = SponsorStore.isSponsor
    val isAdmin = SponsorStore.isAdmin
    val daysLeft = SponsorStore.daysLeft
    val until = SponsorStore.sponsorUntil

    // Admin is checked first, so an admin who is also a sponsor is titled 管理员.
    val stateTitle = when {
        isAdmin -> "管理员"
        isSponsor -> "赞助中"
        else -> "普通用户"
    }
    val stateSub = when {
        isAdmin -> "全部功能不限时长"
        // take(10) keeps at most the first ten characters of sponsorUntil. A shorter string passes
        // through whole, and an empty one leaves the date blank.
        isSponsor -> "剩余 $daysLeft 天 · ${until.take(10)} 到期"
        else -> "兑换卡密解锁全部功能"
    }

    // The scroll modifier comes before padding, so the padding scrolls with the stacked cards when
    // they are taller than the screen.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // 状态卡
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
        ) {
            Column(Modifier.padding(18.dp)) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Badge colours follow isSponsor only, so an admin who is not a sponsor gets
                    // the muted colours.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = if (isSponsor) XhhColors.primarySoft else XhhColors.surfaceMuted,
                    ) {
                        Box(Modifier.padding(10.dp)) {
                            Icon(
                                Icons.Default.CardGiftcard,
                                null,
                                tint = if (isSponsor) XhhColors.primary else XhhColors.inkSoft,
                            )
                        }
                    }
                    // weight(1f) gives the text column all the row width left after the badge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            stateTitle,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = XhhColors.ink,
                        )
                        Text(stateSub, fontSize = 12.sp, color = XhhColors.inkSoft)
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // 兑换卡密
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
        ) {
            Column(Modifier.padding(18.dp)) {
                Text("兑换卡密", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = XhhColors.ink)
                Spacer(Modifier.height(4.dp))
                Text(
                    "月卡 30 天 · 季卡 90 天 · 年卡 365 天，多次兑换时长累加",
                    fontSize = 12.sp,
                    color = XhhColors.inkSoft,
                )
                Spacer(Modifier.height(12.dp))
                // Each edit upper-cases the text and clears both messages, so an old error
                // disappears as soon as the user types.
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it.uppercase(); err = ""; okMsg = "" },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                    placeholder = { Text("输入卡密") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                )
                if (err.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(err, fontSize = 12.sp, color = XhhColors.danger)
                }
                if (okMsg.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(okMsg, fontSize = 12.sp, color = XhhColors.success)
                }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        val c = code.trim()
                        if (c.isEmpty()) {
                            // Empty or whitespace-only input sets an error at once, without
                            // launching a coroutine or touching busy.
                            err = "请输入卡密"
                            return@Button
                        }
                        scope.launch {
                            // busy and the cleared messages are set before redeem suspends, so the
                            // button shows 兑换中… for the whole call.
                            busy = true
                            err = ""
                            okMsg = ""
                            // On success the field is emptied and 兑换成功 is shown. On failure the
                            // exception's message is shown, or 兑换失败 when that message is null. The
                            // status card changes only when the store fires onUpdate or something
                            // else recomposes the screen.
                            runCatching { SponsorStore.redeem(c) }
                                .onSuccess {
                                    okMsg = "兑换成功"
                                    code = ""
                                }
                                .onFailure { err = it.message ?: "兑换失败" }
                            // Runs after either outcome and unlocks the field and button.
                            busy = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !busy,
                    shape = RoundedCornerShape(15.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = XhhColors.primary,
                    ),
                ) { Text(if (busy) "兑换中…" else "兑换", fontSize = 14.sp) }
            }
        }

        Spacer(Modifier.height(14.dp))
        Spacer(Modifier.height(14.dp))

        // 使用流程
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
            shadowElevation = 4.dp,
            border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
        ) {
            Column(Modifier.padding(18.dp)) {
                Text("使用流程", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = XhhColors.ink)
                Spacer(Modifier.height(12.dp))
                // The step number is passed as a string and drawn as-is in the badge.
                StepRow("1", "兑换卡密", "在本页输入卡密，解锁全部功能")
                StepRow("2", "扫码登录抖音", "「连接」页投送手环或直接显示二维码")
                StepRow("3", "配置目标好友", "「配置」页添加要续火花的好友")
                StepRow("4", "设定定时任务", "「配置 · 定时」页选时间，每天自动续")
                // The purchase button appears only for non-sponsors, and that includes admins who
                // are not sponsors.
                if (!isSponsor) {
                    Spacer(Modifier.height(6.dp))
                    // runCatching absorbs a failure to open the link, for example when no app can
                    // handle it, so the tap does nothing instead of crashing.
                    OutlinedButton(
                        onClick = { runCatching { uriHandler.openUri("https://shop.example") } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("访问 shop.example 购买月卡 / 季卡 / 年卡", fontSize = 13.sp) }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // 本周额度说明（仅赞助用户可见）
        if (isSponsor) {
            // This card depends on isSponsor, not isAdmin. So the 管理员不限时长 text appears only for
            // admins who are also sponsors.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 4.dp,
                border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
            ) {
                Column(Modifier.padding(18.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Default.Timer, null, tint = XhhColors.primary)
                        Text(
                            "本周转换额度",
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = XhhColors.ink,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    // remainingText() is called again on each recomposition of this card; its
                    // value is not cached here.
                    Text(
                        if (isAdmin) "管理员不限时长" else SponsorStore.remainingText(),
                        fontSize = 14.sp,
                        color = XhhColors.ink,
                    )
                    // The weekly-reset note is hidden for admins, who have no limit.
                    if (!isAdmin) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "每周一 0 点重置，连接期间计时，最多 3 人同时在线",
                            fontSize = 12.sp,
                            color = XhhColors.inkSoft,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Draws one guide row: the number in a small tinted square, then the title above its description.
 * The 10dp bottom padding spaces the rows apart.
 */
@Composable
private fun StepRow(num: String, title: String, desc: String) {
    Row(
        modifier = Modifier.padding(bottom = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            shape = RoundedCornerShape(6.dp),
            color = XhhColors.primarySoft,
        ) {
            // The fixed 20dp box gives every badge the same size and centres the number inside it.
            Box(modifier = Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                Text(
                    num,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = XhhColors.primary,
                )
            }
        }
        // Separates the badge from the text column beside it.
        Spacer(Modifier.width(10.dp))
        Column {
            Text(
                title,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = XhhColors.ink,
            )
            Text(desc, fontSize = 12.sp, color = XhhColors.inkSoft)
        }
    }
}
