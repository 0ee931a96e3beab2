package com.evsanor.xhh.network

/** A right answer gives the one-time captcha_token that send-sms asks for. */
data class CaptchaVerifyOut(val ok: Boolean = false, val captcha_token: String? = null, val detail: String? = null)
