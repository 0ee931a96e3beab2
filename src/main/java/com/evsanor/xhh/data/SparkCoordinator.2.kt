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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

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
    var onNeedVerifyCode: ((maxLen: String, hint: String) -> Unit)? = null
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
                val api = ApiClient.xhh(TokenManager.getPanelBase())
                val auth = "Bearer $panelToken"
                // If this throws, no session is created and the error goes to onDone.
                withContext(Dispatchers.IO) { api.me(auth) }
                val start = withContext(Dispatchers.IO) { api.qrStart(auth) }
                currentSid = start.sid
                if (toWatch) {
                    val content = fetchQrContent(start.qrUrl)
                    if (content != null) onQrToWatch?.invoke(content)
                } else {
                    onQrImageUrl?.invoke(start.qrUrl)
                }
            } catch (e: Exception) {
                // Callbacks run on the IO dispatcher, so UI code must switch threads itself.
                onDone?.invoke(false, e.message ?: "")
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
     * Ask the face panel to drop the current QR session.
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
                val api = ApiClient.xhh(TokenManager.getPanelBase())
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
                val api = ApiClient.xhh(TokenManager.getPanelBase())
                api.qrSubmitCode("Bearer $panelToken", sid, code)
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
}
