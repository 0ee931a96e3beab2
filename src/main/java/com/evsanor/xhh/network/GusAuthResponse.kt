/*
 * Holds a login reply: optional token, user, error text and admin flag.
 */
package com.evsanor.xhh.network

data class GusAuthResponse(val token: String? = null, val user: GusUser? = null, val error: String? = null, val isAdmin: Boolean? = false)
