// 测试与演示用的后端替身（stand-in back end）：机器人实例、游戏分区、短信通道、扫码登录电脑端。不运行真实 QQ 机器人、短信网关或电脑端。
package com.landelor.qqbot.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 账号 [acc] 的游戏分区（db.gameZones[user] = {zones, active}）。 */
fun StubServer.zoneBook(acc: JSONObject): JSONObject =
    obj("gameZones").let { z -> z.optJSONObject(acc.optString("user")) ?: JSONObject().put("zones", JSONArray()).put("active", "").also { z.put(acc.optString("user"), it) } }

fun StubServer.zonesOf(acc: JSONObject): JSONArray = zoneBook(acc).optJSONArray("zones") ?: JSONArray().also { zoneBook(acc).put("zones", it) }

/** 账号 [acc] 的签到系统授权（db.gameSign[user].expireAt，秒）是否在期内。 */
fun StubServer.signActive(acc: JSONObject): Boolean =
    (obj("gameSign").optJSONObject(acc.optString("user"))?.optLong("expireAt") ?: 0L) > System.currentTimeMillis() / 1000

/** 电脑端出示二维码：登记一个待扫码票据并返回它。 */
fun StubServer.issueQrTicket(): String {
    val ticket = UUID.randomUUID().toString().replace("-", "")
    obj("qrTickets").put(ticket, JSONObject().put("status", "pending").put("createdAt", System.currentTimeMillis() / 1000))
    return ticket
}

