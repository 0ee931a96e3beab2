/*
 * Holds one text value that Gson writes under the key code.
 */
package com.evsanor.xhh.network

data class RedeemIn(val code: String)
