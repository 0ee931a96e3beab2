package com.evsanor.xhh.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.util.Log
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.evsanor.xhh.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import com.evsanor.xhh.network.QrStatus
import com.evsanor.xhh.network.XhhApi
import com.evsanor.xhh.network.VerifyCode
import com.evsanor.xhh.watch.WatchBridge
import org.json.JSONObject

/**
 * In-watch Spark (星火) QR login coordinator.
 *
 * The panel token must be set via setUserToken() before start.
 */
object SparkCoordinator {

    private const val TAG = "SparkCoordinator"

    private val http = OkHttpClient()
    private var panelToken: String = ""

    private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var pollJob: Job? = null
    private var currentSid: String = ""

    var onState: ((String) -> Unit)? = null
    var onQrToWatch: ((String) -> Unit)? = null
    var onQrImageUrl: ((String) -> Unit)? = null
    var onNeedVerifyCode: ((message: String, verifyType: String) -> Unit)? = null
    /** success → accounts */
    var onQrSuccess: ((List<Map<String, Any>>) -> Unit)? = null
    var onDone: ((ok: Boolean, message: String) -> Unit)? = null

    /** Bearer token used for the panel requests. */
    fun setUserToken(token: String) { panelToken = token }
    fun clearToken() { panelToken = "" }

    // ─── Public API ──────────────────────────────────────────────

    fun startQrLogin(scope: CoroutineScope, toWatch: Boolean = true) {
        onState?.invoke("正在创建扫码会话…")
        pollJob?.cancel()
        // This runs before the launch and clears currentSid at once, so the old session is dropped
        // and the new sid set below is not wiped.
        cancelSessionAsync()
        pollJob = scope.launch(Dispatchers.IO) {
            try {
                val api = ApiClient.xhh(TokenManager.panelBase)
                val auth = "Bearer $panelToken"
                // If this throws, no session is created and the error goes to onDone.
                withContext(Dispatchers.IO) { api.me(auth) }
                val start = withContext(Dispatchers.IO) { api.qrStart(auth) }
                val sid = start.session_id ?: throw Exception(start.detail ?: "创建扫码会话失败")
                currentSid = sid
                if (toWatch) {
                    val content = fetchQrContent(start.qr_url.orEmpty())
                    if (content != null) onQrToWatch?.invoke(content)
                } else {
                    onQrImageUrl?.invoke(start.qr_url.orEmpty())
                }
                pollStatus(api, auth, sid, toWatch)
            } catch (e: Exception) {
                // Callbacks run on the IO dispatcher, so UI code must switch threads itself.
                onDone?.invoke(false, e.message ?: "")
            }
        }
    }

    /**
     * Follows the panel's session until it ends: success hands on the cookies, a verification
     * asks for the SMS code or sends the verify QR, and failure, expiry or cancel report onDone.
     * It stops as soon as the session is no longer the current one (cancelled or replaced).
     */
    private suspend fun pollStatus(api: XhhApi, auth: String, sid: String, toWatch: Boolean) {
        var verifyAsked = false
        while (currentSid == sid) {
            delay(1500)
            val st = try { api.qrStatus(auth, sid) } catch (e: Exception) {
                Log.w(TAG, "查询扫码状态失败: ${e.message}"); continue
            }
            if (currentSid != sid) return
            when (st.status) {
                "queued" -> onState?.invoke("排队中，前面还有 ${st.queue_pos} 人")
                "waiting" -> onState?.invoke(if (toWatch) "二维码已投送手环，请用抖音扫码" else "请用抖音扫码")
                "verify" -> if (!verifyAsked) {
                    verifyAsked = true
                    if (st.verify_type == "sms") onNeedVerifyCode?.invoke(st.verify_msg.orEmpty(), "sms")
                    else startQrLoginVerify(sid, st, toWatch)
                }
                "success" -> {
                    currentSid = ""
                    onState?.invoke(st.message ?: "登录成功")
                    onQrSuccess?.invoke(st.cookies.orEmpty())
                    onDone?.invoke(true, st.message ?: "登录成功")
                }
                "failed", "expired", "cancelled" -> {
                    currentSid = ""
                    onDone?.invoke(false, st.message ?: "扫码登录未完成（${st.status}）")
                }
            }
        }
    }

