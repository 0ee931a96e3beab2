/*
 * SMS request body; phone is required, captchaVerifyParam has a constructor default.
 */
package com.evsanor.xhh.network

data class SendSmsRequest(val phone: String, val captchaVerifyParam: String = "")
