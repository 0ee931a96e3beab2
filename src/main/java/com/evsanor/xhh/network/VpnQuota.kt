package com.evsanor.xhh.network

/** 每日配额、在线人数、单次会话时长。 */
data class VpnQuota(
    val limit: Int = 1800,
    val used: Int = 0,
    val remaining: Int = 0,
    val unlimited: Boolean = false,
    val online: Int = 0,
    val max_online: Int = 5,
    val session_limit: Int = 600,
)
