package com.evsanor.xhh.ui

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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.ui.theme.XhhColors

// Lists the linked accounts, shows loading and error states, and opens the account editor.
@Composable
private fun AccountsTab() {
    val scope = rememberCoroutineScope()
    val accounts = remember { mutableStateOf<List<Map<String, Any>>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<Map<String, Any>?>(null) }

    // Keyed on Unit, so this runs once when the tab first enters composition; later loads come
    // only from the refresh button and a save.
    LaunchedEffect(Unit) { loadAccounts(scope, loading, error, accounts) }

    // Copied into a local so the null check smart-casts; the state's value property cannot be
    // smart-cast directly.
    val ed = editing.value
    if (ed != null) {
        // Saving clears the editor and reloads the list so edited values show; dismissing only
        // clears it, with no reload.
        AccountEditDialog(
            account = ed,
            onSaved = { editing.value = null; loadAccounts(scope, loading, error, accounts) },
            onDismiss = { editing.value = null },
        )
    }

    Column(
        Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text("抖音账号（${accounts.value.size}）", color = XhhColors.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Row {
                IconButton(onClick = { loadAccounts(scope, loading, error, accounts) }) { Text("刷新") }
            }
        }
        Text("添加账号请在「连接」页扫码登录", color = XhhColors.inkSoft, fontSize = 11.sp)
        Spacer(Modifier.height(10.dp))

        // Branch order sets priority: the spinner hides any error, and an error hides the
        // empty-list hint, so the hint appears only after a load that ended without error.
        when {
            loading.value -> Box(Modifier.fillMaxWidth().padding(30.dp), Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp))
            }
            error.value.isNotEmpty() -> Text(error.value, color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
            accounts.value.isEmpty() -> Text(
                "暂无账号，去「连接」页扫码添加", color = XhhColors.inkSoft, fontSize = 13.sp,
                modifier = Modifier.padding(vertical = 10.dp),
            )
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                items(accounts.value) { a ->
                    val name = ConfigRepo.str(a, "带货账号名称", "带货昵称", "账号名称")
                    val delivery = ConfigRepo.str(a, "基础计划投放方式")
                    GlassCard {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(name, color = XhhColors.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                                        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                                }
                                // A missing budget shows "-", and the delivery value "关闭" shows as
                                // ❌; any other delivery text, including empty, is shown as is.
                                Text(
                                    "预算上限 ≤ " + (ConfigRepo.str(a, "预算上限").ifEmpty { "-" }) +
                                        "   投放 " + if (delivery == "关闭") "❌" else delivery,
                                    color = XhhColors.inkSoft, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp),
                                )
                            }
                            // Storing this row's map opens the dialog above on the next
                            // recomposition.
                            TextButton(onClick = { editing.value = a }) { Text("编辑") }
                        }
                    }
                }
            }
        }
    }
}
