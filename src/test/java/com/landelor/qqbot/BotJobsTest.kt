/*
 * Exercises bot instances, bot status, game zones, the SMS channel diagnosis and QR ticket login
 * through the UI, reading server state under its lock. The local click waits for any clickable
 * match and then fires the OnClick semantics action instead of a touch gesture. Timing checks hold
 * the server lock while sleeping 500 ms, so the app's requests are delayed by that long. shownMs
 * then collects every displayed value ending in " ms".
 */
package com.landelor.qqbot

import android.Manifest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.landelor.qqbot.stub.issueQrTicket
import com.landelor.qqbot.stub.objects
import com.landelor.qqbot.stub.zonesOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** 机器人与接入（J51 实例、J52 状态、J53 游戏分区、J56 短信通道、J57 扫码登录），经界面操作并对照替身。 */
class BotJobsTest : JobTestBase() {

    private fun button(text: String) = rule.onAllNodes(hasText(text) and hasClickAction())

    private fun click(text: String) {
        waitFor { button(text).fetchSemanticsNodes().isNotEmpty() }
        // Invokes the node's click handler directly, so the click does not depend on the node
        // lying inside visible bounds.
        button(text).onFirst().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun waitStub(cond: () -> Boolean) = waitFor { synchronized(server) { cond() } }

    /**
     * Bots are nested under data.bots rather than kept in a top-level array.
     */
    private fun bots() = synchronized(server) { server.obj("data").getJSONArray("bots").objects() }

    private fun open(user: String, pass: String, tab: String, vararg path: String) {
        login(user, pass)
        rule.onAllNodesWithText(tab).onFirst().performClick()
        // Each path label is awaited and then clicked in order, for example 机器人配置 and then ＋
        // 添加机器人.
        path.forEach { waitForText(it); click(it) }
    }

    @Test fun addThenDeleteBot() { // J51
        open("admin", "admin123", "功能", "机器人配置", "＋ 添加机器人")
        click("OneBot v11")
        click("创建机器人")
        waitForText("请填写机器人昵称")
        rule.onNodeWithText("机器人昵称").performTextInput("测试机器人")
        rule.onNodeWithText("机器人 QQ 号").performTextInput("12345678")
        click("创建机器人")
        // The seed holds two bots, so a successful create gives three, with the new bot last.
        waitStub { bots().size == 3 }
        waitForText("测试机器人")
        assertEquals("12345678", bots().last().getString("qq"))
        waitFor { button("删除").fetchSemanticsNodes().isNotEmpty() }
        // The last 删除 is taken to belong to the newly added bot.
        button("删除").onLast().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        click("确认删除")
        waitStub { bots().size == 2 }
        waitFor { rule.onAllNodesWithText("测试机器人").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun testBotReportsSettings() { // J51
        open("admin", "admin123", "功能", "机器人配置")
        click("测试连接")
        waitForText("「群管小助手」配置完整", substring = true)
        // Testing a bot must record lastTestAt on the first bot.
        waitStub { bots()[0].has("lastTestAt") }
    }

    @Test fun botStatus() { // J52
        open("admin", "admin123", "我的", "机器人账号")
        waitForText(bots()[0].getString("nick"))
        waitForText("● 已连接")
    }

    @Test fun gameZoneNeedsSignSystem() { // J53
        open("demo", "demo123", "功能", "签到系统", "游戏空间")
        waitForText("开通签到系统")
        // Without the sign system, adding zones is disabled and saving an edit is refused, so the
        // zone name on the server must stay unchanged.
        rule.onNodeWithText("＋ 新增分区").assertIsNotEnabled()
        click("编辑")
        rule.onNodeWithText("分区名称").performTextReplacement("一区 · 改名")
        click("保存分区")
        waitForText("请先兑换签到系统卡密")
        assertEquals("一区 · 勇者大陆", synchronized(server) { server.zonesOf(server.account("demo")!!).objects().single().getString("name") })
    }

    /** 界面上形如「N ms」的耗时值。 */
    private fun shownMs() = rule.onAllNodes(hasText(" ms", substring = true)).fetchSemanticsNodes()
        .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.removeSuffix(" ms")?.toIntOrNull() }

    @Test fun smsDiagnosis() { // J56
        open("admin", "admin123", "我的")
        // 替身忙 0.5 秒：余额接口耗时与本次通道耗时都按替身实测
        synchronized(server) { click("短信通道"); repeat(5) { rule.mainClock.advanceTimeByFrame(); rule.waitForIdle() }; Thread.sleep(500) }
        waitFor { shownMs().size == 1 }
        // The phone number goes into the second editable field.
        rule.onAllNodes(hasSetTextAction())[1].performScrollTo().performTextInput("13800138000")
        synchronized(server) { click("发送对照短信"); Thread.sleep(500) }
        waitForText("即时扣费 · 快速通道")
        waitStub { server.log.any { it.startsWith("SMS -> 13800138000") } }
        // Exactly two values must be shown, and each must be at least 250 ms given the 500 ms
        // holds. The list is included in the failure message.
        assertTrue(shownMs().toString(), shownMs().size == 2 && shownMs().all { it >= 250 })
    }

    @Test fun qrTicketConfirmed() { // J57
        // Issues two tickets up front: the app cancels the first and confirms the second.
        val (cancelled, ticket) = synchronized(server) { server.issueQrTicket() to server.issueQrTicket() }
        fun status(t: String) = synchronized(server) { server.obj("qrTickets").getJSONObject(t).getString("status") }
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.CAMERA)  // 相机在此不可用：跳过权限弹窗，走手动输入
        open("demo", "demo123", "首页", "扫码登录", "扫码识别不了？手动输入票据")
        // This interaction is resolved again on each action, so it can be reused after returning
        // to manual entry.
        val field = rule.onAllNodes(hasSetTextAction()).onLast()
        field.performTextInput("not-a-ticket")
        click("提交登录")
        waitForText("未识别到登录凭证", substring = true)
        field.performTextReplacement(cancelled)
        click("提交登录")
        waitForText("demo") // 账号：票据上的账号
        click("取消，重新识别")
        // Cancelling from the app must mark the first ticket cancelled on the server.
        waitFor { status(cancelled) == "cancelled" }
        click("扫码识别不了？手动输入票据")
        field.performTextReplacement(ticket)
        click("提交登录")
        waitForText("已识别待登录账号")
        // A substring match is used because the confirm button's text contains more than 确认登录.
        rule.onAllNodes(hasText("确认登录", substring = true) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
        waitStub { server.obj("qrTickets").getJSONObject(ticket).getString("status") == "confirmed" }
        waitForText("已确认登录", substring = true)
    }
}
