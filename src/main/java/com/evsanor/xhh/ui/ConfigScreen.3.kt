package com.evsanor.xhh.ui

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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import kotlinx.coroutines.launch

// ==================== 账号Tab ====================

@Composable
private fun AccountsTab(uid: String) {
    val scope = rememberCoroutineScope()
    var accounts by remember { mutableStateOf(listOf<Map<String, Any>>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var editingAccount by remember { mutableStateOf<Map<String, Any>?>(null) }

    // Sets loading and clears the old error before the request starts, so the spinner shows at
    // once; on failure the previous accounts list is kept.
    fun load() {
        loading = true
        error = ""
        scope.launch {
            try {
                // The client is built from TokenManager.panelBase on every call, so a changed
                // panel address takes effect on the next load.
                val api = ApiClient.xhh(TokenManager.panelBase)
                accounts = api.accounts("Bearer ${TokenManager.token}")
            } catch (e: Exception) {
                error = "加载失败：${e.message}"
            } finally {
                // Runs on success and failure alike, so the spinner never stays up after an
                // exception.
                loading = false
            }
        }
    }

    // 初始加载
    LaunchedEffect(uid) {
        // Keyed on uid, so the list reloads whenever a different uid is passed in.
        load()
    }

    // 账号编辑弹窗
    editingAccount?.let { account ->
        AccountEditDialog(
            account = account,
            onSaved = { editingAccount = null; load() },
            onDismiss = { editingAccount = null },
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        IconButton(
            modifier = Modifier.align(Alignment.End),
            onClick = { load() },
        ) {
            Icon(Icons.Default.Refresh, contentDescription = "刷新", modifier = Modifier.size(18.dp))
        }

        when {
            // The first match wins: loading hides any error, and an error hides the empty message.
            loading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).padding(32.dp))
            error.isNotEmpty() -> Text(error, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp))
            accounts.isEmpty() -> Text("暂无账号", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(16.dp))
        }
            LazyColumn(modifier = Modifier.fillMaxSize()) {
                items(accounts) { acc ->
                    val accUid = acc["unique_id"]?.toString() ?: ""
                    val username = acc["username"]?.toString() ?: "(未知)"
                    // Anything other than a list under "targets" counts as 0 targets.
                    val targets = (acc["targets"] as? List<*>)?.size ?: 0

                    XhhGlassCard(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    text = username,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(
                                    text = "UID: ${accUid.take(8)}...",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                )
                                // The badge uses the primary colour only when the account has at
                                // least one target.
                                androidx.compose.material3.Card(
                        colors = androidx.compose.material3.CardDefaults.cardColors(
                            containerColor = if (targets > 0) MaterialTheme.colorScheme.primaryContainer
                                             else MaterialTheme.colorScheme.secondaryContainer
                        ),
                    ) {
                                    Text(
                                        text = "$targets 目标",
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                            // A non-null editingAccount is what opens AccountEditDialog above.
                            IconButton(onClick = { editingAccount = acc }) {
                                Icon(Icons.Default.Edit, contentDescription = "编辑")
                            }
                        }
                    }
                }
    }
}
}

@Composable
private fun AccountEditDialog(
    account: Map<String, Any>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Without unique_id, both update requests go out with an empty id.
    val uid = account["unique_id"]?.toString() ?: ""
    var name by remember { mutableStateOf(account["username"]?.toString() ?: "") }
    // Entries are converted to strings into a new list, so edits here never touch the passed-in
    // account map.
    var targets by remember {
        mutableStateOf(
            (account["targets"] as? List<*>)?.map { it.toString() }?.toMutableList() ?: mutableListOf()
        )
    }
    var newTarget by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                scope.launch {
                    // saving disables the button, which blocks a second submit while the request
                    // runs. It is reset only on failure, because success closes the dialog through
                    // onSaved.
                    saving = true
                    error = ""
                    try {
                        val api = ApiClient.xhh(TokenManager.panelBase)
                        // The whole edited targets list is sent, not just the added or removed
                        // entries.
                        val body = mapOf(
                            "username" to name,
                            "targets" to targets,
                        )
                        api.updateAccount("Bearer ${TokenManager.token}", uid, body)
                        onSaved()
                    } catch (e: Exception) {
                        error = "保存失败：${e.message}"
                        saving = false
                    }
                }
            }, enabled = !saving) {
                Icon(Icons.Default.Save, contentDescription = null, modifier = Modifier.size(16.dp))
                Text("保存")
            }
        },
        dismissButton = {
            TextButton(onClick = {
                scope.launch {
                    try {
                        val api = ApiClient.xhh(TokenManager.panelBase)
                        // Sends only the enabled flag; the username and targets are left out of
                        // this body.
                        api.updateAccount("Bearer ${TokenManager.token}", uid, mapOf("enabled" to false))
                        onSaved()
                    } catch (_: Exception) {
                        // A failed disable closes the dialog without showing any error.
                        onDismiss()
                    }
                }
            }) { Text("禁用", color = MaterialTheme.colorScheme.error) }
        },
        title = { Text("编辑账号") },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("用户名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text("别名", style = MaterialTheme.typography.labelMedium)

                // 已有别名列表
                targets.forEachIndexed { idx, target ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = target,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f).padding(vertical = 4.dp),
                        )
                        // Removal builds a new list and reassigns it, so the state holds a new
                        // value and the rows recompose. idx is the row's position when it was
                        // drawn.
                        IconButton(
                            onClick = {
                                val nl = targets.toMutableList()
                                nl.removeAt(idx)
                                targets = nl
                            },
                            modifier = Modifier.size(24.dp),
                        ) {
                            Icon(Icons.Default.Close, contentDescription = "删除", modifier = Modifier.size(16.dp))
                        }
                    }
                }

                // 添加新别名
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newTarget,
                        onValueChange = { newTarget = it },
                        placeholder = { Text("添加别名...") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    // Blank input is ignored, and the text is trimmed before it is added;
                    // duplicates are not rejected.
                    TextButton(onClick = {
                        if (newTarget.isNotBlank()) {
                            val nl = targets.toMutableList()
                            nl.add(newTarget.trim())
                            targets = nl
                            // The field is cleared only after an entry has actually been added.
                            newTarget = ""
                        }
                    }) { Text("添加") }
                }

                if (error.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                }
            }
        },
    )
}
