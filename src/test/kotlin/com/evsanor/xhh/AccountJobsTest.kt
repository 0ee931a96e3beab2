/*
 * Drives the launched app through its UI against a local PanelServer. Each test checks what the
 * screens show and also what reached the panel, TokenManager or the preferences file. launch from
 * AppTest clears the preferences and resets the stores, so every test starts logged out unless it
 * passes a user. Visible labels are the selectors, so renaming a label breaks these tests.
 */
package com.evsanor.xhh

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import panel.PanelServer

/** Jobs 2 to 7: choose server, log in, register, log out, session expiry, navigation. */
class AccountJobsTest : AppTest() {
    /**
     * performTextReplacement replaces the field's whole content rather than appending to it.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** The submit button comes after the tab of the same name, and may be scrolled out of view. */
    private fun submit(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()
    /**
     * Keys of the xhh_prefs file that launch writes panel_base into. The logout tests expect only
     * that key to be left.
     */
    private fun prefKeys() = ctx.getSharedPreferences("xhh_prefs", Context.MODE_PRIVATE).all.keys
    private fun signedIn() = rule.waitUntil(10_000) { SponsorStore.loaded }

    /**
     * A second PanelServer checks that switching the address moves every request to it. The first
     * panel must receive nothing new, and the new address must still be shown and stored after
     * logout.
     */
    @Test fun chosenServerTakesEveryRequestAndSurvivesLogout() {
        val other = PanelServer().start()
        try {
            other.addUser("far", "secret1"); other.makeSponsor("far", 30)
            val before = panel.requests().size
            launch().use {
                waitText("面板地址")
                // The address field is found by its current text, the first panel's url that
                // launch stored.
                rule.onNodeWithText(panel.url).performTextReplacement(other.url)
                type("用户名", "far"); type("密码", "secret1"); submit("登录")
                waitText("连接手环"); rule.waitUntil(10_000) { SponsorStore.isSponsor }
                click("配置"); click("日志"); click("退出")
                waitText("面板地址")
                rule.onNodeWithText(other.url).assertExists()
            }
            assertEquals(other.url, TokenManager.panelBase)
            assertTrue(other.requests().containsAll(listOf("POST /api/app/login", "GET /api/me", "GET /api/logs")))
            // before was taken before launch, so any request to the old panel during the test
            // fails this check.
            assertEquals(before, panel.requests().size)
        } finally { other.stop() }
    }

    /**
     * A refused login must show the panel's own reason, stay on the login screen and leave the
     * token empty; the right password then opens the main screen.
     */
    @Test fun wrongPasswordShowsPanelReasonThenLoginOpensMainScreen() {
        val user = newUser()
        launch().use {
            waitText("面板地址")
            type("用户名", user); type("密码", "wrong1"); submit("登录")
            waitText("用户名或密码错误")
            rule.onNodeWithText("面板地址").assertExists()
            assertEquals("", TokenManager.token)
            type("密码", "secret1"); submit("登录")
            waitText("连接手环"); signedIn()
        }
        assertEquals(user, TokenManager.username)
    }

    @Test fun registerRefusesEmptyFieldThenSignsUpWithSmsCode() {
        // Up to nine digits from nanoTime. "13%09d" pads them to an 11-digit phone, for example n
        // = 42 gives "13000000042", and the name is unique across runs too.
        val n = System.nanoTime() % 1_000_000_000
        val name = "r$n"; val phone = "13%09d".format(n)
        launch().use {
            waitText("面板地址"); click("注册")
            // Waits for the panel's captcha question, which contains "= ?".
            waitText("= ?", substring = true)
            submit("注册")
            waitText("请填写手机号、短信验证码、用户名和密码")
            // The answer is read from the panel for the most recent captcha id.
            type("手机号", phone); type("验证码答案", panel.captchaAnswer(panel.lastCaptchaId()!!)!!)
            rule.onNodeWithText("获取短信").performScrollTo().performClick()
            // The "60s" label shows that sendSms succeeded and the countdown started.
            waitText("60s")
            type("短信验证码", panel.smsCode(phone)!!); type("用户名", name); type("密码", "secret1")
            submit("注册")
            waitText("连接手环"); signedIn()
        }
        assertEquals(name, TokenManager.username)
        panel.token(name)
    }

    @Test fun logoutFromConfigClearsSessionAndKeepsPanel() {
        launch(newUser()).use {
            signedIn()
            click("配置"); click("清除命令并留在绑定页")
            waitText("面板地址")
            rule.onNodeWithText(panel.url).assertExists()
        }
        // Logout must remove every stored key except panel_base.
        assertEquals(setOf("panel_base"), prefKeys())
        assertFalse(SponsorStore.loaded)
    }

    /**
     * After the token is revoked, opening 加速 is expected to trigger a 401, whose handler returns
     * to login with the expiry toast and clears everything but panel_base.
     */
    @Test fun revokedTokenBringsBackLoginWithToast() {
        val user = newUser()
        launch(user).use {
            signedIn()
            panel.revokeTokens(user)
            click("加速")
            waitText("面板地址")
        }
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("panel_base"), prefKeys())
    }

    @Test fun bottomItemsSwitchScreensAndEveryGoSponsorButtonOpensSponsor() {
        launch(newUser()).use {
            signedIn()
            // The first three pairs are NAV subtitles; the Sponsor screen is recognised by its
            // 使用流程 text.
            for ((item, title) in listOf("配置" to "账号 · 消息 · 定时 · 日志", "加速" to "北京节点，每周限时", "赞助" to "使用流程", "连接" to "连接手环")) {
                click(item); rule.onNodeWithText(title).assertExists()
            }
            // The Connect screen has two sponsor buttons, so 连接 appears twice; each button must
            // land on the Sponsor screen.
            for ((item, button) in listOf("连接" to "需要赞助卡", "连接" to "解锁", "配置" to "¥ 赞助 · 解锁完整功能", "加速" to "输入卡密")) {
                click(item); rule.onNodeWithText(button).performScrollTo().performClick()
                rule.onNodeWithText("使用流程").assertExists()
            }
        }
    }
}
