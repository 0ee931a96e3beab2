package com.evsanor.xhh

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.AndroidComposeUiTestEnvironment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.TestMonotonicFrameClock
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.data.VpnUsage
import com.evsanor.xhh.network.ApiClient
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.CoroutineDispatcher
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import panel.PanelServer
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

/** Starts MainActivity as the launcher does, against the panel stand-in on this machine. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** A fresh panel user; a sponsor only when the test buys it the card. */
    fun newUser(sponsor: Boolean = false): String =
        "u${serial.incrementAndGet()}".also { panel.addUser(it, "secret1"); if (sponsor) panel.makeSponsor(it, 30) }

    @OptIn(ExperimentalTestApi::class)
    fun launch(user: String? = null): ActivityScenario<MainActivity> {
        ctx.getSharedPreferences("xhh_prefs", Context.MODE_PRIVATE).edit().clear()
            .putString("panel_base", panel.url).apply()
        TokenManager.init(ctx)
        if (user != null) { TokenManager.token = panel.token(user); TokenManager.username = user }
        SponsorStore.reset(); VpnUsage.reset()
        // Effects resume on the main thread, as under Android's main dispatcher: the test rule resumes
        // them unconfined, on the thread that answered, where they could run a frame while the test
        // clock moves. The panel's answer comes on the thread that asked; what ends on another
        // thread, such as Dispatchers.IO, goes on in the main thread's queue.
        val http = ApiClient::class.java.getDeclaredField("http").apply { isAccessible = true }.get(null) as OkHttpClient
        Dispatcher::class.java.getDeclaredField("executorServiceOrNull").apply { isAccessible = true }
            .set(http.dispatcher, MoreExecutors.newDirectExecutorService())
        var held: Any = rule
        for ((owner, name) in listOf(AndroidComposeTestRule::class.java to "environment",
            AndroidComposeUiTestEnvironment::class.java to "frameClock", TestMonotonicFrameClock::class.java to "frameDeferringInterceptor"))
            held = owner.getDeclaredField(name).apply { isAccessible = true }.get(held)
        held.javaClass.getDeclaredField("parentDispatcher").apply { isAccessible = true }.set(held, OnMain(Handler(Looper.getMainLooper())))
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun waitText(text: String, substring: Boolean = false, timeout: Long = 20_000) = rule.waitUntil(timeout) {
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    private class OnMain(val main: Handler) : CoroutineDispatcher() {
        override fun dispatch(context: CoroutineContext, block: Runnable) {
            if (Looper.myLooper() == main.looper) block.run() else main.post(block)
        }
    }

    companion object {
        val panel: PanelServer by lazy { PanelServer().start() }
        private val serial = AtomicInteger()
    }
}
