// 测试与演示用的后端替身（stand-in back end）：计费替身——下单、查单、发货、我的订单。订单一律待支付，只有测试代码能把它改成已支付。
package com.landelor.qqbot.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private val GROUP_TYPES = setOf("renew", "sign", "aiad", "live", "gamecast")
private val CHANNEL_LABELS = mapOf("wxpay" to "微信支付", "alipay" to "支付宝", "qj45" to "码支付")

/** 当前账号可见的订单（管理员全部）。 */
private fun Req.order(no: String): JSONObject =
    server.arr("payOrders").objects().firstOrNull { it.optString("orderNo") == no && (isAdmin || it.optString("user") == me.optString("user")) }
        ?: fail("订单不存在", 404)

/** 把授权 [g] 的 expireAt（秒）从未到期的到期日（已到期则从现在）往后延 [days] 天；永久授权不变。返回到期时间。 */
private fun extend(g: JSONObject, days: Int): Long {
    if (g.optBoolean("permanent") || g.optLong("expireAt") == -1L) return g.optLong("expireAt")
    return (maxOf(g.optLong("expireAt"), stubNowSec()) + days * 86400L).also { g.put("expireAt", it) }
}

/** [key] 下的对象，缺失时创建。 */
private fun JSONObject.entry(key: String): JSONObject = optJSONObject(key) ?: JSONObject().also { put(key, it) }

/** 过了有效期仍未支付的订单关闭。 */
private fun JSONObject.expireIfDue(): JSONObject =
    apply { if (optString("status") == "pending" && optLong("expireAt") in 1 until stubNowSec()) put("status", "closed") }

