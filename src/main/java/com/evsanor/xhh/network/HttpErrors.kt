/*
 * Turns a failed request's exception into a short readable message.
 */
package com.evsanor.xhh.network

import retrofit2.HttpException

/** 从失败的请求里取出可读原因（服务端的 "detail" 或常规错误信息）。 */
fun httpDetail(e: Exception, fallback: String = "网络错误，请重试"): String {
    if (e is HttpException) {
        return try {
            val body = e.response()?.errorBody()?.string() ?: ""
            // The regex takes the first quoted detail value; no match or a read error gives the
            // status-code text instead.
            Regex("\"detail\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
                ?: "请求失败 (${e.code()})"
        } catch (_: Exception) {
            "请求失败 (${e.code()})"
        }
    }
    return e.message ?: fallback
}
