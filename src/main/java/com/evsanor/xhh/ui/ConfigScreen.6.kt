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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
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
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.SettingsIn
import com.evsanor.xhh.ui.theme.XhhColors
import kotlinx.coroutines.launch

/** 消息模版 Tab —— 模版 / 一言类型 / 匹配方式 */
@Composable
private fun MessageTab() {
    val scope = rememberCoroutineScope()
    var template by remember { mutableStateOf("") }
    var htTypes by remember { mutableStateOf(listOf("文学", "影视", "诗词", "哲学")) }
    var matchMode by remember { mutableStateOf("nickname") }
    var loading by remember { mutableStateOf(true) }
    var msg by remember { mutableStateOf("") }
    val allTypes = listOf("动画", "漫画", "游戏", "文学", "原创", "来自网络", "其他", "影视", "诗词", "哲学", "抖机灵")

    // 加载设置
    LaunchedEffect(Unit) {
        // Any load failure is swallowed, so the form opens with the defaults below. loading is
        // cleared outside the try, so the spinner always ends.
        try {
            val api = ApiClient.xhh(TokenManager.panelBase)
            val r = api.settings("Bearer ${TokenManager.token}")
            template = r.messageTemplate ?: ""
            // A null type list keeps the four defaults and a null mode falls back to "nickname";
            // an empty list from the server is kept as empty.
            htTypes = r.hitokotoTypes ?: htTypes
            matchMode = r.matchMode ?: "nickname"
        } catch (_: Exception) {}
        loading = false
    }

    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator()
        }
        // The form appears only after the load finishes, so a late response cannot overwrite the
        // user's edits.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        // 消息模版
        Text("消息模板", color = XhhColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = template,
            onValueChange = { template = it },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            placeholder = { Text("你好呀\\n[API]", fontSize = 12.sp) },
            shape = RoundedCornerShape(14.dp)
        )
        // The escaped backslash shows the two characters \n, which is what the user types in the
        // template for a line break.
        Text("占位符：\\n 换行 · [API] 一言内容", color = XhhColors.inkSoft, fontSize = 11.sp)
        Spacer(Modifier.height(16.dp))

        // 一言类型
        Text("一言类型", color = XhhColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        // Three chips per row, so the 11 types give rows of 3, 3, 3 and 2.
        allTypes.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { type ->
                    val selected = type in htTypes
                    FilterChip(
                        selected = selected,
                        onClick = {
                            htTypes = if (selected) htTypes.minus(type) else htTypes + type
                        },
                        label = { Text(type, fontSize = 12.sp) }
                    )
                }
            }
            Spacer(Modifier.height(6.dp))
        }
        Spacer(Modifier.height(10.dp))

        // 匹配方式
        Text("好友匹配方式", color = XhhColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = matchMode == "nickname",
                onClick = { matchMode = "nickname" },
                label = { Text("群昵称", fontSize = 12.sp) }
            )
            FilterChip(
                selected = matchMode == "short_id",
                onClick = { matchMode = "short_id" },
                label = { Text("短码", fontSize = 12.sp) }
            )
        }
        Spacer(Modifier.height(16.dp))

        // 保存按钮
        Button(
            onClick = {
                scope.launch {
                    try {
                        val api = ApiClient.xhh(TokenManager.panelBase)
                        api.saveSettings(
                            "Bearer ${TokenManager.token}",
                            SettingsIn(
                                messageTemplate = template,
                                hitokotoTypes = htTypes,
                                matchMode = matchMode
                            )
                        )
                        // The message stays until the next save, because nothing clears msg.
                        msg = "保存成功"
                    } catch (e: Exception) { msg = "保存失败: ${e.message}" }
                }
            },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = XhhColors.primary)
        ) { Text("保存", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        if (msg.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(msg, color = XhhColors.success, fontSize = 12.sp)
        }
    }
}
