package com.evsanor.xhh.network

/** A captcha to answer: the question shown to the user, and the id that its answer goes back with. */
data class CaptchaOut(val captcha_id: String = "", val question: String = "")
