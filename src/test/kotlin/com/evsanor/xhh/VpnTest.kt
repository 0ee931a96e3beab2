/*
 * Exercises the VPN screen, `VpnManager` and `VpnUsage` against the test panel, with Robolectric
 * shadows for VPN consent and the tunnel backend. Consent counts as given unless a test sets a
 * consent intent. `tearDown` disconnects any tunnel left up, so every test starts disconnected.
 * `openVpn` stores the new user in `user` for later relaunches and panel checks. Usage tests write
 * `VpnUsage`'s private static fields by reflection to fake elapsed time or unsent seconds before
 * calling `report`.
 */
package com.evsanor.xhh

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.data.VpnUsage
import com.evsanor.xhh.data.WgKeys
import com.evsanor.xhh.network.ApiClient
import com.evsanor.xhh.network.VpnBeatIn
import com.evsanor.xhh.vpn.VpnManager
import com.evsanor.xhh.vpn.XhhVpnService
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import tunnel.ShadowGoBackend

class VpnTest : AppTest() {
    private lateinit var user: String

    /** VPN consent was given before, unless a test asks for it. */
    @Before fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    @After fun tearDown() {
        // Disconnecting completes asynchronously, so the teardown waits for it.
        if (VpnManager.isConnected) { VpnManager.disconnect(ctx); rule.waitUntil(5_000) { !VpnManager.isConnected } }
    }

    /** Opens the VPN screen of a new user. */
    private fun openVpn(sponsor: Boolean = true) = launch(newUser(sponsor).also { user = it }).also {
        waitText("加速"); rule.onNodeWithText("加速").performClick()
    }

