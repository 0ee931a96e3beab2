package com.evsanor.xhh

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import panel.PanelServer
import java.io.File

/**
 * The start: the panel stand-in on this machine, the panel address setting pointed at it, and
 * MainActivity launched in Robolectric, its host, as the launcher would. What the window shows is
 * written to target/start.png. Run by `mvn test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val panel = PanelServer().start()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("xhh_prefs", Context.MODE_PRIVATE)
            .edit().putString("panel_base", panel.url).apply()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForIdle()
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
        println("Panel stand-in at ${panel.url}; the window is in target/start.png")
        panel.stop()
    }
}
