package com.evsanor.xhh.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.ui.theme.XhhColors

private val TABS = listOf("账号", "消息", "定时", "日志")

@Composable
fun ConfigScreen(onLogout: () -> Unit, onGoSponsor: () -> Unit = {}) {
    // Remembered above the sponsor branch, so the selected tab keeps its value while the sponsor
    // panel is shown instead.
    var tab by remember { mutableIntStateOf(0) }
    // tick 仅作状态变化触发器
    var tick by remember { mutableStateOf(0) }
    val isSponsor = SponsorStore.isSponsor
    // Reposts itself every 1000 ms on the main looper, bumping tick once a second. onDispose
    // removes the pending callback; without it the loop would keep reposting after the screen
    // leaves composition.
    DisposableEffect(Unit) {
        val h = Handler(Looper.getMainLooper())
        val r = object : Runnable {
            override fun run() { tick++; h.postDelayed(this, 1000) }
        }
        h.postDelayed(r, 1000)
        onDispose { h.removeCallbacks(r) }
    }
    // Reading tick here makes this scope recompose on every tick, so SponsorStore.isSponsor above
    // is read again about once a second.
    tick.let { /* 读取以便重组 */ }
    if (!isSponsor) {
        // 非赞助者：不显示 Tab
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, XhhColors.outline.copy(alpha = 0.8f)),
                shadowElevation = 4.dp
            ) { ConfigSponsorPanel(onGoSponsor = onGoSponsor, onLogout = onLogout) }
        }
        return
    }
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        TabRow(selectedTabIndex = tab, containerColor = MaterialTheme.colorScheme.background,
            contentColor = XhhColors.primary) {
            TABS.forEachIndexed { i, t -> Tab(selected = tab == i, onClick = { tab = i }, text = { Text(t) }) }
        }
        // Indices follow the TABS order; index 3, or any other value, shows LogsTab.
        when (tab) {
            0 -> AccountsTab()
            1 -> MessageTab()
            2 -> ScheduleTab()
            else -> LogsTab(onLogout)
        }
    }
}
