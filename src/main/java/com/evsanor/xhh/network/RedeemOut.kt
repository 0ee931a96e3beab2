/*
 * Redeem result, sponsor status and VPN quota; constructor defaults are null, false or zero.
 */
package com.evsanor.xhh.network

data class RedeemOut(val ok: Boolean? = null, val msg: String? = null, val detail: String? = null, val is_admin: Boolean = false,
    val is_sponsor: Boolean = false, val sponsor_until: String? = null, val days_left: Int = 0, val vpn: VpnQuota? = null)
