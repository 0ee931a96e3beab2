/*
 * Carries a seconds count, which is 60 when the caller gives none.
 */
package com.evsanor.xhh.network

data class VpnBeatIn(val seconds: Int = 60)
