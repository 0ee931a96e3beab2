package com.evsanor.xhh.network

// API 数据模型
data class QrStatus(
    val status: String? = null,
    val queue_pos: Int = 0,
    val qr_ready: Boolean? = null,
    val qr_content: String? = null,
    val verify_type: String? = null,
    val verify_msg: String? = null,
    val verify_qr_ready: Boolean? = null,
    val verify_qr_content: String? = null,
    val cookies: List<Map<String, Any>>? = null,
    val message: String? = null
)
