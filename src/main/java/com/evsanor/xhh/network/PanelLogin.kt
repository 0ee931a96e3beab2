/*
 * A username and password pair, serialized under those same key names.
 */
package com.evsanor.xhh.network

data class PanelLogin(val username: String, val password: String)
