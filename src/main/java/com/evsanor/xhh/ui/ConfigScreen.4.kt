package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared add/edit dialog: a null existing means add, otherwise edit, keeping that account's id,
 * messages and enabled flag.
 */
@Composable
private fun AccountEditDialog(
    existing: Account?,
    onCancel: () -> Unit,
    onConfirm: (Account) -> Unit,
) {
    val isEdit = existing != null
    var name by remember { mutableStateOf(existing?.name ?: "") }

    // 目标列表(每项一个好友名称)与新增目标的临时输入
    val targets = remember {
        // Blank entries from the stored account are dropped, so the count and the rows show only
        // real names.
        mutableStateOf(existing?.friendRemarks?.filter { it.isNotBlank() } ?: emptyList())
    }
    var newTarget by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf("") }

    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text(if (isEdit) "修改账号" else "添加账号") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("账号名称（备注名/昵称，用于标识）") },
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(12.dp))

                // 目标好友列表（每项一个好友名称/备注名），可增删
                Text(
                    "目标好友（${targets.value.size}）",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                Spacer(Modifier.height(6.dp))
                targets.value.forEach { t ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 3.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(t, fontSize = 13.sp, modifier = Modifier.weight(1f))
                        // Removal by value drops only the first equal entry; adding never creates
                        // a duplicate, but stored entries may already repeat.
                        androidx.compose.material3.IconButton(
                            onClick = { targets.value = targets.value - t },
                            modifier = Modifier.size(28.dp),
                        ) {
                            Text("×", fontSize = 16.sp, color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = newTarget,
                        onValueChange = { newTarget = it },
                        label = { Text("新增目标好友名称") },
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(Modifier.width(8.dp))
                    androidx.compose.material3.IconButton(
                        onClick = {
                            val v = newTarget.trim()
                            if (v.isNotEmpty() && targets.value.none { it == v }) {
                                // Appended only when the trimmed text is non-empty and not already
                                // listed; the input is cleared only on success, so rejected text
                                // stays for editing.
                                targets.value = targets.value + v
                                newTarget = ""
                            }
                        },
                    ) { Text("+", fontSize = 20.sp) }
                }

                // The message stays until the next confirm attempt replaces it; editing the fields
                // does not clear it.
                if (errorMessage.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        errorMessage,
                        color = MaterialTheme.colorScheme.error,
                        fontSize = 12.sp,
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val n = name.trim()
                val rs = targets.value.map { it.trim() }.filter { it.isNotEmpty() }
                if (n.isEmpty()) {
                    // Checks run in order (name, at least one target, length, duplicates), and the
                    // first failure stops the confirm without calling onConfirm.
                    errorMessage = "请填写账号名称"
                    return@TextButton
                }
                if (rs.isEmpty()) {
                    errorMessage = "至少添加一个目标好友（在下方增加好友名称）"
                    return@TextButton
                }
                if (rs.any { it.length > 64 }) {
                    // length counts UTF-16 chars, so some emoji count as 2 toward the 64 limit.
                    errorMessage = "目标对象名称不能超过 64 字符"
                    return@TextButton
                }
                // 重复检测
                val dup = rs.groupingBy { it }.eachCount().filter { it.value > 1 }
                if (dup.isNotEmpty()) {
                    // Duplicates can appear after trimming: stored entries are not trimmed, so
                    // "Ann " and "Ann" both pass the add check but both become "Ann" here.
                    errorMessage = "目标列表中存在重复项：${dup.keys.joinToString("、")}"
                    return@TextButton
                }
                val account = Account(
                    id = existing?.id ?: Account().id,
                    name = n,
                    friendRemarks = rs,
                    messages = existing?.messages.orEmpty(),
                    enabled = existing?.enabled ?: true,
                )
                onConfirm(account)
            }) { Text("确定") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("取消") }
        },
    )
}
