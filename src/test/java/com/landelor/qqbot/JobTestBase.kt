/*
 * Base for every UI job test: each test instance builds a fresh stub server from
 * `stubs/seed.json`, starts it before `MainActivity` launches and points the app at it through the
 * `qqbot.baseUrl` system property. The rule chain sets the order: the outer resource starts the
 * server and sets the property, the compose rule then launches the activity, and teardown runs the
 * other way round. `login`, `agree`, `waitForText` and `waitFor` are the shared steps; `waitFor`
 * polls in real time because stub replies arrive on real threads.
 */
package com.landelor.qqbot

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import com.landelor.qqbot.stub.FakeAndroidKeyStore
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
    /**
     * JUnit makes a new instance for each test method, so each test gets its own stub loaded from
     * the seed file; the path is relative to the working directory.
     */
    val server = StubServer(File("stubs/seed.json").readText())

    init {
        // Robolectric gives each test a new Application, but lifecycle's AndroidViewModelFactory keeps
        // the first one in a static: without this reset, AppViewModel would read and write the first
        // test's storage and cache dir. The Keystore stand-in is registered before the app starts.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        FakeAndroidKeyStore.install()
    }

    val rule: AndroidComposeTestRule<*, MainActivity> = createAndroidComposeRule<MainActivity>()

    /**
     * The outer rule runs before the compose rule, so the base URL is set before the activity
     * starts, and the server is stopped only after the activity has been torn down.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // `server.start()` returns the port it bound, and the app reaches the stub on
            // localhost at that port.
            System.setProperty("qqbot.baseUrl", "http://127.0.0.1:${server.start()}")
        }

        override fun after() {
            // Clears the property so that it does not carry over into the next test.
            System.clearProperty("qqbot.baseUrl")
            server.stop()
        }
    }).around(rule)

    /** 在登录页输入账号密码并登录，等到主界面出现。 */
    fun login(user: String = "demo", pass: String = "demo123") {
        waitForText("账号登录")
        agree()
        rule.onNodeWithText("账号").performTextReplacement(user)
        rule.onNodeWithText("密码").performTextReplacement(pass)
        rule.onNodeWithText("登录").performScrollTo().performClick()
        // Login counts as done once the login title is gone; a rejected login would keep the title
        // until the wait times out.
        waitFor { rule.onAllNodesWithText("账号登录").fetchSemanticsNodes().isEmpty() }
    }

    /** 勾选登录页的协议同意行（点勾选圈所在的行，不点行内的协议链接）。 */
    fun agree() = rule.onNodeWithText("我已阅读并同意", substring = true).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Searches the unmerged tree so that text inside merged nodes, such as a button's label, still
     * matches; `substring` allows partial matches.
     */
    fun waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 10_000) =
        waitFor(timeoutMs) { rule.onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * 按真实时间等待 [cond]：替身的回复在真实线程上到达，而 Robolectric 下 rule.waitUntil 的超时按
     * 模拟时钟计，可能在回复到达前就超时。每轮推进一帧并让主线程空闲。
     */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean) {
        // With the default 10_000 ms this is 200 rounds, each advancing one frame, going idle,
        // checking and then sleeping 50 ms in real time.
        repeat((timeoutMs / 50).toInt()) {
            rule.mainClock.advanceTimeByFrame()
            rule.waitForIdle()
            if (cond()) return
            Thread.sleep(50)
        }
        // On timeout the full unmerged tree is printed into the failure message, to show what was
        // on screen.
        throw AssertionError("等待超时（${timeoutMs} ms），当前界面：\n" + rule.onRoot(useUnmergedTree = true).printToString())
    }
}
