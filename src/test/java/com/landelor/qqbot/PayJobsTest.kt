/*
 * Tests online purchase and the order list against a billing stub that always leaves orders
 * pending; a test marks an order paid itself by editing `payOrders`. `openBuy` reaches the
 * purchase page and `buy` pays and returns the single new order number. Later refreshes must show
 * the delivery: a generated card code for a normal item, or an extended sign-system licence for
 * the sign item that leaves the group licence unchanged. The local `click` only matches nodes that
 * are clickable, which avoids plain labels with the same text.
 */
package com.landelor.qqbot

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.landelor.qqbot.stub.data
import com.landelor.qqbot.stub.objects
import com.landelor.qqbot.stub.signActive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** 在线购买与我的订单（J24、J25）：计费替身里的订单一律待支付，只有测试把它改成已支付。 */
class PayJobsTest : JobTestBase() {

    /**
     * Takes the current order list from the stub under the server lock.
     */
    private fun orders() = synchronized(server) { server.arr("payOrders").objects() }

    /**
     * Matches nodes whose whole text equals `text` and that have a click action.
     */
    private fun buttons(text: String) = rule.onAllNodes(hasText(text) and hasClickAction())

    private fun button(text: String) = buttons(text).onFirst()

    /** 可滚动页面里先滚到该处；对话框、顶栏里的按钮直接点。 */
    private fun click(text: String) {
        waitFor { buttons(text).fetchSemanticsNodes().isNotEmpty() }
        button(text).let { runCatching { it.performScrollTo() }; it.performClick() }
    }

    private fun openBuy() {
        login()
        rule.onAllNodesWithText("功能").onFirst().performClick()
        click("在线购买")
        waitForText("选择购买项目")
    }

    private fun buy(): String {
        click("立即支付")
        waitFor { orders().size == 1 }
        // Exactly one order exists at this point; its number is what the order list must show.
        return orders()[0].optString("orderNo")
    }

    @Test fun orderStaysUnpaidAndShowsInMyOrders() { // J24, J25
        openBuy()
        val no = buy()
        waitForText("待支付")
        assertEquals("pending", orders()[0].optString("status"))
        // The default item is charged 1990.
        assertEquals(1990, orders()[0].optInt("amount"))
        click("我的订单")
        waitForText(no)
        waitForText("待支付")
    }

    @Test fun paidOrderIsDelivered() { // J24
        openBuy()
        buy()
        // Marks the order paid, something only the test does; the app learns of it on its next
        // refresh.
        synchronized(server) { server.arr("payOrders").getJSONObject(0).put("status", "paid") }
        waitForText("刷新")
        click("刷新")
        waitForText("● 发放成功")
        // After a refresh the paid order moves to shipped, and its delivery carries a card code.
        assertEquals("shipped", orders()[0].optString("status"))
        val code = orders()[0].getJSONObject("deliver").optString("cardCode")
        waitForText(code)
        // The delivered card code must exist exactly once among the stub's cards.
        assertEquals(1, synchronized(server) { server.arr("cards").objects().count { it.optString("code") == code } })
    }

    @Test fun paidSignOrderExtendsOnlyTheSignSystem() { // J24, J17, J39
        openBuy()
        click("签到系统")
        // The group option is clicked through its semantics action, so it needn't be scrolled into
        // view.
        button("演示交流群（123456）").performSemanticsAction(SemanticsActions.OnClick)
        buy()
        synchronized(server) { server.arr("payOrders").getJSONObject(0).put("status", "paid") }
        click("刷新")
        waitForText("签到系统授权已延长 30 天")
        // The sign-system licence of the demo account is active after delivery.
        assertTrue(synchronized(server) { server.signActive(server.account("demo")!!) })
        // The group's own licence expiry keeps its seed value, so only the sign system was
        // extended.
        assertEquals(1767139200L, synchronized(server) { server.data("groups").objects().first { it.optString("no") == "123456" }.optLong("expireAt") })
        // 授权页按 me.gameSignActive：刷新后不再要求兑换签到系统卡密
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onAllNodesWithText("群组").onFirst().performClick()
        rule.onNodeWithContentDescription("刷新群列表").performClick()
        click("去续费")
        waitForText("群授权总览")
        // Once the licence is active, the licence page no longer offers the sign-system
        // activation.
        waitFor { rule.onAllNodesWithText("开通签到系统").fetchSemanticsNodes().isEmpty() }
        // 签到系统在期内：排行榜直接打开即可查询（J39）
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onAllNodesWithText("功能").onFirst().performClick()
        click("等级排行榜")
        click("🔍 查询排行")
        waitForText("共 2 名", substring = true)
    }

    @Test fun renewNeedsAGroup() { // J24
        openBuy()
        click("群授权续费")
        // Pay stays disabled until a group is picked for the renewal.
        button("立即支付").assertIsNotEnabled()
        // 群选项在横向滚动行里：直接触发点击语义，不依赖它是否在可视区域内
        button("演示交流群（123456）").performSemanticsAction(SemanticsActions.OnClick)
        waitFor { runCatching { button("立即支付").assertIsEnabled() }.isSuccess }
        // Picking a group does not create an order.
        assertEquals(0, orders().size)
    }
}
