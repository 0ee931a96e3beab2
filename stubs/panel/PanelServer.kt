// Stand-in for the panel server, which can't be had here: an in-memory HTTP server on 127.0.0.1
// that speaks the protocol of com.evsanor.xhh.network.XhhApi for tests and the launcher running in
// the same JVM. What happens outside the panel (the SMS gateway, buying a sponsor card, someone
// scanning a Douyin QR code, the task runner) is played through the public test hooks.
package panel

import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Base64
import java.util.concurrent.Executors
import javax.imageio.ImageIO

private const val VPN_QUOTA = 1800          // 每周秒数
private const val SESSION_LIMIT = 600       // 单次会话秒数
private const val MAX_ONLINE = 5
private const val SLOT_MINUTES = 3
private const val SLOT_CAPACITY = 3
private const val MAX_SCHEDULES = 2
private const val QR_TTL_MS = 180_000L
private const val MAX_CODE_TRIES = 3
private const val QR_PX = 240
private const val VERIFY_SMS = "请输入抖音发送到手机的验证码"
private const val VERIFY_QR = "请扫码完成人脸验证"

private val TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
private val HH_MM = Regex("([01]\\d|2[0-3]):[0-5]\\d")
private val PHONE = Regex("\\d{11}")
private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

private fun now(): String = LocalDateTime.now().format(TIME)

private fun JsonObject.prim(key: String): JsonPrimitive? = get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
private fun JsonObject.str(key: String): String? = prim(key)?.asString
private fun JsonObject.int(key: String): Int? = prim(key)?.takeIf { it.isNumber }?.asInt
private fun JsonObject.bool(key: String): Boolean? = prim(key)?.takeIf { it.isBoolean }?.asBoolean
private fun JsonObject.strings(key: String): List<String>? =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { e -> e.takeIf { it.isJsonPrimitive }?.asString }
private fun JsonObject.list(key: String): List<Any?>? =
    get(key)?.takeIf { it.isJsonArray }?.let { gson.fromJson(it, List::class.java).toList() }

class PanelServer {
    private class User(val name: String, val password: String, val phone: String, val number: Int) {
        var sponsorUntil: LocalDateTime? = null
        val accounts = LinkedHashMap<String, MutableMap<String, Any?>>()
        val schedule = mutableListOf<MutableMap<String, Any?>>()
        val settings = linkedMapOf<String, Any?>(
            "messageTemplate" to "你好呀\\n[API]", "hitokotoTypes" to listOf("文学", "影视", "诗词", "哲学"),
            "matchMode" to "nickname", "logLevel" to "INFO",
        )
        val log = mutableListOf<String>()
        var running = false; var queued = false
        var endedAt: String? = null; var exitCode: Int? = null; var error: String? = null
        var week: LocalDate? = null; var vpnUsed = 0; var sessionUsed = 0

        fun write(line: String) { log += "${now()} $line" }
    }

    private class QrSession(val sid: String, val owner: String, val text: String) {
        val startedAt = System.currentTimeMillis()
        var status = "waiting"
        var message: String? = "请使用抖音扫码登录"
        var verifyType: String? = null; var verifyText: String? = null; var smsCode: String? = null
        var wrongCodes = 0
        var cookies: List<Map<String, String>>? = null

        val live get() = status == "waiting" || status == "verify"
    }

    private class Refusal(val status: Int, val detail: String) : RuntimeException(detail)

    private class Reply(val status: Int, val type: String, val bytes: ByteArray)

    private class Call(ex: HttpExchange, private val text: String) {
        val method: String = ex.requestMethod
        val seg: List<String> = ex.requestURI.rawPath.trimStart('/').split('/')
            .map { URLDecoder.decode(it.replace("+", "%2B"), Charsets.UTF_8) }
        val query: Map<String, String> = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        val auth: String? = ex.requestHeaders.getFirst("Authorization")
        val host: String? = ex.requestHeaders.getFirst("Host")

        val body: JsonObject by lazy {
            if (text.isBlank()) JsonObject()
            else runCatching { JsonParser.parseString(text) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
                ?: throw Refusal(400, "请求格式错误")
        }
    }

