package com.evsanor.xhh.vpn

/** WireGuard 连接参数。 */
data class WgParams(
    val privateKey: String,
    val ip: String,
    val serverPublicKey: String,
    val endpoint: String,
)
