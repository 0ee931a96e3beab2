/*
 * Reply to the VPN disconnect call with the updated online counts.
 */
package com.evsanor.xhh.network

data class VpnDisconnectOut(
    val ok: Boolean? = null,
    val online: Int = 0,
    val max_online: Int = 5,
    val detail: String? = null,
)
