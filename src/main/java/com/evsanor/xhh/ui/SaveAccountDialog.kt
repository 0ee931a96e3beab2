/*
 * Names and stores a Douyin account after a QR login. It posts an AccountIn with an empty uid, the
 * trimmed name, the given cookies and no targets to addAccount, authorised with the stored bearer
 * token. The reply is read as a map and its unique_id is handed to onSaved. Closing the dialog
 * after success is left to onSaved's caller, since the dialog itself only closes through
 * onDismiss.
 */
package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.AccountIn
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.httpDetail
import com.evsanor.xhh.ui.theme.XhhColors
import kotlinx.coroutines.launch

/**
 * Saves the Douyin account that a QR login produced: its cookies go to the panel under the name
 * given here, and the panel's unique_id of the account is handed to onSaved.
 */
@Composable
fun SaveAccountDialog(cookies: List<Map<String, Any?>>, onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // Set before the request to block a second tap. It is reset only on failure, so after success
    // the save button stays disabled.
    var saving by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("保存账号") },
        text = {
            Column {
                Text("抖音登录成功，给这个账号起个名字", color = XhhColors.inkSoft, fontSize = 12.sp)
                Spacer(Modifier.height(10.dp))
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("账号名称") },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth(),
                )
                // Shows either the blank-name refusal or the panel's failure reason.
                if (error.isNotEmpty()) Text(error, color = XhhColors.danger, fontSize = 12.sp)
            }
        },
        confirmButton = {
            TextButton(enabled = !saving, onClick = {
                if (name.isBlank()) { error = "请填写账号名称"; return@TextButton }
                saving = true
                scope.launch {
                    try {
                        // Reads the current address and token at click time, not when the dialog
                        // opened.
                        val saved = ApiClient.xhh(TokenManager.panelBase).addAccount(
                            "Bearer ${TokenManager.token}",
                            AccountIn(uid = "", name = name.trim(), cookies = cookies, allowedTargets = emptyList()),
                        )
                        // A reply without unique_id yields "" rather than null.
                        onSaved(saved["unique_id"]?.toString().orEmpty())
                    } catch (e: Exception) {
                        // httpDetail turns any exception into the message shown, and clearing
                        // saving lets the user retry.
                        error = httpDetail(e)
                        saving = false
                    }
                }
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}
