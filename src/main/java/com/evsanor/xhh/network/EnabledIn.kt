/*
 * Holds one Boolean that Gson writes under the key enabled.
 */
package com.evsanor.xhh.network

data class EnabledIn(val enabled: Boolean)
