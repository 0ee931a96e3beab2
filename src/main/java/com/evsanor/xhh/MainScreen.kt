/*
 * Shows the signed-in app as a Scaffold in which the top bar, the bottom bar and the body all
 * follow one saved index, selected. NAV gives each index its bar label, icon, title and subtitle,
 * and the body picks its screen by the same index, so NAV's order must match the branches of the
 * when. goSponsor goes to the other three screens and sets the index to SPONSOR, so any of their
 * sponsor buttons switches to the Sponsor tab. onLogout is passed on only to ConfigScreen.
 */
package com.evsanor.xhh

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.VpnLock
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.ui.ConfigScreen
import com.evsanor.xhh.ui.ConnectScreen
import com.evsanor.xhh.ui.SponsorScreen
import com.evsanor.xhh.ui.VpnScreen
import com.evsanor.xhh.ui.theme.XhhColors

/**
 * The list position is the tab index. Reordering or adding entries must be mirrored in the when
 * that picks the body, and in SPONSOR.
 */
private val NAV = listOf(
    NavItem("连接", Icons.Filled.Watch, "连接手环", "扫码登录抖音，投送手环"),
    NavItem("配置", Icons.Filled.Settings, "账号配置", "账号 · 消息 · 定时 · 日志"),
    NavItem("加速", Icons.Filled.VpnLock, "北京加速", "北京节点，每周限时"),
    NavItem("赞助", Icons.Filled.CardGiftcard, "赞助卡", "兑换卡密解锁全部功能"),
)
/**
 * Index of the Sponsor entry in NAV, the fourth one. It reaches SponsorScreen through the when's
 * else branch.
 */
private const val SPONSOR = 3

/** The signed-in app: one screen per bottom item; every "go sponsor" button opens the Sponsor screen. */
@Composable
fun MainScreen(onLogout: () -> Unit) {
    // rememberSaveable keeps the chosen tab when the activity is recreated. It starts at 0, the
    // Connect screen.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    val goSponsor = { selected = SPONSOR }
    Scaffold(
        topBar = {
            Column(Modifier.padding(start = 16.dp, top = 40.dp, end = 16.dp, bottom = 4.dp)) {
                // selected is only ever set to an index from forEachIndexed or to SPONSOR, so
                // NAV[selected] stays in range.
                Text(NAV[selected].title, color = XhhColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Text(NAV[selected].subtitle, color = XhhColors.inkSoft, fontSize = 12.sp)
            }
        },
        bottomBar = {
            NavigationBar {
                NAV.forEachIndexed { i, item ->
                    NavigationBarItem(
                        selected = selected == i,
                        onClick = { selected = i },
                        icon = { Icon(item.icon, contentDescription = null) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding)) {
            // Any index other than 0, 1 or 2 falls to else, which is how SPONSOR (3) shows
            // SponsorScreen.
            when (selected) {
                0 -> ConnectScreen(onGoSponsor = goSponsor)
                1 -> ConfigScreen(onLogout = onLogout, onGoSponsor = goSponsor)
                2 -> VpnScreen(onGoSponsor = goSponsor)
                else -> SponsorScreen()
            }
        }
    }
}
