/*
 * Checks the register SMS step and which panel answers end a session, through both the UI and
 * direct API calls to PanelServer.
 */
package com.evsanor.xhh

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.httpDetail
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import retrofit2.HttpException
import retrofit2.Response

/** The rules under jobs 4 and 6: the register SMS step, and which panel answers end a session. */
class AccountRulesTest : AppTest() {
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun sms() = rule.onNodeWithText("获取短信").performScrollTo().performClick()
    /**
     * Reads the panel-side answer to the captcha the screen is currently showing.
     */
    private fun answer() = panel.captchaAnswer(panel.lastCaptchaId()!!)!!
    /** Each try uses up the captcha: a new one is loaded and the typed answer cleared. */
    private fun reloaded(typed: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(typed).fetchSemanticsNodes().isEmpty() }

    /**
     * In order: empty fields give the local refusal; a wrong answer gives the panel's 验证码错误 and a
     * reload; a right answer with a short phone gives the panel's phone reason; valid input shows
     * 60s with the button disabled. The button is enabled again after the clock passes sixty
     * seconds.
     */
    @Test fun smsStepRefusesWithReasonsAndCountsDownSixtySeconds() {
        launch().use {
            waitText("面板地址"); rule.onNodeWithText("注册").performClick()
            waitText("= ?", substring = true)
            sms(); waitText("请先填写手机号和验证码答案")
            type("手机号", "123"); type("验证码答案", "x"); sms()
            waitText("验证码错误"); reloaded("x")
            val right = answer(); type("验证码答案", right); sms()
            waitText("请输入 11 位手机号"); reloaded(right)
            type("手机号", "13700000000"); type("验证码答案", answer()); sms()
            waitText("60s"); rule.onNodeWithText("60s").assertIsNotEnabled()
            // Each tick waits one second and then needs a frame, so 1.1 s steps make sure every
            // tick completes.
            repeat(60) { rule.mainClock.advanceTimeBy(1_100) }   // a frame passes between ticks
            rule.onNodeWithText("获取短信").assertIsEnabled()
        }
    }

    /**
     * A 403 must leave the user signed in; two 401s in a row must return to login with exactly one
     * toast.
     */
    @Test fun only401EndsTheSessionAndOnlyOnce() {
        val user = newUser()
        launch(user).use {
            rule.waitUntil(10_000) { SponsorStore.loaded }
            val api = ApiClient.xhh(panel.url)
            // runCatching swallows the HttpException, since only the interceptor's reaction to the
            // status code matters here.
            runBlocking { runCatching { api.accounts("Bearer ${TokenManager.token}") } }   // 403: not a sponsor
            rule.waitForIdle()
            assertEquals(user, TokenManager.username)
            panel.revokeTokens(user)
            // The calls go through the shared ApiClient, so its interceptor sees each 401 even
            // though no screen made the request.
            repeat(2) { runBlocking { runCatching { api.me("Bearer ${TokenManager.token}") } } }
            waitText("面板地址")
        }
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test fun httpDetailFallsBackWithoutAStringDetail() {
        // detail here is a list rather than a string, so the status fallback with the code 422 is
        // expected; a non-HTTP exception gives the network message.
        val e = HttpException(Response.error<Any>(422, """{"detail":[{"msg":"field required"}]}""".toResponseBody()))
        assertEquals("请求失败 (422)", httpDetail(e))
        assertEquals("网络错误，请重试", httpDetail(Exception()))
    }
}
