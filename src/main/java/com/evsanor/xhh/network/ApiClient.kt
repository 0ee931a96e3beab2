package com.evsanor.xhh.network

import android.os.Handler
import android.os.Looper
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.ConcurrentHashMap

/** Fired on the main thread whenever the panel answers 401: the stored token is no longer valid. */
object AuthEvents {
    @Volatile var onUnauthorized: (() -> Unit)? = null
}

object ApiClient {
    private val main = Handler(Looper.getMainLooper())
    private val http = OkHttpClient.Builder()
        .addInterceptor { chain ->
            chain.proceed(chain.request()).also { r ->
                if (r.code == 401) main.post { AuthEvents.onUnauthorized?.invoke() }
            }
        }
        .build()
    private val apis = ConcurrentHashMap<String, XhhApi>()

    /** The API of the panel at baseUrl, e.g. "http://127.0.0.1:8080". */
    fun xhh(baseUrl: String): XhhApi = apis.getOrPut(baseUrl) {
        Retrofit.Builder()
            .baseUrl(baseUrl.trimEnd('/') + "/")
            .client(http)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(XhhApi::class.java)
    }
}