    /** The VPN screen's own button, not the bottom item of the same name. */
    private fun button(text: String) =
        rule.onNode(hasText(text) and !SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

    private fun connect() {
        waitText("本周剩余", substring = true); button("连接").performClick()
        waitText("已连接 · 北京节点")
    }

    /**
     * Used with a null receiver below, so only static fields can be read or written this way.
     */
    private fun field(name: String) = VpnUsage::class.java.getDeclaredField(name).apply { isAccessible = true }

    @Test fun nonSponsorSeesOnlyTheSponsorCardAndASponsorTheQuota() {
        openVpn(sponsor = false).use {
            waitText("需要赞助卡")
            button("连接").assertDoesNotExist()
            rule.onNodeWithText("输入卡密").performClick()
            waitText("兑换卡密")
        }
        openVpn().use {
            waitText("本周剩余 30 分 0 秒"); rule.onNodeWithText("人在线", substring = true).assertExists()
            button("连接").assertExists()
        }
        val api = ApiClient.xhh(panel.url)
        // Three 600 s heartbeats use 1800 s, the whole 30-minute quota. The token is the one
        // stored by the last launch, which belongs to `user`.
        runBlocking { repeat(3) { api.vpnHeartbeat("Bearer ${TokenManager.token}", VpnBeatIn(600)) } }
        launch(user).use {
            rule.onNodeWithText("加速").performClick()
            waitText("本周额度已用完"); rule.onNodeWithText("本周剩余 0 秒").assertExists()
        }
    }

    @Test fun connectAsksConsentThenBringsTheTunnelUpWithThePanelsPeer() {
        // A non-null prepare result means consent is needed. The test later answers it with
        // `RESULT_OK`.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.CONSENT"))
        val before = panel.online()
        openVpn().use { scenario ->
            waitText("本周剩余", substring = true); button("连接").performClick()
            lateinit var activity: Activity
            scenario.onActivity { activity = it }
            rule.waitUntil(5_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val asked = shadowOf(activity).nextStartedActivityForResult
            assertEquals("android.net.vpn.CONSENT", asked.intent.action)
            assertFalse(VpnManager.isConnected)
            shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
            waitText("已连接 · 北京节点")
            assertTrue(VpnManager.isConnected)
            // The tunnel config uses the local `WgKeys` private key and the single peer endpoint
            // the panel returned.
            val peer = ShadowGoBackend.lastConfig!!
            assertEquals(WgKeys.privateKey(), peer.`interface`.keyPair.privateKey.toBase64())
            assertEquals("127.0.0.1:51820", peer.peers.single().endpoint.get().toString())
            rule.onNodeWithText("本次已连", substring = true).assertExists()
        }
    }

    @Test fun disconnectReportsUsageAndFreesThePlace() {
        val before = panel.online()
        openVpn().use {
            connect()
            // A connection takes one online place on the panel, and disconnecting gives it back.
            assertEquals(before + 1, panel.online())
            // Staying connected over a second ensures at least 1 s of usage is reported.
            Thread.sleep(1_200)
            rule.onNodeWithText("断开连接").performClick()
            waitText("未连接")
            rule.waitUntil(5_000) { panel.online() == before && panel.vpnUsed(user) >= 1 }
            assertTrue(panel.requests().contains("POST /api/vpn/heartbeat"))
            assertFalse(VpnManager.isConnected)
        }
    }

    @Test fun sessionLimitAndUsedUpQuotaEndTheConnection() {
        openVpn().use {
            connect()
            // Moving the session start 601 s back makes the next `report` end the connection.
            field("sessionStartAt").setLong(null, System.currentTimeMillis() - 601_000)
            runBlocking { VpnUsage.report() }
            waitText("未连接")
        }
        val api = ApiClient.xhh(panel.url)
        // 600 + 600 + 599 = 1799 of 1800 s are used, leaving one second. Five pending seconds then
        // exhaust it, so the report disconnects and the used total reaches at least 1800.
        runBlocking { for (s in listOf(600, 600, 599)) api.vpnHeartbeat("Bearer ${TokenManager.token}", VpnBeatIn(s)) }
        launch(user).use {
            rule.onNodeWithText("加速").performClick()
            connect()
            field("pending").setInt(null, 5)
            runBlocking { VpnUsage.report() }
            waitText("未连接")
            assertTrue(panel.vpnUsed(user) >= 1800)
        }
    }

    @Test fun revokedVpnDisconnects() {
        openVpn().use {
            connect()
            // A revoke on a fresh service instance is enough to end the connection.
            Robolectric.buildService(XhhVpnService::class.java).create().get().onRevoke()
            waitText("未连接")
            assertFalse(VpnManager.isConnected)
        }
    }

    @Test fun leavingTheScreenUnbindsItAndKeepsTheTunnel() {
        openVpn().use {
            connect()
            rule.onNodeWithText("赞助").performClick()
            waitText("兑换卡密")
            // Leaving the screen removes its state callback while the tunnel stays up.
            assertNull(VpnManager.onState)
            assertTrue(VpnManager.isConnected)
        }
    }

    @Test fun usageAccruesAtMost120sATickAndKeepsWhatAFailedReportCouldNotSend() {
        openVpn().use { connect() }
        // The last tick is moved 600 s back, yet disconnecting credits only 120 s.
        field("lastTickAt").setLong(null, System.currentTimeMillis() - 600_000)
        VpnManager.disconnect(ctx)
        rule.waitUntil(5_000) { panel.vpnUsed(user) == 120 && field("pending").getInt(null) == 0 }
        VpnUsage.reset()
        // With 30 seconds pending and an unreachable panel address, the report fails and keeps all
        // 30. Once the address is restored, they are sent: 120 + 30 = 150.
        field("pending").setInt(null, 30)
        TokenManager.panelBase = "http://127.0.0.1:1"
        runBlocking { VpnUsage.report() }
        assertEquals(30, field("pending").getInt(null))
        TokenManager.panelBase = panel.url
        runBlocking { VpnUsage.report() }
        assertEquals(150, panel.vpnUsed(user))
        assertEquals(0, field("pending").getInt(null))
    }
}
