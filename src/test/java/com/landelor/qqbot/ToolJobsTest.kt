/*
 * Runs the operations and tool pages through the UI and checks each result against the stub:
 * connection self-check, read-only view-as preview, cross-group blacklist review, game broadcast
 * codes, news, the renewal ledger, rankings and join gifts. `open` logs in with the given account
 * and follows a path of menu labels from the features tab. The local `click` fires the click
 * semantics action on the first clickable match, so it also reaches items that are off screen or
 * in horizontal rows. Refused licence codes are checked both by the refusal text and by stub state
 * that stays unchanged.
 */
package com.landelor.qqbot

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.landelor.qqbot.stub.objects
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** 运维与工具（J31 自检、J32 只读预览、J33 黑名单、J36 游戏播报、J37 资讯、J38 续费、J39 排行、J40 礼包），经界面操作并对照替身。 */
class ToolJobsTest : JobTestBase() {

    /**
     * The scroll attempt is wrapped in `runCatching` so that nodes with no scrollable ancestor are
     * still clicked through the semantics action.
     */
    private fun click(text: String) = rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)

    private fun waitStub(cond: () -> Boolean) = waitFor { synchronized(server) { cond() } }

    private fun open(user: String, pass: String, vararg path: String) {
        login(user, pass)
        rule.onAllNodesWithText("功能").onFirst().performClick()
        // Each label on the path is waited for before it is clicked, in the order given.
        path.forEach { waitForText(it); click(it) }
    }

    @Test fun connSelfcheck() { // J31
        open("admin", "admin123", "渠道与运维", "连接自检")
        val bots = synchronized(server) { server.obj("data").getJSONArray("bots").length() }
        // Expects every bot in the stub to be reported online, e.g. "2 / 2 在线" when the stub holds
        // two bots.
        waitForText("$bots / $bots 在线")
        waitForText("在后台填写钩子 URL")
        waitForText("出口 127.0.0.1")  // 取自这次请求的来源地址
    }

    @Test fun viewAsDemoThenStop() { // J32
        open("admin", "admin123", "渠道与运维", "只读预览其他用户视图")
        waitForText("演示用户")
        click("预览")
        // Starting the preview writes one entry to the stub's view-as map.
        waitStub { server.obj("viewas").length() == 1 }
        // 再次进入：入口的状态查询显示进行中的预览（不与上一次进入时的查询赛跑）
        rule.onNodeWithContentDescription("返回").performClick()
        waitForText("只读预览其他用户视图"); click("只读预览其他用户视图")
        waitForText("当前预览中：demo")
        // The map's values must be exactly the single previewed account "demo".
        assertEquals(listOf("demo"), synchronized(server) { server.obj("viewas").let { v -> v.keys().asSequence().map(v::getString).toList() } })
        click("结束预览")
        // Ending the preview empties the map, and the status line then goes away.
        waitStub { server.obj("viewas").length() == 0 }
        waitFor { rule.onAllNodesWithText("当前预览中：demo").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun approveBlacklistEntry() { // J33
        open("admin", "admin123", "渠道与运维", "跨群黑名单")
        waitForText("待审核（2）")
        click("通过")
        // Approving one entry makes two approved entries in the stub, so one was approved before.
        waitStub { server.arr("gbl").objects().count { it.optString("state") == "approved" } == 2 }
        waitForText("待审核（1）")
        waitForText("已处理（2）")
    }

    @Test fun gameCastCodeRefused() { // J36
        open("demo", "demo123", "游戏播报")
        waitForText("群授权状态")
        click("使用卡密")
        rule.onNodeWithText("卡密").performTextInput("GC-AAAA-BBBB-CCCC")
        rule.onNodeWithText("群号（纯数字）").performTextInput("654321")
        click("提交授权")
        waitForText("卡密无效或已被使用")
        // A refused code must not record a grant for group 654321.
        assertFalse(synchronized(server) { server.obj("gamecast").getJSONObject("grants").has("654321") })
    }

    @Test fun newsArticle() { // J37
        open("demo", "demo123", "资讯中心")
        click("群管后台 5.16 发布".also { waitForText(it) })
        waitForText("本次更新带来扫码登录电脑端", substring = true)
    }

    @Test fun ledgerRecordDue() { // J38
        open("admin", "admin123", "续费管家")
        waitForText("即将到期 · 0 条（共 1 条）")
        click("记一笔")
        // Text fields are picked by position: the second takes the customer name and the fifth the
        // due date.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[1].performTextInput("新客户B")
        // A date outside the yyyy-MM-dd calendar is refused with the format message.
        fields[4].performTextInput("2026/13/40")
        click("保存记录")
        waitForText("到期日期格式应为 yyyy-MM-dd")
        // A due date 10 days from today counts as due soon, raising the due count from 0 to 1.
        val due = LocalDate.now().plusDays(10).toString()
        fields[4].performTextReplacement(due)
        click("保存记录")
        waitStub { server.obj("xufei").getJSONArray("records").length() == 2 }
        waitForText("即将到期 · 1 条（共 2 条）")
        waitForText("新客户B")
        // The stub stores the entered date under `paid` on the second record.
        assertEquals(due, synchronized(server) { server.obj("xufei").getJSONArray("records").getJSONObject(1).getString("paid") })
    }

    @Test fun gameRankTopChars() { // J39
        open("demo", "demo123", "等级排行榜")
        waitForText("一区 · 勇者大陆")
        click("🔍 查询排行")
        // Without a sign-system licence, the ranking query is refused with a request to redeem
        // one.
        waitForText("请先兑换签到系统卡密")
    }

    @Test fun giftImportNeedsGrant() { // J40
        synchronized(server) { server.obj("gift").getJSONArray("codes").getJSONObject(0).put("status", "pending") }  // 已取码、私聊未送达
        open("demo", "demo123", "进群礼包")
        waitForText("待加好友补发（1）")
        waitForText("路人甲")
        click("批量导入礼包码")
        rule.onNode(hasSetTextAction() and hasText("礼包码")).performTextInput("GIFT-A\nGIFT-B")
        click("导入")
        waitForText("该群未开通进群礼包，请先兑换授权")
        // The refused import leaves the gift code list at its single entry.
        assertEquals(1, synchronized(server) { server.obj("gift").getJSONArray("codes").length() })
    }
}
