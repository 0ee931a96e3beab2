/*
 * Launching with no user shows the login form, while launching as a new user shows the main screen
 * with its four bottom tabs.
 */
package com.evsanor.xhh

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : AppTest() {
    @Test fun withoutTokenShowsLoginAndWithTokenTheMainScreen() {
        launch().use {
            waitText("面板地址")
            rule.onNodeWithText("登录", useUnmergedTree = true)
        }
        launch(newUser()).use {
            waitText("连接手环")
            listOf("连接", "配置", "加速", "赞助").forEach { rule.onNodeWithText(it).assertExists() }
        }
    }
}
