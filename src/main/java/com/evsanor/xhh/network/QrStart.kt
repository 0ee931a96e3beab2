package com.evsanor.xhh.network

/**
 * Both fields are nullable; check session_id before use, and detail holds any server message.
 */
data class QrStart(val session_id: String? = null, val detail: String? = null)