    /** Download the QR image as a bitmap. */
    suspend fun fetchQrBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(Request.Builder().url(url).build()).execute()
            val bytes = resp.body?.bytes() ?: return@withContext null
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) {
            Log.w(TAG, "二维码图片下载失败: ${e.message}")
            null
        }
    }

    /**
     * Download the QR image and decode its text via ZXing.
     *
     * The image is padded with a white margin (quiet zone) before decoding; if that
     * fails, decoding is retried at 2x scale.
     */
    private suspend fun fetchQrContent(url: String): String? = withContext(Dispatchers.IO) {
        try {
            val resp = http.newCall(Request.Builder().url(url).build()).execute()
            val bytes = resp.body?.bytes() ?: return@withContext null
            val raw = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@withContext null

            // The white margin is at least 16 px, otherwise a twelfth of the width: 240 px gives
            // 20 px (280 px wide), and 120 px gives 16 px (152 px wide).
            val pad = maxOf(16, raw.width / 12)   // ~8% quiet zone
            val src = Bitmap.createBitmap(raw.width + pad * 2, raw.height + pad * 2, Bitmap.Config.ARGB_8888)
            Canvas(src).apply {
                drawColor(android.graphics.Color.WHITE)
                drawBitmap(raw, pad.toFloat(), pad.toFloat(), null)
            }

            // Without filtering, the 2x retry keeps module edges hard instead of blurring them
            // into grey.
            decodeQr(src) ?: decodeQr(
                Bitmap.createScaledBitmap(src, src.width * 2, src.height * 2, false)
            )
        } catch (e: Exception) {
            Log.w(TAG, "二维码下载/解码失败: ${e.message}")
            null
        }
    }

    /** Try decoding one bitmap. Returns null instead of throwing on failure. */
    private fun decodeQr(bmp: Bitmap): String? {
        return try {
            // This needs one Int per pixel, so the 2x retry uses four times the memory of the
            // first try.
            val pixels = IntArray(bmp.width * bmp.height)
            bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            val source = RGBLuminanceSource(bmp.width, bmp.height, pixels)
            val bb = BinaryBitmap(HybridBinarizer(source))
            QRCodeReader()
                .decode(bb, mapOf(
                    DecodeHintType.TRY_HARDER to true,
                    DecodeHintType.CHARACTER_SET to "UTF-8"
                ))
                .text
        } catch (e: Exception) {
            Log.w(TAG, "解码尝试失败(${bmp.width}x${bmp.height}): ${e.message}")
            null
        }
    }

    /** Submit a verification code for the current session. */
    fun submitCode(scope: CoroutineScope, code: String) {
        // With no active session, the code is dropped and no callback fires.
        if (currentSid.isNotEmpty()) {
            submitVerifyCode(scope, currentSid, code)
        }
    }

    fun cancelCurrent(scope: CoroutineScope) {
        cancelSessionAsync()
    }

    /**
     * Ask the panel to drop the current QR session.
     * Fire-and-forget; safe to call even if currentSid is empty.
     */
    fun cancelSessionAsync() {
        // Take the sid and clear it before launching, so repeat calls send only one cancel and a
        // session started right after is not cleared by this one.
        val sid = currentSid
        if (sid.isEmpty()) return
        currentSid = ""
        // This runs on ioScope, not the caller's scope, so cancelling pollJob or the caller's
        // scope does not stop the cancel request.
        ioScope.launch {
            try {
                val api = ApiClient.xhh(TokenManager.panelBase)
                api.qrCancel("Bearer $panelToken", sid)
                Log.i(TAG, "已销毁面板扫码会话 $sid")
            } catch (e: Exception) {
                Log.w(TAG, "销毁会话失败（面板侧将按超时清理）: ${e.message}")
            }
        }
    }

    /**
     * Only failure is reported, through onDone. Success invokes nothing here.
     */
    fun submitVerifyCode(scope: CoroutineScope, sid: String, code: String) {
        scope.launch(Dispatchers.IO) {
            try {
                submitVerifyCodeRequest(sid, code)
            } catch (e: Exception) {
                onDone?.invoke(false, e.message ?: "")
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        cancelSessionAsync()
    }

    /** 二维码登录的人脸验证：优先用状态里的内容，否则从面板拉取后投送手环 */
    private suspend fun startQrLoginVerify(sid: String, st: QrStatus, toWatch: Boolean) {
        val base = TokenManager.panelBase.trimEnd('/')
        // The millisecond timestamp makes every request URL distinct.
        val vUrl = "${base}/api/qr-login/verify-qr/${sid}?t=${System.currentTimeMillis()}"
        // An empty content string counts as absent and triggers a fetch from the panel.
        val content = st.verify_qr_content?.takeIf { it.isNotEmpty() } ?: fetchQrContent(vUrl)
        if (!content.isNullOrEmpty()) {
            val j = JSONObject()
                .put("action", "spark_qr")
                .put("content", content)
                .put("tip", "请扫码完成人脸验证")
            WatchBridge.send(j)
            onState?.invoke("验证二维码已投送手环，请扫码完成验证")
        } else {
            Log.w(TAG, "验证二维码解码失败，回退文字提示")
        }
        // Runs whether or not content was resolved, but only when the watch was not the target.
        if (!toWatch) onQrImageUrl?.invoke(vUrl)
    }

    /** 提交验证码 */
    private suspend fun submitVerifyCodeRequest(sid: String, code: String) {
        try {
            val api = ApiClient.xhh(TokenManager.panelBase)
            api.qrVerify("Bearer $panelToken", sid, VerifyCode(code))
            onState?.invoke("验证码已提交")
        } catch (e: Exception) { onState?.invoke("验证码提交失败：${e.message}") }
    }
}
