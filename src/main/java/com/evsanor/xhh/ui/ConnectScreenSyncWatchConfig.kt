/*
 * Wraps the single-argument syncWatchConfig with Compose state. It shows a syncing flag during the
 * call, and on success drops the pending watch config and reports success.
 */
package com.evsanor.xhh.ui

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun syncWatchConfig(
    cfg: JSONObject,
    syncing: MutableState<Boolean>,
    watchCfg: MutableState<JSONObject?>,
    stateText: MutableState<String>,
) {
    syncing.value = true
    val ok = syncWatchConfig(cfg)
    syncing.value = false
    if (ok) {
        watchCfg.value = null
        stateText.value = "手环配置已同步到账号"
    }
}
