/*
 * Hosts the app's Compose UI and switches between the login and main screens on one remembered
 * flag. Token and key stores are set up before composition. Logging out from the main screen and
 * an unauthorized event both clear the same three stores.
 */
package com.evsanor.xhh

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.evsanor.xhh.data.SponsorStore
import com.evsanor.xhh.data.TokenManager
import com.evsanor.xhh.data.VpnUsage
import com.evsanor.xhh.data.WgKeys
import com.evsanor.xhh.network.AuthEvents
import com.evsanor.xhh.ui.LoginScreen
import com.evsanor.xhh.ui.theme.XhhTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // TokenManager must be initialised before setContent, since the first composition reads
        // isLoggedIn.
        TokenManager.init(this)
        WgKeys.init(this)
        setContent {
            XhhTheme {
                // Seeded once from the stored login state; later changes come only from the
                // callbacks below.
                var loggedIn by remember { mutableStateOf(TokenManager.isLoggedIn) }
                DisposableEffect(Unit) {
                    AuthEvents.onUnauthorized = {
                        if (loggedIn) {
                            TokenManager.clear()
                            SponsorStore.reset()
                            VpnUsage.reset()
                            loggedIn = false
                            Toast.makeText(this@MainActivity, "登录已过期，请重新登录", Toast.LENGTH_LONG).show()
                        }
                    }
                    // Clearing the global hook on dispose keeps it from holding this activity
                    // after it leaves composition.
                    onDispose { AuthEvents.onUnauthorized = null }
                }
                if (loggedIn) {
                    MainScreen {
                        TokenManager.clear()
                        SponsorStore.reset()
                        VpnUsage.reset()
                        loggedIn = false
                    }
                } else {
                    LoginScreen { loggedIn = true }
                }
            }
        }
    }
}
