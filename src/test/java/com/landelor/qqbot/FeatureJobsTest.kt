/*
 * Covers a feature's detail and config screens, the AI assistant and AI ad blocking through the
 * UI, and checks each change against the stub data. `openRules` reaches the keyword auto-reply
 * summary, which the detail and editor tests start from. The AI tests run a connection test, turn
 * the auto-reply switch on and check what is written to the AI log and settings. The ad-blocking
 * tests check that a refused licence code stores nothing and that a cleared number field saves its
 * default.
 */
package com.landelor.qqbot

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.landelor.qqbot.stub.data
import com.landelor.qqbot.stub.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** 功能详情、配置管理、AI 助手、AI 广告拦截（J20–J23），从登录页经界面操作，对照替身里的数据。 */
class FeatureJobsTest : JobTestBase() {

    /**
     * Waits for idle but not for the text, then scrolls to and clicks the first match.
     */
    private fun click(text: String) { rule.waitForIdle(); rule.onAllNodesWithText(text).onFirst().performScrollTo().performClick() }

    private fun press(text: String) { rule.waitForIdle(); rule.onAllNodesWithText(text).onFirst().performClick() }

    private fun waitStub(cond: () -> Boolean) = waitFor { synchronized(server) { cond() } }

    /**
     * Opens the keyword auto-reply feature from the features tab; the summary heading confirms the
     * detail page loaded.
     */
    private fun openRules() {
        login(); press("功能")
        click("关键词自动回复")
        waitForText("配置摘要 · 关键词自动回复")
    }

    @Test fun featureDetailShowsRecords() { // J20
        openRules()
        waitForText("你好呀")
        // The demo data holds one enabled rule, so the summary reads 1 of 1.
        waitForText("1 / 1 条配置已启用")
    }

    @Test fun configEditorAddsKeywordRule() { // J21
        openRules()
        press("打开配置管理")
        waitForText("配置列表 · 1")
        click("添加配置")
        click("保存配置")
        // Saving with the required keyword empty is refused with a field message, and no rule is
        // added.
        waitForText("请填写「触发关键词」")
        rule.onNodeWithText("触发关键词 *").performTextInput("价格")
        click("保存配置")
        waitForText("配置列表 · 2")
        waitForText("价格")
        // The new rule must be stored with group 123456, the group the editor is working on.
        waitStub { server.data("rules").objects().any { it.optString("keyword") == "价格" && it.optString("groupNo") == "123456" } }
    }

    @Test fun aiTestShowsReplyAndSwitchTurnsOn() { // J22
        login(); press("我的")
        click("AI 助手")
        click("测试 AI 连接")
        waitForText("AI 回复：你好，我是 openai / 默认模型", substring = true)
        // The connection test must write exactly one AI call log entry to the stub.
        waitStub { server.data("aiLogs").length() == 1 }
        waitForText("你好，我是 openai / 默认模型，连接正常（最多 500 tokens）")  // 调用记录里的这次测试
        // Waits until the switch is both present and enabled before clicking it.
        waitFor { rule.onAllNodes(hasContentDescription("AI 自动回复开关") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("AI 自动回复开关").performScrollTo().performClick()
        // The switch writes through to `aiSettings.aiEnabled` in the stub.
        waitStub { server.obj("data").getJSONObject("aiSettings").optBoolean("aiEnabled") }
        waitForText("已开启，群内 @ 或关键词触发")
    }

    @Test fun aiAdShowsLicenceGateAndRefusesCode() { // J23
        login(); press("功能")
        click("AI 广告拦截")
        waitForText("未开通")
        rule.onNodeWithText("AI 广告授权码（留空 = 测试版）").performScrollTo().performTextInput("AD-TEST-0001")
        click("续费 / 更换授权码")
        waitForText("卡密无效或已被使用")
        // A refused code must not create a licence entry for the demo account.
        assertNull(synchronized(server) { server.obj("aiAdLicense").optJSONObject("demo") })
    }

    @Test fun aiAdClearedNumberSavesItsDefault() { // J23
        login(); press("功能")
        click("AI 广告拦截")
        click("展开配置")
        // Clears the threshold field completely, leaving no number in it.
        rule.onNodeWithText("判定阈值（0-100）").performScrollTo().performTextClearance()
        click("💾 保存本群配置")
        waitStub { server.data("aiAd").length() == 1 }
        // With the field empty, the saved config takes the threshold 70.
        assertEquals(70, synchronized(server) { server.data("aiAd").getJSONObject(0).getInt("threshold") })
    }
}
