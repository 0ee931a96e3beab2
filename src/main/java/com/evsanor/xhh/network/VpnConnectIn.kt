/*
 * Wraps one required public_key string, which has no default value.
 */
package com.evsanor.xhh.network

data class VpnConnectIn(val public_key: String)
