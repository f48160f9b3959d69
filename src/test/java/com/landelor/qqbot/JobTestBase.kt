package com.landelor.qqbot

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.landelor.qqbot.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * UI 任务测试的基类：每个测试一个新的替身后端（stubs/seed.json），先于 MainActivity 启动，
 * 系统属性 `qqbot.baseUrl` 把 App 指向它；然后经登录页操作界面。
 */
@RunWith(RobolectricTestRunner::class)
abstract class JobTestBase {
    val server = StubServer(File("stubs/seed.json").readText())

    val rule: AndroidComposeTestRule<*, MainActivity> = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            System.setProperty("qqbot.baseUrl", "http://127.0.0.1:${server.start()}")
        }

        override fun after() {
            System.clearProperty("qqbot.baseUrl")
            server.stop()
        }
    }).around(rule)

    /** 在登录页输入账号密码并登录，等到主界面出现。 */
    fun login(user: String = "demo", pass: String = "demo123") {
        waitForText("账号登录")
        rule.onNodeWithText("账号").performTextInput(user)
        rule.onNodeWithText("密码").performTextInput(pass)
        rule.onNodeWithText("登录").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("账号登录").fetchSemanticsNodes().isEmpty() }
    }

    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) {
        rule.waitUntil(timeoutMs) {
            rule.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()
        }
    }
}
