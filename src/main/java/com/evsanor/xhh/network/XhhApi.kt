/*
 * Declares the backend HTTP endpoints as Retrofit suspend functions, each path resolved against
 * the client's base URL. The app sign-up and sign-in calls and the panel login take no
 * Authorization parameter. Every other call sends its header value exactly as the caller passes
 * it. QR login, account and schedule calls address one entry through a path segment. Several calls
 * return untyped maps instead of data classes.
 */
package com.evsanor.xhh.network

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** 后端接口（令牌通过 Authorization 头传入）。 */
interface XhhApi {

    /**
     * These captcha, SMS, registration and app login calls take no Authorization header, unlike
     * the account-scoped calls below.
     */
    @GET("api/app/captcha")
    suspend fun captcha(): CaptchaOut

    @POST("api/app/captcha/verify")
    suspend fun captchaVerify(@Body body: CaptchaVerifyIn): CaptchaVerifyOut

    @POST("api/app/send-sms")
    suspend fun appSendSms(@Body body: SmsIn): SimpleOk

    @POST("api/app/register")
    suspend fun appRegister(@Body body: RegisterIn): AppAuth

    @POST("api/app/login")
    suspend fun appLogin(@Body body: AppLoginIn): AppAuth

    /**
     * Retrofit sends the auth string unchanged, so any scheme prefix must already be part of it.
     */
    @GET("api/me")
    suspend fun me(@Header("Authorization") auth: String): MeOut

    @POST("api/card/redeem")
    suspend fun redeem(
        @Header("Authorization") auth: String,
        @Body body: RedeemIn,
    ): RedeemOut

    @POST("api/vpn/heartbeat")
    suspend fun vpnHeartbeat(
        @Header("Authorization") auth: String,
        @Body body: VpnBeatIn,
    ): VpnBeatOut

    /**
     * The token is the only per-user data that disconnect sends, since it has no body.
     */
    @POST("api/vpn/connect")
    suspend fun vpnConnect(
        @Header("Authorization") auth: String,
        @Body body: VpnConnectIn,
    ): VpnConnectOut

    @POST("api/vpn/disconnect")
    suspend fun vpnDisconnect(
        @Header("Authorization") auth: String,
    ): VpnDisconnectOut

    /**
     * The accounts come back as raw JSON maps, so callers must read and cast each value by key.
     */
    @GET("api/accounts")
    suspend fun accounts(@Header("Authorization") auth: String): List<Map<String, Any>>

    @POST("api/accounts")
    suspend fun addAccount(
        @Header("Authorization") auth: String,
        @Body body: AccountIn,
    ): Map<String, Any>

    /**
     * The body is typed Any, so any object the configured converter can serialize is accepted,
     * such as a map holding only the changed fields.
     */
    @PUT("api/accounts/{uid}")
    suspend fun updateAccount(
        @Header("Authorization") auth: String,
        @Path("uid") uid: String,
        @Body body: Any,
    ): Map<String, Any>

    @DELETE("api/accounts/{uid}")
    suspend fun deleteAccount(
        @Header("Authorization") auth: String,
        @Path("uid") uid: String,
    ): SimpleOk

    @GET("api/settings")
    suspend fun settings(@Header("Authorization") auth: String): SettingsOut

    @PUT("api/settings")
    suspend fun putSettings(
        @Header("Authorization") auth: String,
        @Body body: SettingsIn,
    ): SettingsOut

    /**
     * The start, status, verify and cancel calls all use the same sid as a path segment.
     */
    @POST("api/qr-login/start")
    suspend fun qrStart(@Header("Authorization") auth: String): QrStart

    @GET("api/qr-login/status/{sid}")
    suspend fun qrStatus(
        @Header("Authorization") auth: String,
        @Path("sid") sid: String,
    ): QrStatus

    @POST("api/qr-login/verify/{sid}")
    suspend fun qrVerify(
        @Header("Authorization") auth: String,
        @Path("sid") sid: String,
        @Body body: VerifyCode,
    ): SimpleOk

    @POST("api/qr-login/cancel/{sid}")
    suspend fun qrCancel(
        @Header("Authorization") auth: String,
        @Path("sid") sid: String,
    ): SimpleOk

    /**
     * The status comes back as an untyped map rather than a data class.
     */
    @GET("api/status")
    suspend fun taskStatus(@Header("Authorization") auth: String): Map<String, Any>

    @GET("api/schedule")
    suspend fun schedule(@Header("Authorization") auth: String): List<ScheduleItem>

    @POST("api/schedule")
    suspend fun addSchedule(
        @Header("Authorization") auth: String,
        @Body body: ScheduleItem,
    ): ScheduleItem

    /**
     * The update sends the whole ScheduleItem, with its id also placed in the path.
     */
    @PUT("api/schedule/{id}")
    suspend fun updateSchedule(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body body: ScheduleItem,
    ): ScheduleItem

    @DELETE("api/schedule/{id}")
    suspend fun delSchedule(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
    ): SimpleOk

    @GET("api/schedule/slots")
    suspend fun slots(@Header("Authorization") auth: String): SlotsOut

    /**
     * When lines is omitted, Kotlin's default supplies 300 before Retrofit builds the request, so
     * the lines query parameter is always sent.
     */
    @GET("api/logs")
    suspend fun logs(
        @Header("Authorization") auth: String,
        @Query("lines") lines: Int = 300,
    ): LogsOut

    /** 面板登录 */
    @POST("api/login")
    suspend fun login(@Body body: PanelLogin): PanelAuth
}
