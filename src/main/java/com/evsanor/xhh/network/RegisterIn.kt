/*
 * Registration payload; all four fields are required non-null strings without defaults.
 */
package com.evsanor.xhh.network

data class RegisterIn(val username: String, val password: String, val phone: String, val code: String)
