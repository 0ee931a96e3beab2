/*
 * Builds a JSON bridge_status message reporting connected as true.
 */
package com.evsanor.xhh.watch

import org.json.JSONObject

object BridgeStatusMessage {
    fun connected(): JSONObject = JSONObject()
        .put("action", "bridge_status")
        .put("connected", true)
        .put("message", "手机已连接")
}
