package com.evsanor.xhh.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.ui.theme.XhhColors

// Logs tab: the running-logs header with refresh and logout buttons, and the log surface.
@Composable
private fun LogsTab(onLogout: () -> Unit) {
    // This scope is cancelled when LogsTab leaves composition, so work started through it for
    // loadLogs does not outlive the tab.
    val scope = rememberCoroutineScope()
    var logs by remember { mutableStateOf<List<String>>(emptyList()) }
    // Starts true so the first frame shows the loading state before the initial load reports back.
    var loading by remember { mutableStateOf(true) }

    // Reloads the log lines, updating both the list and the loading flag.
    fun load() = loadLogs(scope) { lines, busy -> logs = lines; loading = busy }

    // Keyed on Unit, this runs once when the tab enters composition and is not restarted on
    // recomposition.
    LaunchedEffect(Unit) { load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "运行日志",
                color = XhhColors.ink,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold
            )
            Row {
                // Manual refresh goes through the same load path, so the loading flag and list
                // update exactly as on first entry.
                IconButton(onClick = { load() }) {
                    Icon(Icons.Outlined.Refresh, contentDescription = "刷新", tint = XhhColors.appBrass)
                }
                OutlinedButton(
                    onClick = onLogout,
                    shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, XhhColors.danger.copy(alpha = 0.5f)),
                    contentPadding = PaddingValues(horizontal = 10.dp)
                ) {
                    Text("退出", color = XhhColors.danger, fontSize = 11.sp)
                }
            }
        }

        Spacer(Modifier.height(10.dp))

        // Measured after the header and spacer, so fillMaxSize takes only the remaining height of
        // the column.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(16.dp),
            color = XhhColors.ink
        ) {
            logsTabContent(
                loading = loading,
                logs = logs
            )
        }
    }
}
