/*
 * Turns backend JSON replies into typed values for the coupon admin page, coupon previews,
 * generated coupon lists and the game-cast page, and formats the prices, times and labels shown
 * beside them. Every reader uses opt lookups with defaults, so a missing or mistyped key yields
 * zero, false, an empty string or an empty collection instead of an exception. The private coupon
 * reader is shared by couponAdminView and generatedCoupons, so both lists get the same CouponInfo
 * defaults. Nothing is kept between calls.
 */
package com.landelor.qqbot.data

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/** 支持功能 / 卡密券 / 购买页的 JSON -> 类型化解析。纯逻辑。 */
object BackendV6xx {

    /**
     * optString returns the text "null" for a JSON null value, so that result is blanked here; a
     * stored string that is literally "null" is blanked too.
     */
    internal fun str(j: JSONObject, k: String): String {
        val v = j.optString(k, "")
        return if (v == "null") "" else v
    }

    /**
     * Amounts are in fen and are clamped at zero before splitting into yuan and two-digit fen,
     * e.g. 1205 gives "¥12.05", 7 gives "¥0.07" and -50 gives "¥0.00".
     */
    internal fun yuan(fen: Int): String {
        val f = fen.coerceAtLeast(0)
        return "¥" + f / 100 + "." + (f % 100).toString().padStart(2, '0')
    }

    /** 秒 -> "yyyy-MM-dd HH:mm"；<=0 视为长期有效 */
    fun timeText(sec: Long): String {
        if (sec <= 0) return "长期有效"
        return try {
            // Date takes milliseconds, hence the factor 1000; the text follows the device's
            // default locale and time zone, and any formatting failure falls back to the raw
            // seconds.
            SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(Date(sec * 1000))
        } catch (_: Exception) {
            sec.toString()
        }
    }

    /** 适用范围（scope）的中文 */
    fun couponScope(scope: String): String = when (scope) {
        "all" -> "全部商品"
        "gamecast" -> "游戏播报"
        "aiad" -> "AI 广告拦截"
        "live" -> "直播监控"
        "sign" -> "签到积分入库"
        "card" -> "购买卡密"
        "renew" -> "群授权续费"
        else -> scope.ifBlank { "全部商品" }
    }

    /** 「效果」描述：percent -> 折数 + 立省百分比；fixed -> 立减 ¥ */
    fun couponDesc(kind: String, value: Int): String {
        // Only "fixed" reads value as fen; every other kind, blank included, is treated as a
        // percentage saving.
        return if (kind == "fixed") "立减 ${yuan(value)}"
        else {
            // percent：value 是「减去/省去」的百分比；实付 = 100% − value%，折扣 = value%
            val off = value.coerceIn(1, 99)
            // value is clamped to 1..99 first, e.g. 20 gives (100-20)/10.0 = 8.0 and 15 gives 8.5,
            // while 0 becomes 1 and shows 9.9.
            val zhe = (100 - off) / 10.0
            // A whole number drops its ".0", so 8.0 prints as "8 折（省 20%）" but 8.5 stays "8.5".
            val zheStr = if (zhe == zhe.toInt().toDouble()) "${zhe.toInt()}" else "$zhe"
            "$zheStr 折（省 ${off}%）"
        }
    }

    /**
     * Any unlisted kind, blank included, falls back to the group-authorization label, matching the
     * "QB" fallback in cardKindTag.
     */
    fun cardKindLabel(kind: String): String = when (kind) {
        "gamecast" -> "游戏播报"
        "wx" -> "个人微信渠道"
        "wecom" -> "企业微信渠道"
        "aiad" -> "AI 广告拦截"
        "live" -> "直播监控"
        "sign" -> "签到系统"
        else -> "群授权"
    }

    /** 卡密类型短标签 */
    fun cardKindTag(kind: String): String = when (kind) {
        "gamecast" -> "GC"
        "wx" -> "WX"
        "wecom" -> "EC"
        "aiad" -> "AD"
        "live" -> "LV"
        "sign" -> "SG"
        else -> "QB"
    }

    /** 订单「类型」的中文说明 */
    fun payTypeDesc(type: String): String = when (type) {
        "card" -> "自动发放 1 张卡密，在「我的订单」复制后开通或续费"
        "gamecast" -> "自动开通 / 续期游戏播报授权，需选择生效群"
        "aiad" -> "自动开通 / 续期 AI 广告拦截授权，再按群开启防护"
        "live" -> "自动开通 / 续期直播监控授权，需选择生效群"
        "renew" -> "直接为指定群延长授权时长，无需再兑换卡密"
        "sign" -> "直接延长当前账号的签到积分入库授权时长"
        else -> ""
    }

