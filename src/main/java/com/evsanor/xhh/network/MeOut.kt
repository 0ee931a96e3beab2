/*
 * Current user's admin and sponsor status, sponsor end, days left and optional VPN quota.
 */
package com.evsanor.xhh.network

data class MeOut(val username: String? = null, val is_admin: Boolean = false,
                 val is_sponsor: Boolean = false, val sponsor_until: String? = null, val days_left: Int = 0,
                 val vpn: VpnQuota? = null)
