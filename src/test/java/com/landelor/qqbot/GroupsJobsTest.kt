/*
 * Exercises the main tabs and group licensing through the UI: the dashboard counts, enabling and
 * disabling groups, binding a bot to a group, deleting a group, opening a group with a card,
 * renewal, feature switches and a profile row. Group state is read back from the stub's `groups`
 * data with `group(no)`, and writes that arrive later are polled with `waitStub`. The local
 * `click` waits until its target is enabled, because buttons are disabled while a page refreshes.
 */
package com.landelor.qqbot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.landelor.qqbot.stub.data
import com.landelor.qqbot.stub.objects
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** 主 Tab 与群授权（J12、J14–J19、J43、J61），从登录页经界面操作，对照替身里的数据。 */
class GroupsJobsTest : JobTestBase() {

    /**
     * Returns the stub group with this number, or null when there is none; callers that poll it do
     * so under the server lock through `waitStub`.
     */
    private fun group(no: String) = server.data("groups").objects().firstOrNull { it.optString("no") == no }

    /** 等它可点（页面刷新时按钮会暂时禁用），再滚到该处点击。 */
    private fun click(text: String) {
        // Polls until a node with this text exists and does not carry the Disabled property; with
        // no node yet, `let` yields null and the check is false.
        waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().firstOrNull()?.let { SemanticsProperties.Disabled !in it.config } == true }
        rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    private fun tab(label: String) { rule.waitForIdle(); rule.onAllNodesWithText(label).onFirst().performClick() }

    private fun waitStub(cond: () -> Boolean) = waitFor { synchronized(server) { cond() } }

    @Test fun dashboardShowsSeedCounts() { // J12
        // 两条更新的消息存在最后：最近消息取最新的三条
        synchronized(server) { (0..1).forEach { server.data("messages").put(JSONObject().put("groupNo", "123456").put("content", "新消息$it").put("time", "2026-01-03 10:0$it:00")) } }
        login()
        waitForText("在线机器人")
        // Two bots are online out of two.
        waitForText("2/2")
        waitForText("新消息1")
        // "新消息1" is the newest message and "你好呀" must still be among the latest three shown.
        waitForText("你好呀")
    }

    @Test fun toggleGroupFlipsInStandIn() { // J14
        login(); tab("群组")
        waitForText("2 个群授权已到期")
        // The second group switch belongs to 654321; an expired group cannot be turned on, so the
        // stub must keep it disabled.
        rule.onAllNodesWithContentDescription("启用群服务")[1].performScrollTo().performClick()
        waitForText("群授权已到期，请续费后再启用")
        assertFalse(synchronized(server) { group("654321")!!.optBoolean("enabled") })
        // The first switch turns group 123456 off; turning a group off is allowed even though its
        // licence has expired.
        rule.onAllNodesWithContentDescription("启用群服务")[0].performScrollTo().performClick()
        waitStub { !group("123456")!!.optBoolean("enabled") }
        waitForText("群服务已停用")
    }

    @Test fun groupDetailBindsBot() { // J15
        login(); tab("群组")
        waitForText("演示交流群")
        click("查看详情")
        waitForText("绑定机器人")
        click("官方机器人")
        // Choosing the official bot stores botId "2" on group 123456.
        waitStub { group("123456")!!.optString("botId") == "2" }
        waitForText("88 人 · 官方机器人")
    }

    @Test fun groupDetailDeletesGroup() { // J15
        login(); tab("群组")
        waitForText("演示交流群")
        click("查看详情")
        click("删除该群")
        click("删除")
        // Deletion removes the group from the stub entirely.
        waitStub { group("123456") == null }
        waitForText("群已删除")
    }

    @Test fun openGroupWithCardIsRefused() { // J16
        login(); tab("群组")
        rule.onNodeWithContentDescription("开通群").performClick()
        click("群管小助手")
        rule.onNodeWithText("群号").performTextInput("777777")
        rule.onNodeWithText("开通卡密").performTextInput("QB-TEST-0001")
        click("确认开通")
        waitForText("卡密无效或已被使用")
        // A refused card must not create the group.
        assertEquals(null, group("777777"))
    }

    @Test fun licenseOverviewListsSeedGroups() { // J17
        login(); tab("群组")
        click("去续费")
        waitForText("群授权总览")
        waitForText("2 个群")
        waitForText("演示交流群（123456）")
        waitForText("已到期 · 2025-12-31 · 群管小助手")
        // 签到系统未开通（me.gameSignActive）：显示 SG- 卡密兑换，卡密被拒
        rule.onNodeWithText("签到系统卡密").performScrollTo().performTextInput("SG-TEST-0001")
        waitFor { runCatching { rule.onNodeWithText("兑换开通").assertIsEnabled() }.isSuccess } // 授权页加载中按钮停用
        click("兑换开通")
        waitForText("卡密无效或已被使用")
    }

    @Test fun renewChecksEmptyCodeThenShowsRefusal() { // J18
        login(); tab("群组")
        click("去续费")
        waitForText("演示交流群（123456）")
        click("续费")
        waitForText("续费卡密")
        // The confirm button stays disabled while the code field is empty.
        rule.onNodeWithText("确认续费").assertIsNotEnabled()
        rule.onNodeWithText("续费卡密").performTextInput("qb-abc")
        click("确认续费")
        waitForText("卡密无效或已被使用")
        // A refused renewal leaves the stored expiry at its seed value.
        assertEquals(1767139200L, group("123456")!!.optLong("expireAt"))
    }

    @Test fun featureSwitchOffSavesCollection() { // J19
        login(); tab("功能")
        val sw = rule.onNodeWithContentDescription("关键词自动回复开关")
        sw.performScrollTo().performClick()
        // Switching the feature off in the default group disables every stored rule.
        waitStub { server.data("rules").objects().none { it.optBoolean("enabled") } }
        waitForText("「关键词自动回复」已停用")
        // Waits until the switch shows off before clicking again, so the second click turns it
        // back on.
        waitFor { runCatching { sw.assertIsOff() }.isSuccess }
        sw.performScrollTo().performClick()
        waitStub { server.data("rules").objects().all { it.optBoolean("enabled") } }
        waitForText("「关键词自动回复」已启用")
    }

    @Test fun featureSwitchInPickedGroupLeavesOthers() { // J19
        // Adds a second, enabled rule for group 654321 after the seed rule, so the order in the
        // rule list is known.
        synchronized(server) { server.data("rules").put(JSONObject().put("id", "r2").put("groupNo", "654321").put("keyword", "早").put("enabled", true)) }
        login(); tab("功能")
        click("测试二群")
        val sw = rule.onNodeWithContentDescription("关键词自动回复开关")
        sw.performScrollTo().performClick()
        waitForText("「关键词自动回复」已停用")
        // Only the rule of the picked group 654321 turns off; the seed rule for 123456 stays
        // enabled.
        waitStub { server.data("rules").objects().map { it.optBoolean("enabled") } == listOf(true, false) }
        waitFor { runCatching { sw.assertIsOff() }.isSuccess }
    }

    @Test fun profileRowOpensItsPage() { // J43
        login(); tab("我的")
        click("修改密码")
        waitForText("原密码")
    }

    /**
     * The redeem sheet is opened from the profile editor; a refused card shows the standard
     * refusal text.
     */
    @Test fun redeemSheetShowsRefusal() { // J61
        login(); tab("我的")
        click("编辑资料")
        click("领取卡密")
        waitForText("立即领取")
        rule.onNodeWithText("充值卡密").performTextInput("CZ-0001")
        rule.onNodeWithText("立即领取").performClick()
        waitForText("卡密无效或已被使用")
    }
}