    private val lock = Any()
    private val random = SecureRandom()
    private val users = LinkedHashMap<String, User>()
    private val tokens = HashMap<String, String>()           // token -> username
    private val captchas = HashMap<String, String>()         // captcha id -> answer
    private val captchaTokens = HashSet<String>()
    private val smsSent = HashMap<String, String>()          // phone -> last code, as the gateway saw it
    private val smsValid = HashMap<String, String>()         // phone -> code not yet used
    private val qrSessions = LinkedHashMap<String, QrSession>()
    private val online = LinkedHashSet<String>()
    private val received = mutableListOf<String>()
    private var lastCaptcha: String? = null
    private var lastQr: String? = null

    /** WireGuard public key of this server: the raw 32 bytes at the end of the X.509 encoding. */
    private val serverKey: String = KeyPairGenerator.getInstance("X25519").generateKeyPair().public.encoded
        .let { Base64.getEncoder().encodeToString(it.copyOfRange(it.size - 32, it.size)) }

    private val pool = Executors.newFixedThreadPool(4)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { handle(it) }
        executor = pool
    }

    val url: String = "http://127.0.0.1:${server.address.port}"

    fun start(): PanelServer = apply { server.start() }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    // ── Test and launcher hooks ──

    fun addUser(username: String, password: String, phone: String = ""): String = synchronized(lock) {
        require(username !in users) { "user $username already exists" }
        issue(createUser(username, password, phone))
    }

    fun token(username: String): String = synchronized(lock) { issue(user(username)) }

    fun revokeTokens(username: String) { synchronized(lock) { tokens.values.removeIf { it == username } } }

    fun smsCode(phone: String): String? = synchronized(lock) { smsSent[phone] }
    fun captchaAnswer(captchaId: String): String? = synchronized(lock) { captchas[captchaId] }
    fun lastCaptchaId(): String? = synchronized(lock) { lastCaptcha }

    /** The purchase of a sponsor card: extends the user's sponsorship by days. */
    fun makeSponsor(username: String, days: Int) {
        synchronized(lock) {
            val u = user(username)
            val now = LocalDateTime.now().withNano(0)
            u.sponsorUntil = maxOf(now, u.sponsorUntil ?: now).plusDays(days.toLong())
        }
    }

    fun lastQrSession(): String? = synchronized(lock) { lastQr }
    fun qrText(sid: String): String? = synchronized(lock) { qrSessions[sid]?.text }
    fun verifyQrText(sid: String): String? = synchronized(lock) { qrSessions[sid]?.verifyText }
    fun douyinSmsCode(sid: String): String? = synchronized(lock) { qrSessions[sid]?.smsCode }
    fun qrStatus(sid: String): String? = synchronized(lock) { qrSessions[sid]?.let { expire(it).status } }

    /** Someone scans the login QR; Douyin may then ask for an SMS code ("sms") or a face check ("qr"). */
    fun scan(sid: String, verify: String? = null) {
        require(verify == null || verify == "sms" || verify == "qr") { "verify must be null, \"sms\" or \"qr\"" }
        synchronized(lock) {
            val s = expire(requireNotNull(qrSessions[sid]) { "unknown QR session $sid" })
            if (s.status != "waiting") return
            if (verify == null) return succeed(s)
            s.status = "verify"
            s.verifyType = verify
            if (verify == "sms") s.smsCode = "%06d".format(random.nextInt(1_000_000))
            else s.verifyText = "https://verify.example/face?sid=$sid&token=${hex(8)}"
            s.message = if (verify == "sms") VERIFY_SMS else VERIFY_QR
        }
    }

    fun scanVerifyQr(sid: String) {
        synchronized(lock) {
            val s = expire(requireNotNull(qrSessions[sid]) { "unknown QR session $sid" })
            if (s.status == "verify" && s.verifyType == "qr") succeed(s)
        }
    }

    fun accounts(username: String): List<Map<String, Any?>> =
        synchronized(lock) { user(username).accounts.values.map { LinkedHashMap(it) } }
    fun schedule(username: String): List<Map<String, Any?>> =
        synchronized(lock) { user(username).schedule.map { LinkedHashMap(it) } }
    fun settings(username: String): Map<String, Any?> = synchronized(lock) { LinkedHashMap(user(username).settings) }

    fun log(username: String, line: String) { synchronized(lock) { user(username).write(line) } }

    fun startRun(username: String, queued: Boolean = false) {
        synchronized(lock) {
            val u = user(username)
            u.running = !queued; u.queued = queued
            u.endedAt = null; u.exitCode = null; u.error = null
            u.write(if (queued) "INFO 任务已排队" else "INFO 任务开始运行")
        }
    }

