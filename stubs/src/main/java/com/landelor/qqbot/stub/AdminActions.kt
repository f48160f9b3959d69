// 测试与演示用的后端替身（stand-in back end）：卡密与批次、优惠码、用户专属折扣、安全自检（均仅管理员）。
package com.landelor.qqbot.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

private val CARD_KINDS = mapOf("group" to "QB", "sign" to "SG", "aiad" to "AD", "live" to "LV", "wecom" to "EC", "wx" to "WX", "gamecast" to "GC")
private val PLAN_DAYS = mapOf("day" to 1, "week" to 7, "month" to 30, "year" to 365)
private val COUPON_SCOPES = setOf("all", "card", "renew", "sign", "aiad", "live", "gamecast", "gift")

internal fun stubNowText(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
internal fun stubNowSec(): Long = System.currentTimeMillis() / 1000

/** 随机大写字母数字串（去掉易混的 0/O/1/I）。 */
internal fun stubRandomCode(n: Int): String = (1..n).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")

/** 当前 30 秒窗口的 6 位动态码（HMAC-SHA1，密钥为账号的 twofaSecret）。 */
fun totp(secret: String, timeSec: Long = stubNowSec()): String {
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA1")) }
    val h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(timeSec / 30).array())
    val o = h.last().toInt() and 0xf
    val v = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return (v % 1_000_000).toString().padStart(6, '0')
}

/** 管理员且（启用两步验证时）动态码正确。 */
internal fun Req.requireAdmin2fa() {
    requireAdmin()
    if (!me.optBoolean("twofaEnabled")) return
    val code = body.optString("twofa").trim()
    if (code.isEmpty()) fail("请填写二次验证码")
    if (code != totp(me.optString("twofaSecret"))) fail("二次验证码错误")
}

/** 生成一张卡密并存入 db.cards。 */
internal fun StubServer.newCard(kind: String, plan: String, days: Int, note: String, by: String, batchId: String = ""): JSONObject {
    val code = "${CARD_KINDS[kind] ?: "QB"}-${stubRandomCode(12)}"
    val c = JSONObject().put("id", "c" + (arr("cards").length() + 1) + stubRandomCode(4)).put("code", code).put("plan", plan)
        .put("kind", kind).put("days", days).put("label", "$days 天").put("status", "unused").put("note", note)
        .put("createdAt", stubNowText()).put("createdBy", by).put("batchId", batchId)
    arr("cards").put(c)
    return c
}

private fun JSONArray.removeWhere(f: (JSONObject) -> Boolean): Int {
    var n = 0
    for (i in length() - 1 downTo 0) if (optJSONObject(i)?.let(f) == true) { remove(i); n++ }
    return n
}

private fun StubServer.findIn(key: String, id: String, field: String = "id"): JSONObject =
    arr(key).objects().firstOrNull { it.optString(field) == id } ?: fail("记录不存在", 404)

/** 按 plan 取天数；custom 时用 customDays。 */
private fun planDays(plan: String, customDays: Int): Int =
    if (plan == "custom") customDays.takeIf { it > 0 } ?: fail("请填写自定义天数") else PLAN_DAYS[plan] ?: fail("未知面额：$plan")

/** 账号的 uid：有 uid 字段用之，否则为账号序号（从 1 起）。 */
private fun StubServer.uidOf(i: Int, acc: JSONObject): String = acc.optString("uid").ifBlank { "${i + 1}" }

/** "+0D" / "+1M" / "+1Y" 相对现在，数字为秒级时间戳，空为 0。 */
private fun relTime(v: Any?): Long {
    val s = v?.toString().orEmpty().trim()
    if (s.isEmpty()) return 0
    if (s.startsWith("+")) {
        val n = s.drop(1).dropLast(1).toLongOrNull() ?: fail("时间格式错误：$s")
        return stubNowSec() + n * when (s.last()) { 'D' -> 86400L; 'M' -> 30 * 86400L; 'Y' -> 365 * 86400L; else -> fail("时间格式错误：$s") }
    }
    return s.toLongOrNull() ?: fail("时间格式错误：$s")
}

