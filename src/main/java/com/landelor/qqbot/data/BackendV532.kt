/*
 * Turns backend JSON replies for AI ad-block logs, the public pay setup, orders and pay launch
 * data into DTOs, and adds helpers that format fen amounts and map pay types and channel:method
 * pairs to Chinese text. Every parser reads with optX defaults and the str/strArray helpers, so a
 * missing key yields an empty string, zero, false or an empty list instead of an exception. Array
 * items that are not objects are dropped. payPublic output feeds methodOptions, and order is
 * reused by orders and queryOrder, so one field mapping covers single and list replies.
 */
package com.landelor.qqbot.data

import org.json.JSONArray
import org.json.JSONObject

/** 后端扩展：AI广告拦截 / 支付套餐 / 订单 的 JSON → DTO 解析。仅做解析，不含状态。 */
object BackendV532 {

    /** 分 → "¥x.yy" */
    fun yuan(fen: Int): String {
        // Negative amounts clamp to 0, so they print as ¥0.00.
        val f = fen.coerceAtLeast(0)
        // Integer division gives the yuan part and the remainder is padded to two digits, so 1205
        // gives ¥12.05 and 7 gives ¥0.07.
        return "¥${f / 100}.${(f % 100).toString().padStart(2, '0')}"
    }

    /**
     * Unknown type codes, including an empty one, map to an empty string.
     */
    fun payTypeDesc(type: String): String = when (type) {
        "aiad" -> "自动开通 / 续期 AI 广告拦截授权，再按群开启防护"
        "renew" -> "直接为指定群延长授权时长，无需再兑换卡密"
        "card" -> "自动发放 1 张卡密，在「我的订单」复制后开通或续费"
        "sign" -> "直接延长当前账号的签到积分入库授权时长"
        else -> ""
    }

    /** channel:method → 中文说明 */
    fun methodLabel(channel: String, method: String): String = when ("$channel:$method") {
        "wxpay:native" -> "微信扫码（Native）"
        "wxpay:jsapi" -> "微信公众号（JSAPI）"
        "wxpay:face" -> "微信刷脸 / 付款码"
        "qj45:api" -> "码支付 · 扫码 / API"
        "qj45:page" -> "码支付 · 页面跳转"
        "alipay:wap" -> "支付宝手机网站"
        "alipay:page" -> "支付宝电脑网站"
        "alipay:qr" -> "支付宝扫码（当面付）"
        else -> "$channel · $method"
    }

    /** 后台开放的支付方式（Triple<channel, method, label>） */
    fun methodOptions(pub: PayPublicInfo): List<Triple<String, String, String>> = buildList {
        // The list order is fixed: WeChat methods first, then Alipay, then qj45, each in backend
        // order. Pairs that methodLabel does not know get the "channel · method" fallback label.
        pub.wxMethods.forEach { add(Triple("wxpay", it, methodLabel("wxpay", it))) }
        pub.aliMethods.forEach { add(Triple("alipay", it, methodLabel("alipay", it))) }
        pub.qj45Methods.forEach { add(Triple("qj45", it, methodLabel("qj45", it))) }
    }

    /** 取字符串字段，缺失或值为 "null" 时返回空串 */
    private fun JSONObject.str(k: String) = optString(k, "").let { if (it == "null") "" else it }
    /**
     * Each entry is trimmed and blank entries are dropped, so [" native ", ""] becomes ["native"].
     * A missing key or a non-array value gives an empty list.
     */
    private fun JSONObject.strArray(k: String): List<String> {
        val a: JSONArray = optJSONArray(k) ?: return emptyList()
        return (0 until a.length()).mapNotNull { a.optString(it, "").trim().takeIf { v -> v.isNotEmpty() } }
    }