    /** 优惠券预览 */
    fun couponPreview(j: JSONObject): CouponPreview = CouponPreview(
        ok = j.optBoolean("ok", false),
        code = str(j, "code"),
        finalFen = j.optInt("finalFen", 0),
        discount = j.optInt("discount", 0),
        original = j.optInt("original", 0),
        label = str(j, "label"),
        kind = str(j, "kind"),
        msg = str(j, "msg"),
    )

    /** 单张优惠券明细 <- coupon 对象 */
    private fun coupon(o: JSONObject): CouponInfo = CouponInfo(
        id = str(o, "id"),
        code = str(o, "code"),
        kind = str(o, "kind").ifBlank { "percent" },
        value = o.optInt("value", 0),
        scope = str(o, "scope").ifBlank { "all" },
        maxUse = o.optInt("maxUse", 0),
        perUserLimit = o.optInt("perUserLimit", 0),
        expireAt = o.optLong("expireAt", 0),
        status = str(o, "status").ifBlank { "active" },
        note = str(o, "note"),
        createdAt = str(o, "createdAt"),
        createdBy = str(o, "createdBy"),
        used = o.optInt("used", 0),
    )

    /** 券列表 + 核销日志 + 统计 */
    fun couponAdminView(j: JSONObject): CouponAdminView {
        val coupons = ArrayList<CouponInfo>()
        // Entries that are not objects are skipped, so the list can be shorter than the array.
        j.optJSONArray("coupons")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { coupons.add(coupon(it)) }
        }
        val logs = ArrayList<CouponLogInfo>()
        j.optJSONArray("logs")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                // Arguments are positional (code, user, orderNo, type, discount, time), so their
                // order must match CouponLogInfo's constructor.
                logs.add(CouponLogInfo(str(it, "code"), str(it, "user"), str(it, "orderNo"),
                    str(it, "type"), it.optInt("discount", 0), str(it, "time")))
            }
        }
        val st = j.optJSONObject("stat")
        // Counts are positional (all, active, void, used, expired); with no stat object the
        // CouponStat defaults are used.
        val stat = if (st != null) CouponStat(st.optInt("all", 0), st.optInt("active", 0),
            st.optInt("void", 0), st.optInt("used", 0), st.optInt("expired", 0)) else CouponStat()
        return CouponAdminView(coupons, logs, stat)
    }

    /** 生成的卡密列表 */
    fun generatedCoupons(j: JSONObject): List<CouponInfo> {
        val out = ArrayList<CouponInfo>()
        j.optJSONArray("coupons")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { out.add(coupon(it)) }
        }
        return out
    }

    /**
     * Keys keep the order the JSON object's iterator returns, and a value that is not an integer
     * becomes 0.
     */
    private fun intMap(o: JSONObject?): Map<String, Int> {
        if (o == null) return emptyMap()
        val m = LinkedHashMap<String, Int>()
        val it = o.keys()
        while (it.hasNext()) { val k = it.next(); m[k] = o.optInt(k, 0) }
        return m
    }

    /**
     * Values go through str, so JSON nulls become empty strings.
     */
    private fun strMap(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val m = LinkedHashMap<String, String>()
        val it = o.keys()
        while (it.hasNext()) { val k = it.next(); m[k] = str(o, k) }
        return m
    }

    /** 游戏播报页投影 */
    fun gameCastPage(j: JSONObject): GameCastPageInfo {
        val st = LinkedHashMap<String, GameCastStatusInfo>()
        j.optJSONObject("status")?.let { so ->
            val it = so.keys()
            while (it.hasNext()) {
                val k = it.next()
                // The JSON key names each status and is also stored as its first field; entries
                // that are not objects are skipped.
                val o = so.optJSONObject(k) ?: continue
                st[k] = GameCastStatusInfo(k, o.optBoolean("active", false), o.optBoolean("effective", false),
                    o.optBoolean("permanent", false), o.optLong("expireAt", 0), o.optInt("daysLeft", 0),
                    str(o, "expireText"), str(o, "source"), o.optInt("pending", 0))
            }
        }
        val allowed = ArrayList<String>()
        // Entries are trimmed and blank ones are dropped.
        j.optJSONArray("allowed")?.let { arr ->
            for (i in 0 until arr.length()) { val s = arr.optString(i, "").trim(); if (s.isNotEmpty()) allowed.add(s) }
        }
        val logs = ArrayList<JSONObject>()
        // Log entries stay as raw JSONObject values, without a typed projection.
        j.optJSONArray("logs")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let { logs.add(it) }
        }
        return GameCastPageInfo(
            isAdmin = j.optBoolean("isAdmin", false),
            allowed = allowed,
            status = st,
            secret = str(j, "secret"),
            itemCount = j.optInt("itemCount", 0),
            itemCounts = intMap(j.optJSONObject("itemCounts")),
            gameVersionLabels = strMap(j.optJSONObject("gameVersionLabels")),
            logs = logs,
            siteUrl = str(j, "siteUrl"),
            user = str(j, "user"),
        )
    }

}
