/*
 * Login request body: the username LoginScreen trimmed, and the password as typed.
 */
package com.evsanor.xhh.network

data class AppLoginIn(val username: String, val password: String)
