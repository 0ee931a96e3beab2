/*
 * Reply to the VPN connect call, carrying quota counts, online limits and the tunnel's address,
 * key and endpoint.
 */
package com.evsanor.xhh.network

data class VpnConnectOut(
    val ok: Boolean = false,
    val unlimited: Boolean = false,
    val remaining: Int = 0,
    val online: Int = 0,
    val max_online: Int = 5,
    val session_limit: Int = 600,
    val ip: String? = null,
    val server_public_key: String? = null,
    val endpoint: String? = null,
    val detail: String? = null,
)
