/*
 * Checks the sponsor screen and `SponsorStore` for a plain user, for a user who becomes a sponsor
 * once the panel grants days, for card redemption and for the shop button. The UI tests launch as
 * a new user and open the 赞助 tab. The last test calls `SponsorStore` directly, after `init` and
 * `reset`, with no UI.
 */
package com.evsanor.xhh

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class SponsorTest : AppTest() {
    private fun tap(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Counts the redeem POSTs the panel has recorded, so a test can show that no request was sent.
     */
    private fun redeems() = panel.requests().count { it == "POST /api/card/redeem" }

    @Test fun unpaidUserIsPlainAndBecomesSponsorWithDaysEndDateAndQuotaOnceBought() {
        val u = newUser()
        launch(u).use {
            waitText("连接手环"); tap("赞助")
            waitText("普通用户")
            // The panel grants 30 days. Leaving the tab and returning makes the screen load the
            // new state.
            panel.makeSponsor(u, 30)
            tap("连接"); tap("赞助")
            waitText("赞助中")
            // The end date is computed from the local clock as today plus 30 days, and the weekly
            // quota starts at 30 minutes.
            rule.onNodeWithText("剩余 30 天 · ${LocalDate.now().plusDays(30)} 到期").assertExists()
            rule.onNodeWithText("本周剩余 30 分 0 秒").performScrollTo()
        }
    }

    @Test fun redeemShowsThePanelsRefusalAndTheShopButtonOpensItsAddress() {
        launch(newUser()).use {
            waitText("连接手环"); tap("赞助"); waitText("普通用户")
            rule.onNode(hasSetTextAction()).performTextInput("abcd-1234")
            rule.onNodeWithText("兑换").performScrollTo().performClick()
            waitText("卡密无效或已被使用")
            // The entered code is shown uppercased, and the user stays 普通用户 after the refusal.
            rule.onNodeWithText("ABCD-1234").assertExists()
            rule.onNodeWithText("普通用户").assertExists()
            rule.onNodeWithText("访问 shop.example 购买月卡 / 季卡 / 年卡").performScrollTo().performClick()
            // The shop button starts an `ACTION_VIEW` intent for the shop URI, read from
            // Robolectric's shadow of the application.
            val started = shadowOf(ctx as Application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to Uri.parse("https://shop.example"), started.action to started.data)
        }
    }

    // ── Rules ──

    @Test fun anEmptyCodeIsRefusedWithoutARequest() {
        launch(newUser()).use {
            waitText("连接手环"); tap("赞助"); waitText("普通用户")
            val before = redeems()
            rule.onNodeWithText("兑换").performScrollTo().performClick()
            waitText("请输入卡密")
            assertEquals(before, redeems())
        }
    }

    @Test fun remainingTextShowsMinutesAndSecondsOnlySecondsUnderAMinuteAndUnlimited() {
        // `TokenManager` is initialised before `reset`, and each `updateVpn` call sets remaining
        // seconds and an unlimited flag.
        TokenManager.init(ctx); SponsorStore.reset()
        SponsorStore.updateVpn(125, false)
        // 125 s is 2 min 5 s. 59 s is under a minute, so only seconds are shown. The unlimited
        // flag wins even with 0 seconds.
        assertEquals("本周剩余 2 分 5 秒", SponsorStore.remainingText())
        SponsorStore.updateVpn(59, false)
        assertEquals("本周剩余 59 秒", SponsorStore.remainingText())
        SponsorStore.updateVpn(0, true)
        assertEquals("不限时长", SponsorStore.remainingText())
    }
}
