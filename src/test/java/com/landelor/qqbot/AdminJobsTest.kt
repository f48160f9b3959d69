/*
 * Signs in as the seeded admin and drives the tools for cards, card batches, coupons, per-user
 * discounts and the security self-check. Each step is confirmed both on screen and in the stub
 * server's arrays. Each test starts with open, which signs in and then navigates to a tab and one
 * entry. The local click waits until the first clickable match is enabled, because pages disable
 * buttons while loading. waitStub and list read server data only under the server lock.
 */
package com.landelor.qqbot

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.landelor.qqbot.stub.objects
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

/** 管理员工具（J34 卡密、J35 优惠码、J41 专属折扣、J42 安全自检），以种子管理员经界面操作，对照替身里的数据。 */
class AdminJobsTest : JobTestBase() {

    /**
     * Takes a snapshot of one top-level server array as a list of objects.
     */
    private fun list(key: String) = synchronized(server) { server.arr(key).objects() }

    /** 可点击且带该文字的节点（跳过同名的标题 / 统计格）。 */
    private fun button(text: String) = rule.onAllNodes(hasText(text) and hasClickAction())

    /** 等按钮可点（页面加载时会暂时禁用）；可滚动页面里先滚到该处；对话框、顶栏里的按钮直接点。 */
    private fun click(text: String) {
        // Only the first match is checked and later clicked. A node without the Disabled property
        // counts as ready, and an empty match list keeps the wait going.
        waitFor { button(text).fetchSemanticsNodes().firstOrNull()?.let { SemanticsProperties.Disabled !in it.config } == true }
        button(text).onFirst().let { runCatching { it.performScrollTo() }; it.performClick() }
    }

    private fun waitStub(cond: () -> Boolean) = waitFor { synchronized(server) { cond() } }

    private fun open(tab: String, entry: String) {
        login("admin", "admin123")
        rule.onAllNodesWithText(tab).onFirst().performClick()
        click(entry)
    }

    @Test fun generateThreeCards() { // J34
        open("我的", "卡密管理")
        waitForText("生成新卡密")
        // Starting from an empty card array, generating 3 must leave exactly 3 cards on the
        // server, and every code must be shown.
        rule.onNodeWithText("数量").performTextReplacement("3")
        click("生成卡密")
        waitStub { list("cards").size == 3 }
        waitForText("新生成 3 张")
        list("cards").forEach { waitForText(it.optString("code")) }
        waitForText("卡密列表 · 3 张")
    }

    @Test fun createThenDeleteBatch() { // J34
        open("我的", "卡密管理")
        click("新建批次")
        click("生成批次")
        waitForText("请先填写批次名称")
        // An empty batch name must be refused without creating any batch on the server.
        assertEquals(0, list("batches").size)
        rule.onNodeWithText("批次名称").performTextInput("活动赠卡")
        click("生成批次")
        // A batch created with default settings must add 10 cards.
        waitStub { list("batches").size == 1 && list("cards").size == 10 }
        waitForText("批次明细 · 1 个")
        // The last 删除 is taken to be the batch row's button. Deleting the batch must remove its
        // cards as well.
        button("删除").onLast().performScrollTo().performClick()
        click("确认删除")
        waitStub { list("batches").isEmpty() && list("cards").isEmpty() }
        waitForText("批次明细 · 0 个")
    }

    @Test fun generateThenVoidCoupon() { // J35
        open("我的", "优惠码管理")
        waitForText("0 张优惠码")
        click("展开")
        // The first editable field holds the discount value. A value of 0 must be refused, and no
        // coupon may exist afterwards.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("0")
        click("生成优惠码")
        waitForText("折扣值/立减金额需大于 0")
        assertEquals(0, list("coupons").size)
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("20")
        click("生成优惠码")
        waitStub { list("coupons").size == 1 }
        waitForText("已生成 1 张优惠码", substring = true)
        waitForText(list("coupons")[0].optString("code"))
        click("作废")
        click("确认作废")
        // Voiding keeps the coupon in the array and sets its status to void.
        waitStub { list("coupons")[0].optString("status") == "void" }
        waitForText("优惠码已作废")
    }

    @Test fun addThenDeleteDiscount() { // J41
        open("功能", "用户专属折扣")
        click("新增专属折扣")
        // Field 0 takes the user and field 1 the discount. Saving with only the discount filled
        // must fail.
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[1].performTextInput("80")
        click("保存")
        waitForText("请填写用户与折扣值")
        // Entering 2 in the user field must store the discount for demo, as the assertion below
        // checks.
        fields[0].performTextInput("2")
        click("保存")
        waitStub { list("udisc").size == 1 }
        assertEquals("demo", list("udisc")[0].optString("user"))
        waitForText("80% 折扣 · all")
        click("删除")
        // The first 删除 opens the confirmation, and the last 删除, which is in the dialog, confirms
        // it.
        button("删除").onLast().performScrollTo().performClick()
        waitStub { list("udisc").isEmpty() }
        waitForText("暂无专属折扣", substring = true)
    }

    @Test fun securityCheckFixThenRecheck() { // J42
        open("功能", "安全自检")
        waitForText("仍是初始密码，建议一键生成强密码替换")
        // The fix completes only after 释放令牌. The new admin password is then read from the server;
        // it must differ from admin123 and be shown on screen once.
        click("一键修复")
        waitForText("确认修复：管理员密码")
        click("释放令牌（验证后修复）")
        waitForText("管理员密码已更换", substring = true)
        val pass = synchronized(server) { server.account("admin")!!.optString("pass") }
        assertNotEquals("admin123", pass)
        waitForText("新管理员密码（仅显示这一次，请立即保存）：$pass", substring = true)
        waitForText("已修改")
    }
}
