/*
 * captchaVerify body: the shown captcha's id and the user's trimmed answer.
 */
package com.evsanor.xhh.network

data class CaptchaVerifyIn(val captcha_id: String, val answer: String)
