package com.evsanor.xhh.network

/** The SMS code that Douyin sent during a QR login. */
data class VerifyCode(val code: String)
