/*
 * The phone value must be given; captcha_token defaults to an empty string when omitted.
 */
package com.evsanor.xhh.network

data class SmsIn(val phone: String, val captcha_token: String = "")