internal fun StubServer.registerPay() {
    handle("pay_public") { JSONObject().put("pay", JSONObject(obj("pay").toString())) }
    handle("pay_create") { req ->
        val pay = obj("pay")
        if (!pay.optBoolean("enabled")) fail("在线支付尚未开放")
        val b = req.body
        val type = pay.optJSONArray("types")?.objects()?.firstOrNull { it.optString("type") == b.optString("type") }
        if (type == null || !type.optBoolean("enabled")) fail("该商品暂未开放")
        val plan = type.optJSONArray("plans")?.objects()?.firstOrNull { it.optString("plan") == b.optString("plan") && it.optInt("fen") > 0 }
            ?: fail("套餐不存在或未定价")
        val channel = b.optString("channel")
        val methods = pay.optJSONArray(mapOf("wxpay" to "wxMethods", "alipay" to "aliMethods", "qj45" to "qj45Methods")[channel] ?: "")
        if (methods == null || (0 until methods.length()).none { methods.optString(it) == b.optString("method") }) fail("支付方式未开放")
        val groupNo = b.optString("groupNo").trim()
        if (type.optString("type") in GROUP_TYPES) {
            if (groupNo.isEmpty()) fail("请选择生效群")
            if (groupsOf(req.me).none { it.optString("no") == groupNo }) fail("群不存在或无权操作")
        }
        // 优惠码：有效、未过期、范围匹配、未超次数
        var amount = plan.optInt("fen")
        val code = b.optString("couponCode").trim()
        if (code.isNotEmpty()) {
            val c = arr("coupons").objects().firstOrNull { it.optString("code") == code } ?: fail("优惠码不存在")
            val used = arr("payOrders").objects().count { it.optString("couponCode") == code && it.optString("user") == req.me.optString("user") && it.optString("status") == "shipped" }
            when {
                c.optString("status") != "active" -> fail("优惠码已作废")
                c.optLong("expireAt") in 1 until stubNowSec() -> fail("优惠码已过期")
                c.optString("scope") != "all" && c.optString("scope") != type.optString("type") -> fail("优惠码不适用于该商品")
                c.optInt("maxUse") > 0 && c.optInt("used") >= c.optInt("maxUse") -> fail("优惠码已用完")
                c.optInt("perUserLimit") > 0 && used >= c.optInt("perUserLimit") -> fail("已达到该优惠码的每人使用次数")
            }
            val off = if (c.optString("kind") == "fixed") c.optInt("value") else amount * c.optInt("value") / 100
            amount = (amount - off).coerceAtLeast(1)
        }
        val now = Date()
        val orderNo = "PO" + SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(now) + (arr("payOrders").length() + 1).toString().padStart(4, '0')
        val order = JSONObject().put("orderNo", orderNo).put("type", type.optString("type")).put("typeLabel", type.optString("label"))
            .put("plan", plan.optString("plan")).put("days", plan.optInt("days")).put("amount", amount).put("original", plan.optInt("fen"))
            .put("channel", channel).put("method", b.optString("method")).put("channelLabel", CHANNEL_LABELS[channel] ?: channel)
            .put("status", "pending").put("createdAt", stubNowText()).put("expireAt", stubNowSec() + pay.optInt("orderTtl", 30) * 60L)
            .put("target", groupNo).put("cardKind", b.optString("cardKind").ifBlank { "group" }).put("couponCode", code)
            .put("user", req.me.optString("user"))
        arr("payOrders").put(order)
        val url = "https://pay.example/checkout?orderNo=$orderNo"
        val kind = if (b.optString("method") in setOf("native", "qr", "api")) "qr" else "redirect"
        JSONObject().put("order", order)
            .put("pay", JSONObject().put("kind", kind).put("url", url).put("codeUrl", url).put("payLabel", CHANNEL_LABELS[channel] ?: channel))
    }
    handle("pay_query") { req -> JSONObject().put("order", req.order(req.body.optString("orderNo")).expireIfDue()) }
    handle("pay_orders") { req ->
        JSONObject().put("orders", JSONArray(arr("payOrders").objects().filter { it.optString("user") == req.me.optString("user") }
            .map { it.expireIfDue() }.reversed()))
    }
    // 发货只对已支付的订单；已发货的原样返回
    handle("pay_deliver") { req ->
        val o = req.order(req.body.optString("orderNo"))
        if (o.optString("status") == "shipped") return@handle JSONObject().put("order", o)
        if (o.optString("status") != "paid") fail("订单未支付，无法发货")
        val days = o.optInt("days")
        val deliver = JSONObject().put("kind", o.optString("type"))
        when (o.optString("type")) {
            "card" -> {
                val card = newCard(o.optString("cardKind"), o.optString("plan"), days, "订单 ${o.optString("orderNo")}", "pay")
                deliver.put("text", "已发放 1 张卡密").put("cardCode", card.optString("code")).put("cardKindLabel", o.optString("cardKind"))
            }
            // 其余订单只延长所买的那项：签到系统 / AI 广告拦截按账号，直播监控 / 游戏播报 / 续费按群
            else -> {
                val no = o.optString("target")
                val (what, g) = when (o.optString("type")) {
                    "sign" -> "签到系统授权" to obj("gameSign").entry(o.optString("user"))
                    "aiad" -> "AI 广告拦截授权" to obj("aiAdLicense").entry(o.optString("user"))
                    "gamecast" -> "群 $no 游戏播报授权" to obj("gamecast").entry("grants").entry(no)
                    "live" -> "群 $no 直播监控授权" to liveGrant(no, "pay")
                    else -> "群 $no 授权" to (data("groups").objects().firstOrNull { it.optString("no") == no } ?: fail("群不存在"))
                }
                // 直播授权同管理员开通（grantWith）；永久不变
                val exp = if (o.optString("type") == "live" && !g.optBoolean("permanent")) g.also { grantWith(it, JSONObject().put("days", days)) }.optLong("expireAt") else extend(g, days)
                val text = if (exp == -1L || g.optBoolean("permanent")) "永久" else SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(exp * 1000))
                deliver.put("text", "${what}已延长 $days 天").put("expireText", text)
            }
        }
        val code = o.optString("couponCode")
        arr("coupons").objects().firstOrNull { it.optString("code") == code && code.isNotEmpty() }?.let { c ->
            c.put("used", c.optInt("used") + 1)
            arr("couponLogs").put(JSONObject().put("code", code).put("user", o.optString("user")).put("orderNo", o.optString("orderNo"))
                .put("type", o.optString("type")).put("discount", o.optInt("original") - o.optInt("amount")).put("time", stubNowText()))
        }
        o.put("status", "shipped").put("shippedAt", stubNowText()).put("deliver", deliver)
        JSONObject().put("order", o)
    }
}
