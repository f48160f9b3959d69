/*
 * Drives login, session refresh, logout and app-wide wiring through the UI, using the stub's
 * session map as the record of who is logged in. One test checks that consent is needed before
 * login, that a wrong password creates no session and that a correct one creates exactly one.
 * Others check that a group list refresh shows data edited in the stub, that logout removes the
 * session, and that emptying the sessions forces a logout. The last test calls the default
 * uncaught-exception handler directly and checks the crash file it writes.
 */
package com.landelor.qqbot

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.landelor.qqbot.stub.data
import com.landelor.qqbot.stub.objects
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 登录、刷新、登出与全局接线（J02、J10、J11、J13、J58–J60、J62），从登录页经界面操作，对照替身。 */
class CoreJobsTest : JobTestBase() {

    /**
     * Scrolls to and clicks the first node with this text without waiting for it; callers wait for
     * the page first where timing matters.
     */
    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()

    private fun tab(label: String) { rule.onAllNodesWithText(label).onFirst().performClick() }

    /**
     * Counts the entries in the stub's session object, read under the server lock.
     */
    private fun sessions() = synchronized(server) { server.obj("sessions").length() }

    @Test fun wrongPasswordShownThenLogin() { // J02
        waitForText("账号登录")
        rule.onNodeWithText("账号").performTextReplacement("demo")
        rule.onNodeWithText("密码").performTextReplacement("nope")
        click("登录")
        // Pressing login before the consent row is ticked only shows the consent prompt.
        waitForText("请先阅读并同意《用户协议》与《隐私政策》")
        agree()
        click("登录")
        waitForText("账号或密码错误")
        // A rejected password must leave the stub with no session.
        assertEquals(0, sessions())
        rule.onNodeWithText("密码").performTextReplacement("demo123")
        click("登录")
        waitForText("我的")
        assertEquals(1, sessions())
    }

    @Test fun loginHelpFollowsServerFlags() { // J10
        waitForText("账号登录")
        click("登录遇到问题？")
        waitForText("登录帮助")
        waitForText("注册相关问题")
    }

    @Test fun policyDocumentOpens() { // J11
        login(); tab("我的")
        click("编辑资料")
        click("用户协议")
        waitForText("本协议是你与本服务运营方", substring = true)
    }

    @Test fun refreshShowsServerChanges() { // J13
        login(); tab("群组")
        waitForText("测试二群")
        // Renames group 654321 directly in the stub; only the refresh button can make the new name
        // appear.
        synchronized(server) { server.data("groups").objects().first { it.optString("no") == "654321" }.put("name", "改名后的群") }
        rule.onNodeWithContentDescription("刷新群列表").performClick()
        waitForText("改名后的群")
    }

    @Test fun logoutEndsServerSession() { // J58
        login(); tab("我的")
        click("退出登录")
        waitForText("账号登录")
        // The logout request may reach the stub after the UI has already shown the login page, so
        // the session count is polled rather than asserted once.
        waitFor { sessions() == 0 }
    }

    @Test fun expiredSessionForcesLogout() { // J59
        login(); tab("功能")
        // Replacing the session map with an empty object invalidates every token, so the next
        // authenticated request made by opening a feature must be refused.
        synchronized(server) { server.db.put("sessions", JSONObject()) }
        click("AI 广告拦截")
        waitForText("账号登录")
        waitForText("登录已失效，请重新登录")
    }

    @Test fun adminRouteShowsGuardToUser() { // J60
        login(); tab("我的")
        click("机器人账号")
        waitForText("无访问权限")
    }

    @Test fun crashIsWrittenToCrashLog() { // J62
        waitForText("账号登录")
        val app = rule.activity.application
        // Calls the app's installed default handler on the test thread with a known exception;
        // `!!` fails the test if no handler is installed.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("测试崩溃"))
        // Expects exactly one report file in the app's crash directory.
        val report = File(app.filesDir, "crash").listFiles()!!.single().readText()
        assertTrue(report.startsWith("appVersion=1.0.0"))
        assertTrue(report.contains("IllegalStateException: 测试崩溃"))
    }
}
