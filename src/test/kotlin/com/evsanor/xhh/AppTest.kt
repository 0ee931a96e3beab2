package com.evsanor.xhh

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.data.VpnUsage
import com.evsanor.xhh.network.ApiClient
import com.google.common.util.concurrent.MoreExecutors
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import panel.PanelServer
import java.util.concurrent.atomic.AtomicInteger

/** Starts MainActivity as the launcher does, against the panel stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** A fresh panel user; a sponsor only when the test buys it the card. */
    fun newUser(sponsor: Boolean = false): String =
        "u${serial.incrementAndGet()}".also { panel.addUser(it, "secret1"); if (sponsor) panel.makeSponsor(it, 30) }

    fun launch(user: String? = null): ActivityScenario<MainActivity> {
        ctx.getSharedPreferences("xhh_prefs", Context.MODE_PRIVATE).edit().clear()
            .putString("panel_base", panel.url).apply()
        TokenManager.init(ctx)
        if (user != null) { TokenManager.token = panel.token(user); TokenManager.username = user }
        SponsorStore.reset(); VpnUsage.reset()
        // The panel's answer comes on the thread that asked, so an effect resumes on the main thread
        // as under Android's main dispatcher; the test rule resumes it unconfined, and on OkHttp's
        // thread it could run a frame there while the test clock moves.
        val http = ApiClient::class.java.getDeclaredField("http").apply { isAccessible = true }.get(null) as OkHttpClient
        Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }
            .set(http.dispatcher, MoreExecutors.newDirectExecutorService())
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 20_000) = rule.waitUntil(timeout) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    companion object {
        val panel: PanelServer by lazy { PanelServer().start() }
        private val serial = AtomicInteger()
    }
}