    fun finishRun(username: String, exitCode: Int, error: String? = null) {
        synchronized(lock) {
            val u = user(username)
            u.running = false; u.queued = false
            u.endedAt = now(); u.exitCode = exitCode; u.error = error
            u.write(if (exitCode == 0) "INFO 任务完成" else "ERROR 任务失败，退出码 $exitCode" + error?.let { "：$it" }.orEmpty())
        }
    }

    fun vpnUsed(username: String): Int = synchronized(lock) { weekUsed(user(username)) }
    fun online(): Int = synchronized(lock) { online.size }
    fun requests(): List<String> = synchronized(lock) { received.toList() }

    // ── HTTP ──

    private fun handle(ex: HttpExchange) = ex.use {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val reply = try {
            synchronized(lock) {
                received += "${ex.requestMethod} ${ex.requestURI.path}"
                route(Call(ex, text))
            }
        } catch (e: Refusal) {
            json(mapOf("detail" to e.detail), e.status)
        } catch (e: Exception) {
            json(mapOf("detail" to "服务器内部错误：$e"), 500)
        }
        ex.responseHeaders.set("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, reply.bytes.size.toLong())
        ex.responseBody.write(reply.bytes)
    }

    private fun route(c: Call): Reply {
        val arg = c.seg.last()
        return when ("${c.method} ${c.seg.joinToString("/")}") {
            "GET api/app/captcha" -> captcha()
            "POST api/app/captcha/verify" -> verifyCaptcha(c.body)
            "POST api/app/send-sms" -> sendSms(c.body)
            "POST api/app/register" -> register(c.body)
            "POST api/app/login", "POST api/login" -> login(c.body)
            "GET api/me" -> json(me(c.user()))
            "POST api/card/redeem" -> {
                c.user()
                fail(400, if (c.body.str("code").isNullOrBlank()) "请输入卡密" else "卡密无效或已被使用")
            }
            "GET api/accounts" -> json(c.sponsor().accounts.values.toList())
            "POST api/accounts" -> json(saveAccount(c.sponsor(), c.body))
            "GET api/settings" -> json(c.sponsor().settings)
            "PUT api/settings" -> json(putSettings(c.sponsor(), c.body))
            "GET api/schedule" -> json(c.sponsor().schedule)
            "POST api/schedule" -> json(addSchedule(c.sponsor(), c.body))
            "GET api/schedule/slots" -> {
                c.sponsor()
                json(mapOf("slot_minutes" to SLOT_MINUTES, "capacity" to SLOT_CAPACITY, "usage" to slotUsage()))
            }
            "GET api/logs" -> {
                val lines = c.query["lines"]?.toIntOrNull()?.coerceAtLeast(0) ?: 300
                json(mapOf("logs" to c.sponsor().log.takeLast(lines)))
            }
            "GET api/status" -> c.sponsor().let {
                json(linkedMapOf("running" to it.running, "queued" to it.queued, "ended_at" to it.endedAt,
                    "exit_code" to it.exitCode, "error" to it.error))
            }
            "POST api/qr-login/start" -> qrStart(c.sponsor(), c.host ?: url.removePrefix("http://"))
            "POST api/vpn/connect" -> vpnConnect(c.sponsor(), c.body)
            "POST api/vpn/heartbeat" -> vpnBeat(c.sponsor(), c.body)
            "POST api/vpn/disconnect" -> {
                online -= c.sponsor().name
                json(linkedMapOf("ok" to true, "online" to online.size, "max_online" to MAX_ONLINE))
            }
            else -> when ("${c.method} ${c.seg.dropLast(1).joinToString("/")}/*") {
                "PUT api/accounts/*" -> {
                    val u = c.sponsor()
                    val acc = u.accounts[arg] ?: fail(404, "账号不存在")
                    json(applyAccount(u, acc, c.body, "已更新"))
                }
                "DELETE api/accounts/*" -> {
                    val u = c.sponsor()
                    val acc = u.accounts.remove(arg) ?: fail(404, "账号不存在")
                    u.write("INFO 账号 ${label(acc)} 已删除")
                    ok()
                }
                "PUT api/schedule/*" -> json(putSchedule(c.sponsor(), arg, c.body))
                "DELETE api/schedule/*" -> {
                    val u = c.sponsor()
                    val item = u.schedule.find { it["id"] == arg } ?: fail(404, "时间段不存在")
                    u.schedule -= item
                    u.write("INFO 定时 ${item["time"]} 已删除")
                    ok()
                }
                "GET api/qr-login/qr/*" -> png(session(arg).text)
                "GET api/qr-login/verify-qr/*" -> png(
                    session(arg).takeIf { it.status == "verify" && it.verifyType == "qr" }?.verifyText
                        ?: fail(404, "没有待完成的扫码验证")
                )
                "GET api/qr-login/status/*" -> json(qrState(session(arg, c.sponsor())))
                "POST api/qr-login/verify/*" -> qrVerify(session(arg, c.sponsor()), c.body.str("code"))
                "POST api/qr-login/cancel/*" -> {
                    session(arg, c.sponsor()).let { if (it.live) end(it, "cancelled", "已取消") }
                    ok()
                }
                else -> fail(404, "接口不存在")
            }
        }
    }

    private fun Call.user(): User {
        val token = auth?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()
        return token?.let(tokens::get)?.let(users::get) ?: fail(401, "登录已过期")
    }

    private fun Call.sponsor(): User = user().also { if (!isSponsor(it)) fail(403, "需要赞助卡") }

    // ── Sign-up and login ──

    private fun captcha(): Reply {
        val (a, b) = List(2) { 1 + random.nextInt(9) }
        val id = hex(8)
        captchas[id] = "${a + b}"
        lastCaptcha = id
        return json(mapOf("captcha_id" to id, "question" to "$a + $b = ?"))
    }

    private fun verifyCaptcha(b: JsonObject): Reply {
        val answer = captchas.remove(b.str("captcha_id").orEmpty()) ?: fail(400, "验证码已失效，请刷新")
        if (b.str("answer")?.trim() != answer) fail(400, "验证码错误")
        val token = hex(16)
        captchaTokens += token
        return json(mapOf("ok" to true, "captcha_token" to token))
    }

    private fun sendSms(b: JsonObject): Reply {
        val phone = b.str("phone").orEmpty()
        // A refusal answers ok false with its detail, as the app's sendSms reads it.
        if (!PHONE.matches(phone)) return json(mapOf("ok" to false, "detail" to "请输入 11 位手机号"))
        if (!captchaTokens.remove(b.str("captcha_token").orEmpty())) return json(mapOf("ok" to false, "detail" to "请先完成人机验证"))
        val code = "%06d".format(random.nextInt(1_000_000))
        smsSent[phone] = code
        smsValid[phone] = code
        return ok()
    }

    private fun register(b: JsonObject): Reply {
        val name = b.str("username").orEmpty()
        val password = b.str("password").orEmpty()
        val phone = b.str("phone").orEmpty()
        when {
            name.isBlank() -> fail(400, "请输入用户名")
            name in users -> fail(400, "用户名已存在")
            password.length < 6 -> fail(400, "密码至少 6 位")
            smsValid[phone] == null || smsValid[phone] != b.str("code")?.trim() -> fail(400, "短信验证码错误或已失效")
        }
        smsValid.remove(phone)
        return signedIn(createUser(name, password, phone))
    }

    private fun login(b: JsonObject): Reply {
        val u = users[b.str("username").orEmpty()]?.takeIf { it.password == b.str("password") }
            ?: fail(400, "用户名或密码错误")
        return signedIn(u)
    }

    private fun signedIn(u: User) = json(mapOf("token" to issue(u), "username" to u.name))

    private fun createUser(name: String, password: String, phone: String) =
        User(name, password, phone, users.size).also { users[name] = it }

    private fun issue(u: User): String = hex(16).also { tokens[it] = u.name }

    private fun user(name: String) = requireNotNull(users[name]) { "unknown user $name" }

    private fun sponsorSeconds(u: User): Long =
        u.sponsorUntil?.let { Duration.between(LocalDateTime.now(), it).seconds } ?: 0

    private fun isSponsor(u: User) = sponsorSeconds(u) > 0

    private fun me(u: User): Map<String, Any?> = linkedMapOf(
        "username" to u.name, "is_admin" to false, "is_sponsor" to isSponsor(u), "sponsor_until" to u.sponsorUntil?.format(TIME),
        "days_left" to ((sponsorSeconds(u).coerceAtLeast(0) + 86_399) / 86_400).toInt(),
        "vpn" to linkedMapOf(
            "limit" to VPN_QUOTA, "used" to weekUsed(u), "remaining" to remaining(u), "unlimited" to false,
            "online" to online.size, "max_online" to MAX_ONLINE, "session_limit" to SESSION_LIMIT,
        ),
    )

    // ── Accounts, settings, schedule ──

    private fun saveAccount(u: User, b: JsonObject): Map<String, Any?> {
        val cookies = b.list("cookies").orEmpty()
        val uid = b.str("unique_id")?.takeIf { it.isNotBlank() }
            ?: cookies.firstNotNullOfOrNull { c -> (c as? Map<*, *>)?.takeIf { it["name"] == "uid_tt" }?.get("value") as? String }
            ?: hex(8)
        val done = if (uid in u.accounts) "已更新" else "已添加"
        val acc = u.accounts.getOrPut(uid) {
            linkedMapOf("unique_id" to uid, "username" to "", "targets" to emptyList<String>(), "cookies" to emptyList<Any?>(), "enabled" to true)
        }
        return applyAccount(u, acc, b, done)
    }

    private fun applyAccount(u: User, acc: MutableMap<String, Any?>, b: JsonObject, done: String): Map<String, Any?> {
        b.str("username")?.let { acc["username"] = it }
        b.strings("targets")?.let { acc["targets"] = it }
        b.list("cookies")?.let { acc["cookies"] = it }
        b.bool("enabled")?.let { acc["enabled"] = it }
        u.write("INFO 账号 ${label(acc)} $done")
        return acc
    }

    private fun label(acc: Map<String, Any?>) = (acc["username"] as String).ifEmpty { acc["unique_id"] as String }

    private fun putSettings(u: User, b: JsonObject): Map<String, Any?> {
        for (key in u.settings.keys) {
            val value = if (key == "hitokotoTypes") b.strings(key) else b.str(key)
            if (value != null) u.settings[key] = value
        }
        u.write("INFO 设置已保存")
        return u.settings
    }

    private fun slotOf(time: String) = "%s:%02d".format(time.take(2), time.takeLast(2).toInt() / SLOT_MINUTES * SLOT_MINUTES)

    private fun slotUsage(): Map<String, Int> =
        users.values.flatMap { it.schedule }.groupingBy { slotOf(it["time"] as String) }.eachCount().toSortedMap()

    private fun checkTime(time: String?): String = time?.takeIf { HH_MM.matches(it) } ?: fail(400, "时间格式应为 HH:MM")

    private fun checkSlot(time: String) {
        if ((slotUsage()[slotOf(time)] ?: 0) >= SLOT_CAPACITY) fail(400, "该时段已满")
    }

    private fun weekdays(b: JsonObject): List<Int>? {
        val days = b.get("weekdays")?.takeIf { it.isJsonArray }?.asJsonArray ?: return null
        return days.map { d ->
            d.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt?.takeIf { it in 0..6 }
                ?: fail(400, "星期应为 0 到 6")
        }.distinct().sorted()
    }

    private fun addSchedule(u: User, b: JsonObject): Map<String, Any?> {
        val time = checkTime(b.str("time"))
        val days = weekdays(b).orEmpty()
        checkSlot(time)
        if (u.schedule.size >= MAX_SCHEDULES) fail(400, "每账号最多 $MAX_SCHEDULES 个时间段")
        val item = linkedMapOf<String, Any?>("id" to hex(4), "time" to time, "enabled" to (b.bool("enabled") ?: true), "weekdays" to days)
        u.schedule += item
        u.write("INFO 定时 $time 已添加")
        return item
    }

    private fun putSchedule(u: User, id: String, b: JsonObject): Map<String, Any?> {
        val item = u.schedule.find { it["id"] == id } ?: fail(404, "时间段不存在")
        val time = checkTime(b.str("time") ?: item["time"] as String)
        val days = weekdays(b)
        if (slotOf(time) != slotOf(item["time"] as String)) checkSlot(time)
        item["time"] = time
        b.bool("enabled")?.let { item["enabled"] = it }
        days?.let { item["weekdays"] = it }
        u.write("INFO 定时 $time 已更新")
        return item
    }

    // ── QR login ──

    private fun qrStart(u: User, host: String): Reply {
        val s = QrSession(hex(8), u.name, "https://login.example/qr?token=${hex(16)}")
        qrSessions[s.sid] = s
        lastQr = s.sid
        return json(mapOf("session_id" to s.sid, "qr_url" to "http://$host/api/qr-login/qr/${s.sid}"))
    }

    private fun session(sid: String, owner: User? = null): QrSession =
        qrSessions[sid]?.takeIf { owner == null || it.owner == owner.name }?.let(::expire) ?: fail(404, "会话不存在")

    private fun expire(s: QrSession): QrSession = s.apply {
        if (live && System.currentTimeMillis() - startedAt >= QR_TTL_MS) end(this, "expired", "二维码已过期")
    }

    private fun end(s: QrSession, status: String, message: String) {
        s.status = status; s.message = message; s.verifyType = null
    }

    private fun succeed(s: QrSession) {
        val uid = "%016d".format(random.nextLong().mod(10_000_000_000_000_000L))
        val session = hex(16)
        s.cookies = listOf("uid_tt" to uid, "sessionid" to session, "sid_tt" to session)
            .map { (name, value) -> mapOf("name" to name, "value" to value) }
        end(s, "success", "登录成功")
        users[s.owner]?.write("INFO 扫码登录成功")
    }

    private fun qrState(s: QrSession): Map<String, Any?> {
        val verifying = s.status == "verify"
        return linkedMapOf(
            "status" to s.status, "queue_pos" to 0, "qr_ready" to (s.status == "waiting"), "verify_type" to s.verifyType,
            "verify_msg" to if (!verifying) null else if (s.verifyType == "sms") VERIFY_SMS else VERIFY_QR,
            "verify_qr_ready" to (verifying && s.verifyType == "qr"), "cookies" to s.cookies, "message" to s.message,
        )
    }

    private fun qrVerify(s: QrSession, code: String?): Reply {
        if (s.status != "verify" || s.verifyType != "sms") fail(400, "当前无需验证码")
        if (code?.trim() != s.smsCode) {
            if (++s.wrongCodes >= MAX_CODE_TRIES) {
                end(s, "failed", "验证码错误次数过多，请重新扫码")
                users[s.owner]?.write("ERROR 扫码登录失败：验证码错误次数过多")
            }
            fail(400, "验证码错误")
        }
        succeed(s)
        return ok()
    }

    // ── VPN ──

    private fun weekUsed(u: User): Int {
        val monday = LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
        if (u.week != monday) { u.week = monday; u.vpnUsed = 0 }
        return u.vpnUsed
    }

    private fun remaining(u: User) = (VPN_QUOTA - weekUsed(u)).coerceAtLeast(0)

    private fun vpnConnect(u: User, b: JsonObject): Reply {
        val key = runCatching { Base64.getDecoder().decode(b.str("public_key").orEmpty()) }.getOrNull()
        if (key?.size != 32) fail(400, "公钥格式错误")
        if (remaining(u) == 0) fail(403, "本周额度已用完")
        if (u.name !in online && online.size >= MAX_ONLINE) fail(403, "在线人数已满")
        online += u.name
        u.sessionUsed = 0
        return json(linkedMapOf(
            "ok" to true, "unlimited" to false, "remaining" to remaining(u), "online" to online.size,
            "max_online" to MAX_ONLINE, "session_limit" to SESSION_LIMIT,
            "ip" to "10.66.${u.number / 250}.${u.number % 250 + 2}",
            "server_public_key" to serverKey, "endpoint" to "127.0.0.1:51820",
        ))
    }

    private fun vpnBeat(u: User, b: JsonObject): Reply {
        val seconds = (b.int("seconds") ?: 0).coerceIn(0, SESSION_LIMIT)
        u.vpnUsed = weekUsed(u) + seconds
        u.sessionUsed += seconds
        return json(linkedMapOf(
            "ok" to true, "unlimited" to false, "used" to u.vpnUsed, "remaining" to remaining(u),
            "over" to (remaining(u) == 0), "online" to online.size, "max_online" to MAX_ONLINE,
            "session_used" to u.sessionUsed, "session_limit" to SESSION_LIMIT,
            "session_over" to (u.sessionUsed >= SESSION_LIMIT),
        ))
    }

    // ── Answers ──

    private fun fail(status: Int, detail: String): Nothing = throw Refusal(status, detail)

    private fun ok() = json(mapOf("ok" to true))

    private fun json(body: Any?, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", gson.toJson(body).toByteArray())

    private fun png(text: String): Reply {
        val hints = mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8")
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_PX, QR_PX, hints)
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until m.width) for (y in 0 until m.height) img.setRGB(x, y, if (m[x, y]) 0x000000 else 0xFFFFFF)
        return Reply(200, "image/png", ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
