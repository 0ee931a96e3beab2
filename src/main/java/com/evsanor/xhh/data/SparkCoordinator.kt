package com.evsanor.xhh.data

import android.util.Log

import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.QrStatus
import com.evsanor.xhh.network.VerifyCode
import com.evsanor.xhh.watch.WatchBridge

import org.json.JSONObject

/** 二维码登录的人脸验证：优先用状态里的内容，否则从面板拉取后投送手环 */
private suspend fun startQrLoginVerify(sid: String, st: QrStatus, toWatch: Boolean) {
    val base = TokenManager.panelBase.trimEnd('/')
    // The millisecond timestamp makes every request URL distinct.
    val vUrl = "${base}/api/qr-login/verify-qr/${sid}?t=${System.currentTimeMillis()}"
    // An empty content string counts as absent and triggers a fetch from the panel.
    val content = st.verify_qr_content?.takeIf { it.isNotEmpty() } ?: SparkCoordinator.fetchQrContent(vUrl)
    if (!content.isNullOrEmpty()) {
        SparkCoordinator.onQrToWatch?.invoke(content)
        val j = JSONObject()
            .put("action", "spark_qr")
            .put("content", content)
            .put("tip", "请扫码完成人脸验证")
        WatchBridge.send(j)
        SparkCoordinator.onState?.invoke("验证二维码已投送手环，请扫码完成验证")
    } else {
        Log.w("SparkCoordinator", "验证二维码解码失败，回退文字提示")
    }
    // Runs whether or not content was resolved, but only when the watch was not the target.
    if (!toWatch) SparkCoordinator.onQrImageUrl?.invoke(vUrl)
}

/** 提交验证码 */
private suspend fun submitVerifyCodeRequest(sid: String, code: String) {
    try {
        val api = ApiClient.xhh(TokenManager.panelBase)
        api.qrVerify("Bearer ${SparkCoordinator.panelToken}", sid, VerifyCode(code))
        SparkCoordinator.onState?.invoke("验证码已提交")
    } catch (e: Exception) { SparkCoordinator.onState?.invoke("验证码提交失败：${e.message}") }
}
