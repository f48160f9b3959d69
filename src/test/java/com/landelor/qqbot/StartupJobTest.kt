/*
 * Checks startup against the stub: the site's switches are read, and the splash ad shows once per
 * session and can be skipped. The test skips the splash, expects the SMS login entry enabled by
 * the status flags, logs in and out, and confirms the splash does not play again.
 */
package com.landelor.qqbot

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Test

/** 启动（J01）：连接替身、读站点开关，开屏本次会话只播一次。 */
class StartupJobTest : JobTestBase() {
    /**
     * Runs after the base class has built `server`, but before the rule launches the activity, so
     * the app finds the splash enabled in the stub.
     */
    init {
        server.obj("splash").put("enabled", true)
    }

    /**
     * Counts the skip-ad buttons currently in the tree; zero means the splash is not showing.
     */
    private fun splashCount() = rule.onAllNodesWithContentDescription("跳过广告").fetchSemanticsNodes().size

    @Test fun splashPlaysOnceThenLogin() { // J01
        waitForText("跳过", substring = true)
        rule.onNodeWithContentDescription("跳过广告").performClick()
        waitFor { splashCount() == 0 }
        // smsEnabled 来自 status：登录卡片多出短信登录入口
        waitForText("手机")
        login()
        rule.onAllNodesWithText("我的").onFirst().performClick()
        rule.onAllNodesWithText("退出登录").onFirst().performScrollTo().performClick()
        waitForText("账号登录")
        // Returning to login after logout must not bring the splash back.
        assertEquals(0, splashCount())
    }
}
