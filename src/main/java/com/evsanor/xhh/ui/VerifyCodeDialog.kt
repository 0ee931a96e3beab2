/*
 * Shows a verification dialog in one of two modes picked by verifyType. Face mode only tells the
 * user to finish on the phone. The other mode collects a numeric code and hands it to onSubmit.
 * The typed code lives only in this composable's remembered state, so the caller sees it only
 * through onSubmit. Closing and cancelling go through onDismiss.
 */
package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.ui.theme.XhhColors

/**
 * 抖音验证弹窗。
 *
 * - verifyType=face：提示用户去手机上完成刷脸验证。
 * - 其他：要求用户输入短信验证码（最多 6 位数字）。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VerifyCodeDialog(
    message: String,
    verifyType: String,
    onSubmit: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Survives recomposition while the dialog stays in composition, and starts empty, so submit
    // starts disabled.
    var code by remember { mutableStateOf("") }
    // Only the exact string "face" selects face mode; any other value, including an empty one,
    // gets the code-entry layout.
    val isFace = verifyType == "face"

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (!isFace) {
                // Submit is enabled for any non-empty code, so onSubmit can receive fewer than 6
                // digits.
                Button(
                    onClick = { if (code.isNotEmpty()) onSubmit(code) },
                    enabled = code.isNotEmpty(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = XhhColors.primary),
                ) { Text("提交验证码") }
            } else {
                // In face mode the only action is this acknowledgement, which calls onDismiss
                // rather than submitting anything.
                TextButton(onClick = onDismiss) { Text("我知道了") }
            }
        },
        dismissButton = {
            if (!isFace) TextButton(onClick = onDismiss) { Text("取消") }
        },
        title = { Text("抖音安全验证") },
        text = {
            Column {
                Text(message, color = XhhColors.ink, fontSize = 13.sp, lineHeight = 19.sp)
                Spacer(Modifier.height(4.dp))
                Text(
                    when {
                        isFace -> "请在手机上打开抖音 App 完成刷脸验证，完成后此窗口会自动继续"
                        else -> "抖音已发送短信验证码（也可能弹出的是抖音 App 内确认，请查看手机）"
                    },
                    color = XhhColors.inkSoft,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                if (!isFace) {
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = code,
                        onValueChange = { if (it.length <= 6) code = it.filter(Char::isDigit) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("验证码") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                    )
                }
            }
        },
        shape = RoundedCornerShape(20.dp),
    )
}