internal fun StubServer.registerAdmin() {
    // ---- 卡密 ----
    handle("cards_list") { req ->
        req.requireAdmin()
        val cards = arr("cards").objects()
        JSONObject().put("cards", JSONArray(cards)).put("stat", JSONObject().put("all", cards.size)
            .put("unused", cards.count { it.optString("status") == "unused" })
            .put("used", cards.count { it.optString("status") == "used" })
            .put("void", cards.count { it.optString("status") == "void" }))
    }
    handle("card_generate") { req ->
        req.requireAdmin2fa()
        val b = req.body
        val count = b.optInt("count")
        if (count !in 1..50) fail("数量需在 1-50 之间")
        val kind = b.optString("kind").ifBlank { "group" }
        if (kind !in CARD_KINDS) fail("未知卡密类型：$kind")
        val plan = b.optString("plan")
        val days = planDays(plan, b.optInt("customDays"))
        val made = (1..count).map { newCard(kind, plan, days, b.optString("note"), req.me.optString("user")) }
        JSONObject().put("cards", JSONArray(made)).put("count", made.size)
    }
    handle("card_void") { req ->
        req.requireAdmin()
        val c = findIn("cards", req.body.optString("id"))
        if (c.optString("status") != "unused") fail("只有未使用的卡密可以作废")
        c.put("status", "void")
        JSONObject().put("card", c)
    }
    handle("card_delete") { req ->
        req.requireAdmin()
        if (arr("cards").removeWhere { it.optString("id") == req.body.optString("id") } == 0) fail("记录不存在", 404)
        JSONObject().put("msg", "已删除")
    }
    // ---- 批次 ----
    handle("batch_list") { req ->
        req.requireAdmin()
        val cards = arr("cards").objects()
        JSONObject().put("list", JSONArray(arr("batches").objects().map { bt ->
            val mine = cards.filter { it.optString("batchId") == bt.optString("id") }
            JSONObject(bt.toString()).put("used", mine.count { it.optString("status") == "used" })
                .put("codes", JSONArray(mine.map { it.optString("code") })).put("codeCount", mine.size)
        }))
    }
    handle("batch_create") { req ->
        req.requireAdmin2fa()
        val b = req.body.optJSONObject("batch") ?: fail("缺少批次参数")
        val name = b.optString("name").trim()
        if (name.isEmpty()) fail("请填写批次名称")
        val kind = b.optString("kind").ifBlank { "group" }
        if (kind == "aiad") fail("批次暂不支持 AD- 卡密")
        if (kind !in CARD_KINDS) fail("未知卡密类型：$kind")
        val count = b.optInt("count")
        if (count !in 1..50) fail("数量需在 1-50 之间")
        val plan = b.optString("plan")
        val days = planDays(plan, b.optInt("customDays"))
        val id = "b" + (arr("batches").length() + 1) + stubRandomCode(4)
        val made = (1..count).map { newCard(kind, plan, days, name, req.me.optString("user"), id) }
        val batch = JSONObject().put("id", id).put("name", name).put("plan", plan).put("kind", kind).put("count", count)
            .put("trial", b.optBoolean("trial")).put("discount", b.optInt("discount", 100)).put("validFrom", b.optString("validFrom"))
            .put("validUntil", b.optString("validUntil")).put("note", b.optString("note")).put("by", req.me.optString("user")).put("time", stubNowText())
        arr("batches").put(batch)
        JSONObject().put("batch", batch).put("cards", JSONArray(made))
    }
    handle("batch_del") { req ->
        req.requireAdmin()
        val id = req.body.optString("id")
        if (arr("batches").removeWhere { it.optString("id") == id } == 0) fail("批次不存在", 404)
        arr("cards").removeWhere { it.optString("batchId") == id && it.optString("status") == "unused" }
        JSONObject().put("msg", "批次已删除")
    }
    handle("batch_logs") { req ->
        req.requireAdmin()
        val id = req.body.optString("id")
        val used = arr("cards").objects().filter { it.optString("batchId").isNotEmpty() && it.optString("status") == "used" &&
            (id.isEmpty() || it.optString("batchId") == id) }
        JSONObject().put("logs", JSONArray(used.map {
            JSONObject().put("time", it.optString("usedAt")).put("user", it.optString("usedBy")).put("groupNo", it.optString("usedFor"))
                .put("code", it.optString("code")).put("plan", it.optString("plan")).put("kind", it.optString("kind"))
        }))
    }
    // ---- 优惠码 ----
    handle("coupon_list") { req ->
        req.requireAdmin()
        val now = stubNowSec()
        val list = arr("coupons").objects()
        fun expired(c: JSONObject) = c.optLong("expireAt") in 1 until now
        JSONObject().put("coupons", JSONArray(list.reversed())).put("logs", JSONArray(arr("couponLogs").objects().reversed()))
            .put("stat", JSONObject().put("all", list.size)
                .put("active", list.count { it.optString("status") == "active" && !expired(it) })
                .put("void", list.count { it.optString("status") == "void" })
                .put("expired", list.count { it.optString("status") == "active" && expired(it) })
                .put("used", list.sumOf { it.optInt("used") }))
    }
    handle("coupon_generate") { req ->
        req.requireAdmin2fa()
        val b = req.body
        val kind = b.optString("kind")
        val value = b.optInt("value")
        if (kind !in setOf("percent", "fixed")) fail("未知优惠类型：$kind")
        if (value <= 0) fail("折扣值/立减金额需大于 0")
        if (kind == "percent" && value > 99) fail("折扣百分比需在 1-99 之间")
        val count = b.optInt("count", 1)
        if (count !in 1..100) fail("生成数量需在 1-100 之间")
        val scope = b.optString("scope").ifBlank { "all" }
        if (scope !in COUPON_SCOPES) fail("未知适用范围：$scope")
        val days = b.optInt("validDays")
        val made = (1..count).map {
            JSONObject().put("id", "cp" + (arr("coupons").length() + 1) + stubRandomCode(4)).put("code", "CP" + stubRandomCode(8))
                .put("kind", kind).put("value", value).put("scope", scope).put("maxUse", b.optInt("maxUse"))
                .put("perUserLimit", b.optInt("perUserLimit")).put("expireAt", if (days > 0) stubNowSec() + days * 86400L else 0L)
                .put("status", "active").put("note", b.optString("note")).put("createdAt", stubNowText())
                .put("createdBy", req.me.optString("user")).put("used", 0)
                .also { arr("coupons").put(it) }
        }
        JSONObject().put("count", made.size).put("coupons", JSONArray(made))
    }
    handle("coupon_void") { req ->
        req.requireAdmin2fa()
        val key = req.body.optString("code")
        val c = arr("coupons").objects().firstOrNull { it.optString("code") == key || it.optString("id") == key } ?: fail("优惠码不存在", 404)
        if (c.optString("status") == "void") fail("优惠码已作废")
        c.put("status", "void")
        JSONObject().put("msg", "优惠码已作废")
    }
    handle("coupon_del") { req ->
        req.requireAdmin2fa()
        val key = req.body.optString("code")
        if (arr("coupons").removeWhere { it.optString("code") == key || it.optString("id") == key } == 0) fail("优惠码不存在", 404)
        JSONObject().put("msg", "优惠码已删除")
    }
    // ---- 用户专属折扣 ----
    handle("udisc_list") { req ->
        req.requireAdmin()
        val now = stubNowSec()
        val list = arr("udisc").objects()
        val accs = arr("accounts").objects()
        fun active(r: JSONObject) = r.optString("status") == "active"
        fun expired(r: JSONObject) = r.optLong("endAt") in 1 until now
        JSONObject().put("list", JSONArray(list))
            .put("users", JSONArray(accs.mapIndexed { i, a -> JSONObject().put("uid", uidOf(i, a)).put("user", a.optString("user")).put("name", a.optString("name")) }))
            .put("stat", JSONObject().put("all", list.size).put("active", list.count(::active))
                .put("running", list.count { active(it) && !expired(it) && it.optLong("startAt") <= now })
                .put("expired", list.count { active(it) && expired(it) }).put("void", list.count { !active(it) }))
    }
    handle("udisc_save") { req ->
        req.requireAdmin()
        val b = req.body
        val kind = b.optString("kind")
        val value = b.optInt("value")
        if (kind !in setOf("percent", "fixed")) fail("未知折扣类型：$kind")
        if (value <= 0 || (kind == "percent" && value > 100)) fail("请填写有效的折扣值")
        val scope = b.optString("scope").ifBlank { "all" }
        if (scope !in COUPON_SCOPES) fail("未知适用范围：$scope")
        val id = b.optString("id")
        val row = if (id.isEmpty()) {
            val accs = arr("accounts").objects()
            val i = accs.indices.firstOrNull { uidOf(it, accs[it]) == b.optString("uid").trim() } ?: fail("用户不存在")
            JSONObject().put("id", "u" + (arr("udisc").length() + 1) + stubRandomCode(4)).put("uid", uidOf(i, accs[i]))
                .put("user", accs[i].optString("user")).put("status", "active").put("createdAt", stubNowText())
                .put("createdBy", req.me.optString("user")).put("used", 0).also { arr("udisc").put(it) }
        } else findIn("udisc", id)
        row.put("kind", kind).put("value", value).put("scope", scope).put("note", b.optString("note"))
            .put("startAt", relTime(b.opt("startAt"))).put("endAt", relTime(b.opt("endAt")))
        JSONObject().put("row", row).put("msg", if (id.isEmpty()) "已新增" else "已保存")
    }
    handle("udisc_del") { req ->
        req.requireAdmin2fa()
        if (arr("udisc").removeWhere { it.optString("id") == req.body.optString("id") } == 0) fail("记录不存在", 404)
        JSONObject().put("msg", "已删除")
    }
    handle("udisc_void") { req ->
        req.requireAdmin2fa()
        val r = findIn("udisc", req.body.optString("id"))
        val void = r.optString("status") != "void"
        r.put("status", if (void) "void" else "active")
        JSONObject().put("msg", if (void) "已作废" else "已启用")
    }
    // ---- 安全自检：报告替身自己的状态，修复即改动该状态 ----
    handle("security_check") { req ->
        req.requireAdmin()
        val sec = obj("security")
        val admin = account("admin")
        val accs = arr("accounts").objects()
        val bcrypt = accs.count { it.optString("pass").startsWith("\$2") }
        JSONObject()
            .put("items", JSONObject().put("defaultAdminPass", admin?.optString("pass") == sec.optString("defaultAdminPass"))
                .put("defaultHookToken", sec.optString("hookToken") == sec.optString("defaultHookToken"))
                .put("officialSecretPlain", sec.optBoolean("appSecretPlain")))
            .put("envOverrides", JSONObject().put("adminPass", false).put("hookToken", false).put("appSecret", false).put("appId", false))
            .put("hashStats", JSONObject().put("bcrypt", bcrypt).put("legacy", accs.size - bcrypt))
            .put("https", sec.optBoolean("https"))
            .put("fixable", JSONObject().put("adminPass", admin != null).put("hookToken", true).put("appSecret", true)
                .put("configWritable", true).put("secretWritable", true))
            .put("transition", JSONObject().put("active", sec.optLong("transitionUntil") > stubNowSec()).put("until", sec.optLong("transitionUntil")))
    }
    handle("security_fix") { req ->
        req.requireAdmin2fa()
        val sec = obj("security")
        when (req.body.optString("target")) {
            "admin_pass" -> {
                val pass = stubRandomCode(16)
                (account("admin") ?: fail("管理员账号不存在")).put("pass", pass)
                JSONObject().put("msg", "管理员密码已更换").put("newPass", pass)
            }
            "hook_token" -> {
                val token = stubRandomCode(32).lowercase()
                sec.put("oldHookToken", sec.optString("hookToken")).put("hookToken", token).put("transitionUntil", stubNowSec() + 86400)
                JSONObject().put("msg", "上报密钥已轮换，旧密钥保留 24 小时").put("newToken", token)
            }
            "app_secret" -> { sec.put("appSecretPlain", false); JSONObject().put("msg", "AppSecret 已迁入受保护密钥文件") }
            "close_transition" -> { sec.put("transitionUntil", 0).remove("oldHookToken"); JSONObject().put("msg", "旧密钥过渡已结束") }
            else -> fail("未知修复项")
        }
    }
}