    /** logs → 拦截记录 */
    fun aiAdLogs(j: JSONObject): List<AiAdLogInfo> {
        // A missing logs array returns an empty list. Entries that are not objects become null and
        // mapNotNull removes them, so one bad entry does not fail the whole list.
        val arr: JSONArray = j.optJSONArray("logs") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            AiAdLogInfo(
                time = o.str("time"), groupNo = o.str("groupNo"), nick = o.str("nick"),
                qq = o.str("qq"), score = o.optInt("score", 0), reason = o.str("reason"),
                source = o.str("source"), action = o.str("action"), content = o.str("content")
            )
        }
    }

    /** pay → 套餐开关 / 方式 / 类型 */
    fun payPublic(j: JSONObject): PayPublicInfo {
        // A missing pay object is replaced by an empty one, so the result is disabled and
        // unconfigured, with no types or methods.
        val p = j.optJSONObject("pay") ?: JSONObject()
        val types = buildList {
            val arr = p.optJSONArray("types")
            if (arr != null) for (i in 0 until arr.length()) {
                val t = arr.optJSONObject(i) ?: continue
                add(
                    PayTypeInfo(
                        type = t.str("type"), label = t.str("label"),
                        enabled = t.optBoolean("enabled", false),
                        plans = buildList {
                            val pa = t.optJSONArray("plans")
                            if (pa != null) for (k in 0 until pa.length()) {
                                val o = pa.optJSONObject(k) ?: continue
                                // Plan fields are passed by position as plan, label, days and fen,
                                // and days and fen are 0 when absent.
                                add(PayPlanInfo(o.str("plan"), o.str("label"), o.optInt("days", 0), o.optInt("fen", 0)))
                            }
                        }
                    )
                )
            }
        }
        val qj = buildList {
            val a = p.optJSONArray("qj45Types")
            // Each entry becomes a (type, label) pair, and entries that are not objects are
            // skipped.
            if (a != null) for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(it.str("type") to it.str("label")) }
        }
        // A blank qj45Default falls back to "alipay", and a missing orderTtl falls back to 30.
        return PayPublicInfo(
            enabled = p.optBoolean("enabled", false), configured = p.optBoolean("configured", false),
            types = types, wxMethods = p.strArray("wxMethods"), aliMethods = p.strArray("aliMethods"),
            qj45Methods = p.strArray("qj45Methods"), qj45Types = qj,
            qj45Default = p.str("qj45Default").ifBlank { "alipay" }, orderTtl = p.optInt("orderTtl", 30)
        )
    }

    /**
     * Returns null when there is no deliver object, so such an order carries deliver = null rather
     * than an empty record.
     */
    private fun JSONObject.parseDeliver(): PayDeliverInfo? {
        val d = optJSONObject("deliver") ?: return null
        return PayDeliverInfo(
            kind = d.str("kind"), text = d.str("text"), cardCode = d.str("cardCode"),
            cardKindLabel = d.str("cardKindLabel"), expireText = d.str("expireText"),
            quotaWalletGain = d.optInt("quotaWalletGain", 0)
        )
    }

    /** order 对象 */
    fun order(o: JSONObject): PayOrderInfo = PayOrderInfo(
        orderNo = o.str("orderNo"), type = o.str("type"), typeLabel = o.str("typeLabel"),
        plan = o.str("plan"), days = o.optInt("days", 0), amount = o.optInt("amount", 0),
        channel = o.str("channel"), method = o.str("method"), channelLabel = o.str("channelLabel"),
        status = o.str("status"), createdAt = o.str("createdAt"), paidAt = o.str("paidAt"),
        shippedAt = o.str("shippedAt"), expireAt = o.optLong("expireAt", 0L), target = o.str("target"),
        cardKind = o.str("cardKind"), user = o.str("user"), deliver = o.parseDeliver()
    )

    /** orders → 订单列表 */
    fun orders(j: JSONObject): List<PayOrderInfo> {
        val arr: JSONArray = j.optJSONArray("orders") ?: return emptyList()
        // Each object element goes through order, and non-object elements are dropped.
        return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { order(it) } }
    }

    /** order（或 null） */
    fun queryOrder(j: JSONObject): PayOrderInfo? = j.optJSONObject("order")?.let { order(it) }

    /** pay → 支付启动信息（码 / URL / 表单字段） */
    fun launch(j: JSONObject): PayLaunchInfo? {
        // Returns null when there is no pay object, unlike payPublic, which substitutes an empty
        // one.
        val p = j.optJSONObject("pay") ?: return null
        // The LinkedHashMap keeps the fields in the iteration order of keys().
        val fields = LinkedHashMap<String, String>()
        val f = p.optJSONObject("fields")
        // Values are read with plain optString, without the "null"-to-empty step that str applies.
        if (f != null) for (k in f.keys()) fields[k] = f.optString(k, "")
        return PayLaunchInfo(
            kind = p.str("kind"), codeUrl = p.str("codeUrl"), url = p.str("url"),
            payLabel = p.str("payLabel"), action = p.str("action"), fields = fields
        )
    }
}
