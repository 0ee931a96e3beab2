/*
 * Panel login reply with an optional token, username and detail message.
 */
package com.evsanor.xhh.network

data class PanelAuth(val token: String? = null, val username: String? = null, val detail: String? = null)
