/*
 * Holds optional user profile fields: username, nickname, phone and avatar.
 */
package com.evsanor.xhh.network

data class GusUser(val username: String? = null, val nickname: String? = null, val phone: String? = null, val avatar: String? = null)
