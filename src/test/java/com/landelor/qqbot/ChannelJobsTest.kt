/*
 * Runs the channel and operations screens through the real UI and checks what lands in the stub
 * backend: the hub listing, WeCom settings and licence grants, the personal WeChat self-check and
 * log clearing, live-monitor seats, and group member mute and kick. Every test logs in from the
 * login page, walks the tabs by visible text, then reads the stub's JSON under
 * `synchronized(server)`. Admin-only actions use the admin account; the other tests use the demo
 * account. `waitStub` polls stub state for writes that arrive on the server thread after the UI
 * has already moved on.
 */
package com.landelor.qqbot

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.landelor.qqbot.stub.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 渠道与运维、企业微信、个人微信、直播监控、群成员（J26–J30），从登录页经界面操作，对照替身里的数据。 */
class ChannelJobsTest : JobTestBase() {

    /**
     * Waits for the text to appear, then scrolls to the first matching node and clicks it, so
     * targets further down a scrollable page can be reached.
     */
    private fun click(text: String) { waitForText(text); rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }

    /**
     * Does not scroll and does not wait for the text, only for idle; it is used for bottom tabs
     * that are already on screen after login.
     */
    private fun press(text: String) { rule.waitForIdle(); rule.onAllNodesWithText(text).onFirst().performClick() }

    /**
     * Evaluates the condition while holding the server lock, the same lock every direct stub read
     * in these tests uses, and retries until it holds or `waitFor` times out.
     */
    private fun waitStub(cond: () -> Boolean) = waitFor { synchronized(server) { cond() } }

    /**
     * Opens the channel hub by logging in, going to the features tab and choosing the channel
     * entry; the QQ access heading marks that the hub has loaded.
     */
    private fun openHub(user: String = "demo", pass: String = "demo123") {
        login(user, pass); press("功能")
        click("渠道与运维")
        waitForText("QQ 接入方式")
    }

    @Test fun hubListsModulesAndGrants() { // J26
        openHub()
        waitForText("QQ 机器人接入")
        waitForText("企业微信")
        waitForText("演示交流群 · 123456")
        waitForText("未生效")
        // The demo account holds no channel grants, so no "已授权" label may appear anywhere in the
        // tree.
        assertTrue(rule.onAllNodesWithText("已授权").fetchSemanticsNodes().isEmpty())
    }

    @Test fun wecomSettingsSavedRedeemRefusedAdminGrantsAndChecks() { // J27
        openHub("admin", "admin123")
        click("企业微信")
        waitForText("启用企业微信渠道")
        rule.onNodeWithText("企业 ID（CorpId）").performScrollTo().performTextInput("ww0123")
        rule.onNodeWithText("回调 Token（Token）").performScrollTo().performTextInput("tok1")
        click("保存设置")
        waitForText("企业微信渠道设置已保存")
        // The save toast can appear before the stub finishes writing, so the test polls until the
        // stored corpId matches what was typed.
        waitStub { server.obj("wecom").getJSONObject("conf").optString("corpId") == "ww0123" }
        click("重新加载配置")
        // After a reload the field must show the value read back from the server, not only the
        // text still held in the form.
        waitForText("ww0123")
        rule.onNodeWithText("EC- 开头卡密").performScrollTo().performTextInput("EC-TEST-0001")
        click("立即兑换")
        waitForText("卡密无效或已被使用")
        // The admin grants 30 days directly; the grant list must then hold exactly one entry with
        // a positive expiry.
        click("30天")
        waitStub { server.obj("wecom").getJSONArray("grants").objects().single().optLong("expireAt") > 0 }
        waitForText("已授权 30 天", substring = true)
        click("自检")
        waitForText("渠道自检结果")
    }

    @Test fun wxSelfcheckShowsResult() { // J28
        openHub()
        click("个人微信")
        click("一键自检")
        waitForText("上报链路自检：4 项中通过 2 项", substring = true)
        waitForText("abz 群映射")
        click("清空日志")
        waitForText("暂无上报记录。")
        assertEquals(0, synchronized(server) { server.obj("wx").getJSONArray("logs").length() })
    }

    @Test fun liveSeatRefusedWithoutGrantThenAdminGrants() { // J29
        openHub("admin", "admin123")
        click("直播监控")
        waitForText("新建席位")
        click("兑换")
        waitForText("请输入 LV- 卡密")
        rule.onNodeWithText("主播名称").performScrollTo().performTextInput("阿强")
        click("创建席位")
        waitForText("该群未开通直播监控，请先用 LV- 卡密开通")
        // The refused create must not add a seat, so the count stays at the one seat that existed
        // before.
        assertEquals(1, synchronized(server) { server.obj("live").getJSONArray("seats").length() })
        // 管理员直接开通：存下所选的 30 天
        click("重试")
        click("开通")
        waitForText("授权已开通")
        val exp = synchronized(server) { server.obj("live").getJSONArray("grants").objects().single { it.optString("no") == "123456" }.optLong("expireAt") }
        // Expiry is in seconds. If the grant was written a few seconds ago, exp − now is just
        // under 30 days, e.g. 2591995; adding 60 gives 2592055, and integer division by 86400
        // gives 30.
        assertEquals(30L, (exp - System.currentTimeMillis() / 1000 + 60) / 86400)
        // 授权在期内：席位可建
        click("创建席位")
        // With the grant in force, the same create call now adds a second seat.
        waitFor { synchronized(server) { server.obj("live").getJSONArray("seats").length() } == 2 }
    }

    /**
     * Opens group member management from the profile tab and loads the member list; member 20001
     * appearing shows that the load finished.
     */
    private fun loadMembers() {
        login(); press("我的")
        click("群成员管理")
        click("加载成员")
        waitForText("路人甲 (20001)")
    }

    @Test fun memberMutedForTenMinutes() { // J30
        loadMembers()
        // Clicks the second node labelled "禁言"; the assertion below expects this mute to be
        // applied to member 20001.
        rule.onAllNodesWithText("禁言")[1].performScrollTo().performClick()
        waitForText("已禁言 10 分钟")
        // Reads the member back from the stub and expects the recorded mute length to be 10
        // minutes.
        val m = synchronized(server) { server.arr("members").objects().first { it.optString("qq") == "20001" } }
        assertEquals(10, m.optInt("muteMinutes"))
    }

    @Test fun kickConfirmStaysWithItsMember() { // J30
        loadMembers()
        // Opens the kick confirmation for the first member in the list.
        rule.onAllNodesWithText("移出")[0].performScrollTo().performClick()
        waitForText("确认移出该成员？")
        // Typing a search changes the visible list to another member; the confirmation must then
        // be gone, so it cannot be applied to a member other than the one it was opened for.
        rule.onNodeWithText("搜索").performTextInput("小明")
        waitForText("小明 (20002)")
        rule.onAllNodesWithText("确认移出该成员？").assertCountEquals(0)
    }
}
