/*
 * Reports usage counters and limits; when fields are omitted, max_online is 5, session_limit is
 * 600, flags are false, counts are zero and detail is null.
 */
package com.evsanor.xhh.network

data class VpnBeatOut(
    val ok: Boolean = false,
    val unlimited: Boolean = false,
    val used: Int = 0,
    val remaining: Int = 0,
    val over: Boolean = false,
    val online: Int = 0,
    val max_online: Int = 5,
    val session_used: Int = 0,
    val session_limit: Int = 600,
    val session_over: Boolean = false,
    val detail: String? = null,
)