internal fun StubServer.registerBots() {
    // ---- 机器人实例（"save" 键 bots 由群组动作处理） ----
    fun bot(req: Req): JSONObject {
        req.requireAdmin()
        return data("bots").objects().firstOrNull { it.optString("id") == req.body.optString("botId") } ?: fail("机器人不存在")
    }
    handle("refresh_avatars") { req ->
        req.requireAdmin()
        val t = System.currentTimeMillis() / 1000
        val bots = data("bots").objects().filter { it.optString("avatar").isBlank() }
        (bots + data("groups").objects()).forEach { it.put("avatarCheckedAt", t) }
        JSONObject().put("msg", "已刷新 ${bots.size} 个机器人头像").put("count", bots.size)
    }
    handle("bot_profile_refresh") { req ->
        val b = bot(req)
        if (b.optString("platform") != "official") fail("仅官方机器人可从开放平台同步资料")
        if (b.optString("appId").isBlank()) fail("缺少 AppID，无法同步")
        b.put("profileAt", System.currentTimeMillis() / 1000)
        JSONObject().put("msg", "已同步「${b.optString("nick")}」的资料")
    }
    // 不连接真实协议端 / 开放平台：按保存的配置给出结果
    handle("bot_test") { req ->
        val b = bot(req)
        val missing = if (b.optString("platform") == "official")
            listOf("appId" to "AppID", "appSecret" to "AppSecret").filter { b.optString(it.first).isBlank() }.map { it.second }
        else listOfNotNull("QQ 号".takeIf { !b.optString("qq").matches(Regex("\\d{5,12}")) },
            "协议端地址".takeIf { !Regex("^(ws|wss|http|https)://.+").matches(b.optString("endpoint")) })
        if (missing.isNotEmpty()) fail("配置不完整：${missing.joinToString("、")}")
        b.put("lastTestAt", System.currentTimeMillis() / 1000)
        val target = if (b.optString("platform") == "official") "AppID ${b.optString("appId")}" else "${b.optString("protocol", "OneBot")} · ${b.optString("endpoint")}"
        JSONObject().put("msg", "「${b.optString("nick")}」配置完整（$target）")
    }

    // ---- 游戏分区：签到系统开通状态在 db.gameSign[user] ----
    handle("game_zones") { req ->
        val book = zoneBook(req.me)
        val exp = obj("gameSign").optJSONObject(req.me.optString("user"))?.optLong("expireAt") ?: 0L
        val on = signActive(req.me)
        JSONObject().put("zones", zonesOf(req.me)).put("active", book.optString("active")).put("signActive", on)
            .put("signExpireText", if (exp <= 0) "" else SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(exp * 1000)) + if (on) " 到期" else " 已到期")
            .put("versions", obj("gameVersions")).put("canLocal", req.isAdmin)
    }
    handle("game_zone_save") { req ->
        if (!signActive(req.me)) fail("请先兑换签到系统卡密")
        val name = req.body.optString("name").trim()
        if (name.isBlank()) fail("请填写分区名称")
        val cfg = req.body.optJSONObject("config") ?: JSONObject()
        if (cfg.optString("gameMode") == "local" && !req.isAdmin) fail("本机直连仅管理员可用", 403)
        val zones = zonesOf(req.me)
        val id = req.body.optString("id").ifBlank { "z" + UUID.randomUUID().toString().take(6) }
        val zone = JSONObject(cfg.toString()).put("id", id).put("name", name).put("enabled", req.body.optBoolean("enabled", true))
        val idx = zones.objects().indexOfFirst { it.optString("id") == id }
        if (idx >= 0) zones.put(idx, zone) else zones.put(zone)
        if (zoneBook(req.me).optString("active").isBlank()) zoneBook(req.me).put("active", id)
        JSONObject().put("id", id).put("msg", "分区已保存")
    }
    handle("game_zone_del") { req ->
        val zones = zonesOf(req.me)
        val id = req.body.optString("id")
        val kept = zones.objects().filter { it.optString("id") != id }
        if (kept.size == zones.length()) fail("分区不存在")
        zoneBook(req.me).put("zones", JSONArray(kept))
        if (zoneBook(req.me).optString("active") == id) zoneBook(req.me).put("active", kept.firstOrNull()?.optString("id") ?: "")
        JSONObject().put("msg", "分区已删除")
    }
    handle("game_zone_active") { req ->
        val id = req.body.optString("id")
        if (zonesOf(req.me).objects().none { it.optString("id") == id }) fail("分区不存在")
        zoneBook(req.me).put("active", id)
        JSONObject().put("active", id)
    }
    handle("game_bridge_source") { req ->
        val zones = zonesOf(req.me).objects().filter { it.optString("gameMode", "bridge") == "bridge" && it.optBoolean("enabled") }
            .filter { req.body.optString("zoneId").isBlank() || it.optString("id") == req.body.optString("zoneId") }
        val src = zones.joinToString("\n", "<?php\n// game_bridge.php：由后台按分区配置生成\n\$zones = [];\n", "\n") { z ->
            "\$zones['${z.optString("id")}'] = ['name' => '${z.optString("name")}', 'db' => '${z.optString("gameBridgeDbName")}', " +
                "'host' => '${z.optString("gameBridgeDbHost")}', 'port' => ${z.optInt("gameBridgeDbPort", 1433)}];"
        }
        JSONObject().put("source", src).put("filename", "game_bridge.php").put("zones", zones.size).put("configured", zones.isNotEmpty())
    }

    // ---- 短信通道（管理员）：网关不在此，诊断只记录将发出的短信 ----
    val sms = obj("smsBao")
    fun smsSample() = "【${sms.optString("sign")}】" + sms.optString("template").ifBlank { sms.optString("defaultTemplate") }.replace("{code}", "123456")
    handle("sms_bao_check") { req ->
        req.requireAdmin()
        JSONObject(sms.toString()).put("contentSample", smsSample()).put("curl", true).put("elapsedMs", req.elapsedMs)
            .put("configured", sms.optString("user").isNotBlank()).put("balance", JSONObject().put("ok", true)
                .put("sent", sms.optInt("sent").toString()).put("balance", sms.optInt("balance").toString()))
    }
    handle("sms_bao_diag") { req ->
        req.requireAdmin()
        val mobile = req.body.optString("mobile")
        if (!mobile.matches(Regex("1\\d{10}"))) fail("手机号格式不正确")
        val content = req.body.optString("content").ifBlank { smsSample() }
        val before = JSONObject().put("sent", sms.optInt("sent").toString()).put("balance", sms.optInt("balance").toString())
        sms.put("sent", sms.optInt("sent") + 1).put("balance", sms.optInt("balance") - 1)
        send("SMS -> $mobile: $content")
        val after = JSONObject().put("sent", sms.optInt("sent").toString()).put("balance", sms.optInt("balance").toString())
        JSONObject().put("send", JSONObject().put("ok", true).put("rawCode", "0").put("chargedImmediately", true).put("ms", req.elapsedMs)
            .put("content", content).put("charset", req.body.optString("charset", "utf8")).put("scheme", sms.optString("scheme"))
            .put("verdict", "即时扣费").put("before", before).put("after", after))
    }

    // ---- 扫码登录电脑端：db.qrTickets 为 ticket -> {status, user} ----
    handle("qr_login_create", authed = false) { JSONObject().put("ticket", issueQrTicket()) }
    fun ticket(req: Req, vararg states: String): JSONObject {
        val t = obj("qrTickets").optJSONObject(req.body.optString("ticket")) ?: fail("二维码无效，请刷新电脑端二维码")
        val ttl = obj("site").optInt("qrLoginTtl", 300)
        if (System.currentTimeMillis() / 1000 - t.optLong("createdAt") > ttl) fail("二维码已过期，请刷新电脑端二维码")
        if (t.optString("status") !in states) fail("二维码已被使用")
        return t
    }
    handle("qr_login_scan") { req ->
        val t = ticket(req, "pending", "scanned").put("status", "scanned").put("user", req.me.optString("user"))
        JSONObject().put("info", JSONObject().put("siteName", obj("site").optString("siteName")).put("user", t.optString("user"))
            .put("uid", t.optString("user")).put("name", req.me.optString("name")).put("nickname", req.me.optString("nick")))
    }
    handle("qr_login_confirm") { req ->
        ticket(req, "scanned").put("status", "confirmed").put("user", req.me.optString("user")).put("withAuth", req.body.optBoolean("withAuth"))
        JSONObject().put("msg", "已确认登录，电脑端将自动进入后台")
    }
    handle("qr_login_cancel") { req -> ticket(req, "pending", "scanned").put("status", "cancelled"); JSONObject() }
}
