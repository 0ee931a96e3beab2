/*
 * Shows a Material 3 dialog for QR-code login that only renders what the caller passes in: the QR
 * bitmap, a status line and a cancel callback. Tapping outside, pressing back and the cancel
 * button all call the same onCancel, so the caller handles every way of closing alike.
 */
package com.evsanor.xhh.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.ui.theme.XhhColors

/** 显示登录二维码和状态文字；二维码未就绪时显示加载圈。 */
@Composable
internal fun QrDisplayDialog(bitmap: Bitmap?, stateText: String, onCancel: () -> Unit) {
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = onCancel) { Text("取消") } },
        title = { Text("扫码登录") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The fixed 240 dp box keeps the dialog the same size whether the spinner or the
                // code is shown, so the layout does not jump when the bitmap arrives.
                Box(modifier = Modifier.size(240.dp), contentAlignment = Alignment.Center) {
                    if (bitmap != null) {
                        // The image is drawn at 240 dp whatever the bitmap's pixel size.
                        Image(bitmap = bitmap.asImageBitmap(), contentDescription = "登录二维码", modifier = Modifier.size(240.dp))
                    } else {
                        // A null bitmap means the code is not ready yet, so a small spinner sits
                        // centred in the same box.
                        CircularProgressIndicator(modifier = Modifier.size(32.dp))
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                // The status text is shown under the code or the spinner, so it stays visible
                // while loading.
                Text(stateText, fontSize = 13.sp, color = XhhColors.inkSoft)
            }
        },
    )
}
