package com.landelor.qqbot

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import org.junit.Test

/**
 * README 的启动命令（`mvn test -Dtest=StartApp`，不在默认测试集里）：替身后端按 stubs/seed.json 启动，
 * MainActivity 在 Robolectric 里运行，用演示账号 demo / demo123 登录，然后打印屏幕上显示的文字。
 */
class StartApp : JobTestBase() {

    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + children.flatMap { it.texts() }

    @Test fun start() {
        login()
        waitForText("我的")
        rule.waitForIdle()
        println("==== 屏幕内容 ====")
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().texts().forEach(::println)
    }
}
