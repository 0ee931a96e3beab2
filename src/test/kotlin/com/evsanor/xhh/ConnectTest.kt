/*
 * Tests the Connect screen against the test panel and a fake band channel. `Wearable.sent`
 * collects the JSON messages the app sends to the band, and `sendFromBand` injects a message as if
 * it came from the band. Each test starts with an empty sent list, launches the app, and then
 * drives QR login sessions, band requests, config sync or the run status. `qr` detects the new
 * panel session by comparing `lastQrSession` before and after a click. `nextPoll` advances the
 * compose clock to trigger the next status poll.
 */
package com.evsanor.xhh

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.evsanor.xhh.network.AccountIn
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.ScheduleItem
import com.xiaomi.xms.wearable.Wearable
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Jobs 10 to 17: the Connect screen, QR login of Douyin accounts, and the band. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ConnectTest : AppTest() {
    /**
     * Clears and reads of the sent list synchronize on the list itself, the same lock each access
     * in this class uses.
     */
    @Before fun clearBand() = synchronized(Wearable.sent) { Wearable.sent.clear() }

    /**
     * Takes a snapshot under the lock, parses each message and keeps those whose action matches. A
     * message with no action gives an empty string from `optString`, so it never matches a named
     * action.
     */
    private fun band(action: String) =
        synchronized(Wearable.sent) { Wearable.sent.map(::JSONObject) }.filter { it.optString("action") == action }
    /**
     * The count is cumulative since `clearBand`, so n = 2 waits for a second message of that
     * action.
     */
    private fun awaitBand(action: String, n: Int = 1) = rule.waitUntil(10_000) { band(action).size >= n }
    /**
     * Injects the message on the idle main thread and asserts the app accepted it.
     */
    private fun fromBand(json: String) = rule.runOnIdle { assertTrue(Wearable.sendFromBand(json)) }
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun sync() = rule.onNodeWithText("同步手环配置").performScrollTo().performClick()

    /** Clicks a QR login button of the Connect screen and answers the panel session it started. */
    private fun qr(button: String): String {
        // `before` may be null when no session exists yet. The wait ends as soon as any different
        // session id shows up.
        val before = panel.lastQrSession()
        waitText(button); click(button)
        rule.waitUntil(10_000) { panel.lastQrSession() != before }
        return panel.lastQrSession()!!
    }

    /** The run status is polled every 30 s; waits for a text that ends with [end]. */
    private fun nextPoll(end: String) {
        // Moving the test clock 30 s forward fires the next poll. The match then demands that a
        // text end with `end`, so a substring that appears elsewhere in a text does not count.
        rule.mainClock.advanceTimeBy(30_000)
        rule.waitUntil(10_000) {
            rule.onAllNodesWithText(end, substring = true).fetchSemanticsNodes()
                .any { n -> n.config[SemanticsProperties.Text].any { it.text.endsWith(end) } }
        }
    }

    /**
     * Seeds account acc1 with one cookie and the target 老友, plus one schedule per given time. It
     * returns the created schedule ids in the same order, and `id!!` fails if the panel returns
     * none.
     */
    private fun seed(user: String, vararg times: String): List<String> = runBlocking {
        val api = ApiClient.xhh(panel.url); val h = "Bearer " + panel.token(user)
        api.addAccount(h, AccountIn("acc1", "主号", listOf(mapOf("name" to "sessionid", "value" to "s1")), listOf("老友")))
        times.map { api.addSchedule(h, ScheduleItem(time = it)).id!! }
    }

    /**
     * The handshake sequence is: a status message on connect, a second one on refresh, a pong
     * answering a ping tag, and a third status answering `bridge_hello`.
     */
    @Test fun bandConnectsRefreshesAndAnswersHandshakes() {
        launch(newUser()).use {
            waitText("手环已连接：Xiaomi Smart Band")
            awaitBand("bridge_status")
            rule.onNodeWithContentDescription("刷新连接").performClick()
            awaitBand("bridge_status", 2)
            fromBand("""{"tag":"phone_ping"}""")
            awaitBand("bridge_pong")
            fromBand("""{"action":"bridge_hello"}""")
            awaitBand("bridge_status", 3)
        }
    }

    @Test fun qrToBandSendsTheDecodedTextAndFollowsTheSession() {
        launch(newUser(sponsor = true)).use {
            val sid = qr("投送手环")
            awaitBand("spark_qr")
            // The band receives exactly one `spark_qr`, whose content equals the decoded text of
            // the panel's QR image.
            assertEquals(panel.qrText(sid), band("spark_qr").single().getString("content"))
            waitText("二维码已投送手环，请用抖音扫码")
            // Scanning on the panel completes the login, so the save-account dialog opens.
            panel.scan(sid)
            waitText("保存账号")
        }
    }

    @Test fun qrOnPhoneShowsThePanelImageAndCancelEndsTheSession() {
        launch(newUser(sponsor = true)).use {
            val sid = qr("直接显示")
            rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("登录二维码").fetchSemanticsNodes().isNotEmpty() }
            waitText("请用抖音扫码")
            click("取消")
            // Cancelling on the phone cancels the panel session and closes the dialog titled 扫码登录.
            rule.waitUntil(10_000) { panel.qrStatus(sid) == "cancelled" }
            rule.onNodeWithText("扫码登录").assertDoesNotExist()
        }
    }

    @Test fun qrSessionEndsWhenReplacedCancelledOnThePanelOrTheScreenIsLeft() {
        val user = newUser(sponsor = true)
        launch(user).use {
            val first = qr("投送手环")
            awaitBand("spark_qr")
            val second = qr("投送手环")
            // Starting a second session cancels the first on the panel, while the second stays
            // waiting.
            rule.waitUntil(10_000) { panel.qrStatus(first) == "cancelled" && panel.qrStatus(second) == "waiting" }
            // A session cancelled on the panel side is shown in the app as 已取消.
            runBlocking { ApiClient.xhh(panel.url).qrCancel("Bearer " + panel.token(user), second) }
            waitText("已取消")
            val third = qr("投送手环")
            // Leaving for the Config tab cancels the open session. After that the band's messages
            // are no longer accepted.
            click("配置")
            rule.waitUntil(10_000) { panel.qrStatus(third) == "cancelled" }
            assertFalse(Wearable.sendFromBand("{}"))
        }
    }

    @Test fun verificationTakesTheSmsCodeOrSendsTheVerifyQrToTheBand() {
        launch(newUser(sponsor = true)).use {
            var sid = qr("投送手环")
            // The `sms` variant needs the panel's SMS code typed in; submitting it marks the
            // session `success`.
            panel.scan(sid, "sms")
            waitText("抖音安全验证")
            rule.onNodeWithText("验证码").performTextInput(panel.douyinSmsCode(sid)!!)
            click("提交验证码")
            waitText("保存账号")
            assertEquals("success", panel.qrStatus(sid))
            click("取消")
            sid = qr("直接显示")
            // The `qr` variant sends the verify-QR text to the band. The app fetches that image
            // twice, as the existing comment explains.
            panel.scan(sid, "qr")
            rule.waitUntil(10_000) { band("spark_qr").any { it.getString("content") == panel.verifyQrText(sid) } }
            waitText("验证二维码已投送手环，请扫码完成验证")
            // fetched once to decode it for the band and once to show it in the dialog
            rule.waitUntil(10_000) { panel.requests().count { it == "GET /api/qr-login/verify-qr/$sid" } == 2 }
            panel.scanVerifyQr(sid)
            waitText("保存账号")
        }
    }

    @Test fun savedAccountIsOnThePanelAndInTheAccountsTab() {
        val user = newUser(sponsor = true)
        launch(user).use {
            panel.scan(qr("直接显示"))
            waitText("保存账号")
            rule.onNodeWithText("账号名称").performTextInput("小号")
            click("保存")
            waitText("已保存", substring = true)
            val acc = panel.accounts(user).single()
            assertEquals("小号", acc["username"])
            // All three cookies from the scanned login are stored with the account.
            assertEquals(3, (acc["cookies"] as List<*>).size)
            // The saved message names the account by the `unique_id` the panel assigned.
            waitText("账号「${acc["unique_id"]}」已保存", substring = true)
            click("配置")
            waitText("小号")
        }
    }

    @Test fun runStatusShowsThePanelsRun() {
        val user = newUser(sponsor = true)
        // The run starts before launch, so the first status shown is already running.
        panel.startRun(user)
        launch(user).use {
            waitText("正在运行…")
            panel.finishRun(user, 0)
            // Exit code 0 is shown as a normal end.
            nextPoll(" · 正常结束")
        }
    }

    @Test fun runStatusTextRules() {
        val user = newUser(sponsor = true)
        launch(user).use {
            waitText("还没有运行记录")
            // A queued run reads 排队中…. Exit 1 reads as an abnormal end, and exit 2 with a reason
            // adds that reason in parentheses.
            panel.startRun(user, queued = true)
            nextPoll("排队中…")
            panel.finishRun(user, 1)
            nextPoll(" · 异常结束")
            panel.finishRun(user, 2, "超时")
            nextPoll(" · 异常结束（超时）")
        }
    }

    @Test fun bandAsksForConfigStatusAndQrAndItsConfigIsKept() {
        val user = newUser(sponsor = true)
        // The single schedule id returned here must appear in the config JSON sent to the band.
        val id = seed(user, "04:41").single()
        launch(user).use {
            waitText("投送手环")
            fromBand("""{"action":"spark_get_config"}""")
            awaitBand("spark_config")
            // Each account in the band config carries `unique_id`, `username`, `targets`, its
            // schedule entries with id, time and enabled, and `messageTemplate`. Since `seed` sets
            // no settings, the template is the panel's default.
            assertEquals(
                """[{"unique_id":"acc1","username":"主号","targets":["老友"],"schedule":[{"id":"$id","time":"04:41","enabled":true}],"messageTemplate":"你好呀\\n[API]"}]""",
                band("spark_config").single().getJSONArray("accounts").toString(),
            )
            fromBand("""{"action":"spark_get_status"}""")
            awaitBand("spark_status")
            // A sponsor with no session running gets this prompt as the status message.
            assertEquals("在 App 点击开始扫码", band("spark_status").single().getString("message"))
            val before = panel.lastQrSession()
            fromBand("""{"action":"spark_show_qr"}""")
            // A band request starts a new panel session and then sends that session's QR text to
            // the band.
            rule.waitUntil(10_000) { panel.lastQrSession() != before && band("spark_qr").any { it.getString("content") == panel.qrText(panel.lastQrSession()!!) } }
            // A config sent from the band is kept locally, and the screen reports it as not yet
            // synced.
            fromBand("""{"action":"spark_set_config","account":{"unique_id":"acc1"}}""")
            waitText("手环上有未同步的修改，点下方按钮写入账号")
        }
    }

    @Test fun syncWritesTheKeptBandConfigToThePanel() {
        val user = newUser(sponsor = true)
        seed(user)
        launch(user).use {
            waitText("投送手环")
            // The kept config is written only on sync: targets, schedule and template go to the
            // panel, and the band then receives `spark_config_saved`.
            fromBand("""{"action":"spark_set_config","account":{"unique_id":"acc1","targets":["新友"],"schedule":[{"time":"04:44"}],"messageTemplate":"早安"}}""")
            waitText("手环配置已修改，点「同步手环配置」写入账号")
            sync()
            waitText("配置已同步到账号")
            awaitBand("spark_config_saved")
            assertEquals(listOf("新友"), panel.accounts(user).single()["targets"])
            assertEquals(listOf("04:44"), panel.schedule(user).map { it["time"] })
            assertEquals("早安", panel.settings(user)["messageTemplate"])
        }
    }

    @Test fun syncTakesTheBandTimesAsTheWholeScheduleAndNeedsAnAccountId() {
        val user = newUser(sponsor = true)
        val kept = seed(user, "05:13", "05:29").first()
        // The first schedule is disabled on the panel so the sync can be checked to keep its
        // enabled state.
        runBlocking { ApiClient.xhh(panel.url).updateSchedule("Bearer " + panel.token(user), kept, ScheduleItem(time = "05:13", enabled = false)) }
        launch(user).use {
            waitText("投送手环")
            // With no `unique_id` the sync fails. The panel keeps both schedules and the band
            // config stays pending.
            fromBand("""{"action":"spark_set_config","account":{"targets":["x"],"schedule":[]}}""")
            waitText("手环配置已修改，点「同步手环配置」写入账号")
            sync()
            waitText("同步失败，请检查网络或账号")
            rule.onNodeWithText("手环上有未同步的修改，点下方按钮写入账号").assertExists()
            assertEquals(2, panel.schedule(user).size)
            // The assertions after this sync show the following. The targets stay 老友. The schedule
            // becomes the band's times with the duplicate 05:56 added once, 05:13 keeps `enabled =
            // false`, and 05:29 is deleted. The empty template leaves the panel's template
            // unchanged.
            fromBand("""{"action":"spark_set_config","account":{"unique_id":"other","targets":["x"],"schedule":[{"time":"05:13"},{"time":"05:56"},{"time":"05:56"}],"messageTemplate":""}}""")
            sync()
            waitText("配置已同步到账号")
            assertEquals(listOf("老友"), panel.accounts(user).single()["targets"])
            assertEquals(listOf("05:13" to false, "05:56" to true), panel.schedule(user).map { it["time"] to it["enabled"] })
            assertEquals("你好呀\\n[API]", panel.settings(user)["messageTemplate"])
            // A successful sync clears the kept config, so syncing again reports that there are no
            // changes.
            sync()
            waitText("手环暂无配置改动（请先在手环「账号配置」里编辑）")
            // a time the panel refuses (two per account at most) fails the sync and keeps the band's config
            fromBand("""{"action":"spark_set_config","account":{"unique_id":"acc1","schedule":[{"time":"05:13"},{"time":"05:56"},{"time":"06:02"}]}}""")
            // The third time takes the account past the panel's limit of two, so the sync fails
            // and the kept config survives.
            sync()
            waitText("同步失败，请检查网络或账号")
            rule.onNodeWithText("手环上有未同步的修改，点下方按钮写入账号").assertExists()
            // Only the one successful sync sent `spark_config_saved`.
            assertEquals(1, band("spark_config_saved").size)
        }
    }

    @Test fun nonSponsorIsSentToTheSponsorScreenAndTheBandIsRefused() {
        launch(newUser()).use {
            waitText("—")
            fromBand("""{"action":"spark_show_qr"}""")
            // For a non-sponsor, the band's QR request is answered with an error message, and its
            // status request with 需要赞助卡.
            awaitBand("spark_qr_error")
            fromBand("""{"action":"spark_get_status"}""")
            awaitBand("spark_status")
            assertEquals("需要赞助卡", band("spark_status").single().getString("message"))
            // Both buttons on the Connect screen lead to the sponsor screen and raise the same
            // toast.
            for (button in listOf("需要赞助卡", "解锁")) {
                click("连接"); waitText(button); click(button)
                waitText("兑换卡密解锁全部功能")
                assertEquals("需要赞助卡，请先兑换", ShadowToast.getTextOfLatestToast())
            }
        }
    }
}
