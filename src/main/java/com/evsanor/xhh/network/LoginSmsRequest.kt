/*
 * Request body that pairs an account with its SMS code for login.
 */
package com.evsanor.xhh.network

data class LoginSmsRequest(val account: String, val smsCode: String)
