/*
 * Drives the Config screen end to end against the test panel that AppTest provides. Each test
 * seeds data through the panel API with a user's bearer token, launches the app as that user and
 * opens a Config tab. It then checks both what the UI shows and what the panel has stored. The
 * helpers share the compose rule and the panel. `openConfig` has to come first, because it waits
 * for the main screen and for `SponsorStore` before it taps any tab.
 */
package com.evsanor.xhh

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.network.AccountIn
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.ScheduleItem
import com.evsanor.xhh.network.SettingsIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigTest : AppTest() {
    /**
     * Builds a client for the panel URL and runs one suspend API call synchronously. It passes
     * "Bearer " plus u's token as the call's first argument, so a test can seed panel data as that
     * user before or during a UI run.
     */
    private fun <T> api(u: String, call: suspend com.evsanor.xhh.network.XhhApi.(String) -> T) =
        runBlocking { ApiClient.xhh(panel.url).call("Bearer ${panel.token(u)}") }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** Starts the app as [u], waits for its sponsor state, opens Config and then [tab]. */
    private fun openConfig(u: String, tab: String? = null) = launch(u).also {
        // Tabs are tapped only after `SponsorStore` reports loaded, because the Config content
        // differs for non-sponsors: the first test finds no 消息 tab for them.
        waitText("连接手环"); rule.waitUntil(10_000) { SponsorStore.loaded }
        tap("配置"); tab?.let(::tap)
    }

    /** In the open slot picker, goes to hour 9 and taps the minute slot labelled [label]. */
    private fun pick(label: String) {
        // The target is the scrollable list inside the dialog, found by its scroll-to-index
        // action, and index 9 is the hour-9 row. The minute label is then scrolled into view
        // before it is clicked, because it may lie outside the visible part of that row.
        rule.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToIndex(9)
        rule.onNodeWithText(label).performScrollTo().performClick()
    }

    /**
     * Returns the colour the text was actually laid out with, not a colour declared in the code.
     * The `GetTextLayoutResult` semantics action fills `out` with the node's layout result, and
     * the colour of its style is read. A substring match lets a whole log line be found by part of
     * its text. The `!!` fails the test if the node has no such action.
     */
    private fun colorOf(text: String): Color {
        val out = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text, substring = true).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(out)
        return out[0].layoutInput.style.color
    }

    @Test fun nonSponsorGetsTheSponsorPanelWhoseButtonsOpenSponsorAndLogOut() {
        openConfig(newUser()).use {
            // Non-sponsors get no message tab at all.
            rule.onNodeWithText("消息").assertDoesNotExist()
            // These are the clickable nodes inside the scrollable sponsor panel, in screen order.
            // The first opens the sponsor screen, which shows 普通用户. The second logs out, which
            // brings back the login form with its 面板地址 field.
            val buttons = rule.onAllNodes(hasClickAction() and hasAnyAncestor(hasScrollAction()))
            buttons[0].performClick(); waitText("普通用户")
            // Tapping 配置 first returns from the sponsor screen, so that the second button is on
            // screen.
            tap("配置"); buttons[1].performClick(); waitText("面板地址")
            // Logging out clears the stored token but keeps the panel address for the next login.
            assertEquals("" to panel.url, TokenManager.token to TokenManager.panelBase)
        }
    }

    @Test fun accountsTabListsTheAccountsEditsDisablesAndReloads() {
        val u = newUser(sponsor = true)
        // Seeds one account with a 16-digit UID, no cookies and one target. The list therefore
        // shows the UID cut to its first 8 digits plus "..." and a target count of 1.
        api(u) { addAccount(it, AccountIn("1234567890123456", "小明", emptyList(), listOf("阿花"))) }
        openConfig(u).use {
            waitText("小明")
            rule.onNodeWithText("UID: 12345678...").assertExists(); rule.onNodeWithText("1 目标").assertExists()
            rule.onNodeWithContentDescription("编辑").performClick()
            rule.onNodeWithText("用户名").performTextReplacement("小红")
            // Adding a second alias raises the target count from 1 to 2 once the account is saved.
            rule.onNodeWithText("添加别名...").performTextInput("阿草"); tap("添加"); tap("保存")
            waitText("2 目标"); rule.onNodeWithText("小红").assertExists()
            // The panel stores the new username and keeps the targets in the order they were
            // added.
            assertEquals(listOf("小红", listOf("阿花", "阿草")), panel.accounts(u)[0].let { listOf(it["username"], it["targets"]) })
            // Counts the account-list loads made so far, so the reload after disabling can be
            // detected as a larger count.
            val loads = panel.requests().count { it == "GET /api/accounts" }
            rule.onNodeWithContentDescription("编辑").performClick(); tap("禁用")
            // Disabling reloads the list; that load ends before the refresh below starts another.
            rule.waitUntil(10_000) { panel.requests().count { it == "GET /api/accounts" } > loads }
            waitText("小红"); assertEquals(false, panel.accounts(u)[0]["enabled"])
            // An account added directly on the panel appears only after the refresh button is
            // tapped.
            api(u) { addAccount(it, AccountIn("777", "老王", emptyList(), emptyList())) }
            rule.onNodeWithContentDescription("刷新").performClick()
            waitText("老王")
        }
    }

    @Test fun messageTabLoadsThePanelsSettingsAndSavesTheEdits() {
        val u = newUser(sponsor = true)
        // Seeds a template, one hitokoto type and match mode `short_id`, which the UI shows as 短码
        // selected.
        api(u) { putSettings(it, SettingsIn("早安[API]", listOf("动画"), "short_id")) }
        openConfig(u, "消息").use {
            waitText("早安[API]")
            rule.onNodeWithText("动画").assertIsSelected(); rule.onNodeWithText("文学").assertIsNotSelected()
            rule.onNodeWithText("短码").assertIsSelected()
            // In Kotlin source, `"\\n"` is a backslash followed by n. The assertion below shows
            // the panel stores those two characters unchanged.
            rule.onNodeWithText("早安[API]").performTextReplacement("晚安\\n[API]")
            // Each click toggles a chip: 动画 off, 文学 on, and 群昵称 switches the match mode to
            // `nickname`.
            listOf("动画", "文学", "群昵称").forEach { rule.onNodeWithText(it).performScrollTo().performClick() }
            rule.onNodeWithText("保存").performScrollTo().performClick()
            waitText("保存成功")
            val s = panel.settings(u)
            assertEquals(listOf("晚安\\n[API]", listOf("文学"), "nickname"), listOf(s["messageTemplate"], s["hitokotoTypes"], s["matchMode"]))
        }
    }

    @Test fun scheduleTabListsPicksAFreeSlotTogglesAndDeletes() {
        val u = newUser(sponsor = true)
        // Weekdays 1 and 3 are listed as 周一周三.
        api(u) { addSchedule(it, ScheduleItem(time = "07:30", weekdays = listOf(1, 3))) }
        // Three other sponsors take 09:12, so that slot is shown as 12/3 and picking it is refused
        // while the picker stays open.
        repeat(3) { api(newUser(sponsor = true)) { addSchedule(it, ScheduleItem(time = "09:12")) } }
        openConfig(u, "定时").use {
            waitText("07:30"); rule.onNodeWithText("周一周三").assertExists()
            tap("添加"); waitText("选择时段")
            pick("12/3"); rule.onNodeWithText("选择时段").assertExists()    // full: not picked
            // A schedule added with no weekdays is labelled 每天.
            pick("15"); waitText("已添加 09:15"); waitText("每天")
            assertEquals(listOf("07:30", "09:15"), panel.schedule(u).map { it["time"] })
            // The first toggle belongs to the 07:30 entry. Switching it off is written to the
            // panel as `enabled = false`.
            rule.onAllNodes(isToggleable())[0].performClick()
            rule.waitUntil(10_000) { panel.schedule(u)[0]["enabled"] == false }
            // The second delete button removes the 09:15 entry and leaves only 07:30.
            rule.onAllNodesWithText("删除")[1].performScrollTo().performClick()
            rule.waitUntil(10_000) { panel.schedule(u).map { it["time"] } == listOf("07:30") }
        }
    }

    @Test fun logsTabShowsTheLast200LinesTintedReloadsAndLogsOut() {
        val u = newUser(sponsor = true)
        // Each line maps to the tint it must be drawn in. Lines with ERROR or 失败 share one tint,
        // lines with WARNING or 警告 share another, and a line with both WARNING and ERROR takes the
        // ERROR tint.
        val tints = linkedMapOf(
            "INFO 开始" to 0xFFB8B4A8, "ERROR 出错" to 0xFFE8917F, "INFO 任务失败" to 0xFFE8917F,
            "WARNING 慢" to 0xFFD9B36A, "INFO 有警告" to 0xFFD9B36A, "WARNING 与 ERROR" to 0xFFE8917F,
        )
        // One line is logged first and 6 + 194 = 200 follow, making 201 in all. Only the last 200
        // are shown, so this earliest line must be missing.
        panel.log(u, "INFO 最早")
        (tints.keys.toList() + List(194) { "INFO 填充" }).forEach { panel.log(u, it) }
        openConfig(u, "日志").use {
            waitText("INFO 开始", substring = true)
            rule.onNodeWithText("最早", substring = true).assertDoesNotExist()
            val list = rule.onNode(hasScrollToIndexAction())
            tints.keys.forEachIndexed { i, line ->
                list.performScrollToIndex(i); assertEquals(line, Color(tints.getValue(line)), colorOf(line))
            }
            panel.log(u, "INFO 新行")
            rule.onNodeWithContentDescription("刷新").performClick()
            // After the refresh, the newly logged line is the newest of the last 200 and so sits
            // at index 199.
            list.performScrollToIndex(199)
            waitText("INFO 新行", substring = true)
            tap("退出"); waitText("面板地址")
        }
    }

    // ── Rules ──

    @Test fun aRefusedAddShowsItsMessage() {
        // With two schedules already on the account, the panel refuses a third. The UI shows the
        // failure message and the panel count stays at 2.
        val u = newUser(sponsor = true)
        listOf("06:00", "06:30").forEach { t -> api(u) { addSchedule(it, ScheduleItem(time = t)) } }
        openConfig(u, "定时").use {
            waitText("06:30"); tap("添加"); waitText("选择时段")
            pick("21"); waitText("添加失败：该时段可能已满或已达上限")
            assertEquals(2, panel.schedule(u).size)
        }
    }
}
