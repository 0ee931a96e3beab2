/*
 * Renders the login and register forms and makes their panel calls from remembered state. api() is
 * rebuilt from TokenManager.panelBase on every call, so editing the address field sends the very
 * next request to the new panel. Registration goes in order: a captcha loads when the register tab
 * opens, a correct answer yields a one-time token, sendSms with that token starts a 60-second
 * countdown, and appRegister then sends the phone and SMS code. Login and register both end in
 * submit, which stores the session and calls onLoggedIn only when a non-empty token comes back.
 */
package com.evsanor.xhh.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.AppAuth
import com.evsanor.xhh.network.AppLoginIn
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.CaptchaOut
import com.evsanor.xhh.network.CaptchaVerifyIn
import com.evsanor.xhh.network.RegisterIn
import com.evsanor.xhh.network.httpDetail
import com.evsanor.xhh.ui.theme.XhhColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Choose the panel, then log in with username and password, or register with phone, captcha
 * answer, SMS code, username and password. Success stores the token and username.
 */
@Composable
fun LoginScreen(onLoggedIn: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts from the stored address. The field shows the raw text, while TokenManager gets the
    // trimmed value.
    var base by remember { mutableStateOf(TokenManager.panelBase) }
    var register by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // phone, countdown, busy and error are kept as State holders rather than delegates because
    // sendSms is handed the holders themselves, so it can read and set them.
    val phone = remember { mutableStateOf("") }
    // Stays null until the first load succeeds. While it is null, the question shows a loading
    // text and the SMS button refuses with an error.
    var captcha by remember { mutableStateOf<CaptchaOut?>(null) }
    var answer by remember { mutableStateOf("") }
    var smsCode by remember { mutableStateOf("") }
    val countdown = remember { mutableIntStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }

    // Cheap to call repeatedly, because ApiClient caches one XhhApi per base URL.
    fun api() = ApiClient.xhh(TokenManager.panelBase)
    // An answer belongs to exactly one captcha, so each new captcha also clears the typed answer.
    // Load failures surface through error.
    fun loadCaptcha() = scope.launch {
        try { captcha = api().captcha(); answer = "" } catch (e: Exception) { error.value = httpDetail(e) }
    }
    // busy disables both action buttons while the request runs. finally clears it on success,
    // refusal and exception alike.
    fun submit(call: suspend () -> AppAuth) = scope.launch {
        busy.value = true; error.value = ""
        try {
            val res = call()
            val token = res.token
            // A reply without a token counts as a failure even when the HTTP call succeeded. On
            // success the panel's username is preferred, and the typed one is used only when the
            // reply has none.
            if (token.isNullOrEmpty()) error.value = res.detail ?: "登录失败"
            else { TokenManager.token = token; TokenManager.username = res.username ?: username; onLoggedIn() }
        } catch (e: Exception) { error.value = httpDetail(e) } finally { busy.value = false }
    }

    // Keyed on register, so it runs on every tab switch. It only loads when no captcha exists yet,
    // so switching tabs back and forth keeps the same question.
    LaunchedEffect(register) { if (register && captcha == null) loadCaptcha() }
    // The SMS button stays disabled while this counts down from 60.
    LaunchedEffect(countdown.intValue) { if (countdown.intValue > 0) { delay(1000); countdown.intValue-- } }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 48.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(if (register) "注册账号" else "登录", color = XhhColors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        // Each keystroke writes the trimmed address to TokenManager, so there is no separate save
        // step.
        field(base, "面板地址") { base = it; TokenManager.panelBase = it.trim() }
        TabRow(selectedTabIndex = if (register) 1 else 0) {
            // Switching tabs clears error, so a message from one form does not linger on the
            // other.
            Tab(selected = !register, onClick = { register = false; error.value = "" }, text = { Text("登录") })
            Tab(selected = register, onClick = { register = true; error.value = "" }, text = { Text("注册") })
        }
        if (register) {
            field(phone.value, "手机号", KeyboardType.Phone) { phone.value = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(captcha?.question ?: "验证码加载中…", color = XhhColors.ink, modifier = Modifier.weight(1f))
                OutlinedButton(onClick = { loadCaptcha() }) { Text("换一题") }
            }
            field(answer, "验证码答案") { answer = it }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { field(smsCode, "短信验证码", KeyboardType.Number) { smsCode = it } }
                OutlinedButton(
                    enabled = countdown.intValue == 0 && !busy.value,
                    onClick = {
                        val c = captcha
                        if (phone.value.isBlank() || answer.isBlank() || c == null) error.value = "请先填写手机号和验证码答案"
                        else scope.launch {
                            // c is the captcha captured at click time, so a reload during the
                            // request cannot change which id is verified.
                            try {
                                val v = api().captchaVerify(CaptchaVerifyIn(c.captcha_id, answer.trim()))
                                val token = v.captcha_token
                                // The SMS is only requested when the panel both says ok and
                                // returns a token. Either missing falls back to the panel's detail
                                // or a generic text.
                                if (v.ok && token != null) sendSms(token, busy, error, phone, countdown)
                                else error.value = v.detail ?: "验证码错误"
                            } catch (e: Exception) { error.value = httpDetail(e) }
                            // Runs after success, refusal and exception alike, so every captcha
                            // gets exactly one try. The tests rely on the answer field being
                            // cleared afterwards.
                            loadCaptcha()
                        }
                    },
                ) { Text(if (countdown.intValue > 0) "${countdown.intValue}s" else "获取短信") }
            }
        }
        field(username, "用户名") { username = it }
        field(password, "密码", KeyboardType.Password, secret = true) { password = it }
        if (error.value.isNotEmpty()) Text(error.value, color = XhhColors.danger, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Button(
            onClick = {
                val u = username.trim()
                when {
                    // Register needs all four fields non-blank, and this branch is checked before
                    // the login check. Login only rejects an empty trimmed username or an empty
                    // password, so a password of spaces passes there but not here.
                    register && listOf(phone.value, smsCode, u, password).any { it.isBlank() } -> error.value = "请填写手机号、短信验证码、用户名和密码"
                    // Phone and SMS code are trimmed and the password is sent as typed.
                    register -> submit { api().appRegister(RegisterIn(u, password, phone.value.trim(), smsCode.trim())) }
                    u.isEmpty() || password.isEmpty() -> error.value = "请输入用户名和密码"
                    else -> submit { api().appLogin(AppLoginIn(u, password)) }
                }
            },
            enabled = !busy.value,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = XhhColors.primary),
        ) { Text(if (register) "注册" else "登录", fontSize = 15.sp) }
    }
}

/**
 * Tests find these fields by their label text, so renaming a label breaks the lookups that use it.
 */
@Composable
private fun field(
    value: String,
    label: String,
    type: KeyboardType = KeyboardType.Text,
    secret: Boolean = false,
    onChange: (String) -> Unit,
) {
    // secret only masks what is displayed; the value passed to onChange is the real text.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = type),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        shape = RoundedCornerShape(12.dp),
        modifier = Modifier.fillMaxWidth(),
    )
}
