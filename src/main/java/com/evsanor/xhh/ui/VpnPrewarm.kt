/*
 * Checks that the panel answers /me with the saved token, trying up to five times.
 */
package com.evsanor.xhh.ui

import android.util.Log
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import kotlinx.coroutines.delay

/**
 * 最多 5 次调用面板 /me 探测链路，成功即返回；失败则记录日志并等待 2 秒后重试。
 */
internal suspend fun prewarmPanel() {
    repeat(5) { i ->
        try {
            ApiClient.xhh(TokenManager.panelBase).me("Bearer ${TokenManager.token}")
            Log.i("VpnScreen", "面板链路就绪（第 ${i + 1} 次探测成功）")
            return
        } catch (e: Exception) {
            Log.w("VpnScreen", "预热探测第 ${i + 1} 次失败: ${e.message}")
            // The wait also follows the fifth failure, so a full failure takes at least 10 seconds
            // and then returns silently.
            delay(2000)
        }
    }
}
