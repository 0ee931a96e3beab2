package com.evsanor.xhh.network

/**
 * Check session_id before use; qr_url is the address of the QR image, and detail holds any server
 * message.
 */
data class QrStart(val session_id: String? = null, val qr_url: String? = null, val detail: String? = null)
