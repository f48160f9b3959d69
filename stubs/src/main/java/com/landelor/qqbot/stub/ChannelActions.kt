// 测试与演示用的后端替身（stand-in back end）：企业微信、个人微信、直播监控与群成员；渠道 / 直播卡密一律拒绝。
package com.landelor.qqbot.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

private fun now(): Long = System.currentTimeMillis() / 1000
private fun day(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ts * 1000))
private fun stamp(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())
private fun newId(): String = UUID.randomUUID().toString().replace("-", "").take(12)

/** 当前账号可见的群（供下拉）：[{no, name}]。 */
private fun Req.groupList(): List<JSONObject> =
    server.groupsOf(me).map { JSONObject().put("no", it.optString("no")).put("name", it.optString("name")) }

private fun Req.visible(no: String): Boolean = server.groupsOf(me).any { it.optString("no") == no }

/** 授权卡密一律拒绝（替身不发放、不校验任何卡密）。 */
private fun refuse(code: String, label: String): Nothing {
    if (code.isBlank()) fail("请输入 $label 卡密")
    fail("卡密无效或已被使用")
}

/** 按天数 / 永久 / 撤销改写一条授权；days 从现有到期日（未到期时）往后加。 */
internal fun grantWith(g: JSONObject, body: JSONObject): String {
    when {
        body.optBoolean("revoke") -> { g.put("active", false).put("permanent", false).put("expireAt", 0).put("expireText", "已关闭"); return "已撤销授权" }
        body.optBoolean("permanent") -> { g.put("active", true).put("permanent", true).put("expireAt", 0).put("expireText", "永久"); return "已开通永久授权" }
    }
    val days = body.optInt("days", 0)
    if (days !in 1..3650) fail("天数需在 1 到 3650 之间")
    val exp = maxOf(now(), g.optLong("expireAt", 0)) + days * 86400L
    g.put("active", true).put("permanent", false).put("expireAt", exp).put("expireText", day(exp) + " 到期")
        .put("daysLeft", ((exp - now()) / 86400).toInt())
    return "已授权 $days 天"
}

/** db.live.grants 里群 [no] 的授权，缺失时添加（[source]：admin / pay）。 */
internal fun StubServer.liveGrant(no: String, source: String): JSONObject {
    val gs = obj("live").optJSONArray("grants") ?: JSONArray().also { obj("live").put("grants", it) }
    return gs.objects().firstOrNull { it.optString("no") == no } ?: JSONObject().put("no", no).put("source", source).also { gs.put(it) }
}

internal fun StubServer.registerChannels() {
    /* ── 企业微信：全局一份配置，写操作仅管理员 ── */
    fun wecom(req: Req): JSONObject {
        val w = obj("wecom")
        val conf = w.optJSONObject("conf") ?: JSONObject()
        val nos = req.groupList().map { it.optString("no") }
        conf.put("configured", conf.optString("corpId").isNotBlank() && conf.optString("cbToken").isNotBlank() && conf.optString("aesKey").isNotBlank())
        conf.put("hasToken", w.optString("token").isNotBlank())
        return JSONObject().put("conf", conf).put("token", w.optString("token"))
            .put("endpoint", if (w.optString("token").isBlank()) "" else "/wecom/callback.php?t=" + w.optString("token"))
            .put("grants", JSONArray(w.optJSONArray("grants")?.objects().orEmpty().filter { req.isAdmin || it.optString("groupNo") in nos }))
            .put("groups", JSONArray(req.groupList())).put("logs", w.optJSONArray("logs") ?: JSONArray()).put("isAdmin", req.isAdmin)
    }
    handle("wecom_conf_get") { req -> wecom(req) }
    handle("wecom_conf_save") { req ->
        req.requireAdmin()
        val b = req.body
        val aes = b.optString("aesKey").trim()
        if (aes.isNotBlank() && aes.length != 43) fail("EncodingAESKey 须为 43 位")
        val conf = obj("wecom").optJSONObject("conf") ?: JSONObject().also { obj("wecom").put("conf", it) }
        conf.put("enabled", b.optBoolean("enabled")).put("replyMode", b.optString("replyMode").ifBlank { "stream" })
        // 留空的凭据不覆盖已保存值
        for (k in listOf("corpId", "cbToken", "aesKey")) if (b.optString(k).isNotBlank()) conf.put(k, b.optString(k).trim())
        val binds = b.optJSONArray("binds")?.objects().orEmpty().filter { it.optString("chatid").isNotBlank() }
        conf.put("binds", JSONArray(binds.map { JSONObject().put("chatid", it.optString("chatid")).put("groupNo", it.optString("groupNo")) }))
        conf.put("updatedAt", stamp())
        wecom(req)
    }
    handle("wecom_card_redeem") { req ->
        val chat = req.body.optString("chatid")
        if (obj("wecom").optJSONObject("conf")?.optJSONArray("binds")?.objects().orEmpty().none { it.optString("chatid") == chat }) fail("该企业微信群尚未映射")
        refuse(req.body.optString("code"), "EC-")
    }
    handle("wecom_grant_admin") { req ->
        req.requireAdmin()
        val chat = req.body.optString("chatid")
        val bind = obj("wecom").optJSONObject("conf")?.optJSONArray("binds")?.objects().orEmpty().firstOrNull { it.optString("chatid") == chat }
            ?: fail("该企业微信群尚未映射", 404)
        val grants = obj("wecom").optJSONArray("grants") ?: JSONArray().also { obj("wecom").put("grants", it) }
        val g = grants.objects().firstOrNull { it.optString("chatid") == chat }
            ?: JSONObject().put("chatid", chat).put("groupNo", bind.optString("groupNo")).put("source", "admin").also { grants.put(it) }
        JSONObject().put("msg", grantWith(g, req.body))
    }
    handle("wecom_logs_clear") { req ->
        req.requireAdmin()
        val n = obj("wecom").optJSONArray("logs")?.length() ?: 0
        obj("wecom").put("logs", JSONArray())
        JSONObject().put("msg", "已清空 $n 条日志")
    }
    handle("wecom_selftest") { req ->
        val c = obj("wecom").optJSONObject("conf") ?: JSONObject()
        val aesOk = c.optString("aesKey").length == 43
        JSONObject().put("sign", c.optString("cbToken").isNotBlank()).put("encrypt", aesOk).put("decrypt", aesOk)
            .put("replyPackage", c.optString("corpId").isNotBlank())
            .put("msg", if (aesOk && c.optString("cbToken").isNotBlank()) "加解密自检通过" else "凭据不完整，加解密自检未通过")
    }
    handle("wecom_selfcheck") { req ->
        val c = obj("wecom").optJSONObject("conf") ?: JSONObject()
        val items = listOf(
            Triple("enabled", "渠道开关", c.optBoolean("enabled")),
            Triple("cred", "官方凭据", c.optString("corpId").isNotBlank() && c.optString("aesKey").length == 43),
            Triple("binds", "群映射", (c.optJSONArray("binds")?.length() ?: 0) > 0),
            Triple("token", "回调 token", obj("wecom").optString("token").isNotBlank()),
        ).map { (k, t, ok) -> JSONObject().put("key", k).put("title", t).put("level", if (ok) "ok" else "fail").put("detail", if (ok) "正常" else "未配置") }
        val okN = items.count { it.optString("level") == "ok" }
        JSONObject().put("verdict", if (okN == items.size) "ok" else "fail").put("summary", "${items.size} 项中通过 $okN 项")
            .put("counts", JSONObject().put("ok", okN).put("warn", 0).put("fail", items.size - okN)).put("items", JSONArray(items))
    }
    handle("wecom_token_reset") { req ->
        req.requireAdmin()
        obj("wecom").put("token", newId())
        wecom(req)
    }

    /* ── 个人微信：全局一份配置；可选微信群来自 wx.rooms ── */
    fun wx(req: Req): JSONObject {
        val w = obj("wx")
        val conf = w.optJSONObject("conf") ?: JSONObject()
        conf.put("hasToken", w.optString("token").isNotBlank())
        return JSONObject().put("conf", conf).put("token", w.optString("token"))
            .put("endpoint", if (w.optString("token").isBlank()) "" else "/wx/report.php?t=" + w.optString("token"))
            .put("groups", JSONArray(w.optJSONArray("rooms")?.objects().orEmpty().map { JSONObject().put("no", it.optString("room")).put("name", it.optString("name")) }))
            .put("grants", w.optJSONArray("grants") ?: JSONArray()).put("logs", w.optJSONArray("logs") ?: JSONArray()).put("isAdmin", req.isAdmin)
    }
    handle("wx_conf_get") { req -> wx(req) }
    handle("wx_conf_save") { req ->
        val b = req.body
        val conf = obj("wx").optJSONObject("conf") ?: JSONObject().also { obj("wx").put("conf", it) }
        if (b.optBoolean("acceptRisk") && conf.optString("riskAcceptedAt").isBlank()) conf.put("riskAcceptedAt", stamp())
        if (b.optBoolean("enabled") && conf.optString("riskAcceptedAt").isBlank()) fail("首次启用需先确认封号风险")
        val rooms = obj("wx").optJSONArray("rooms")?.objects().orEmpty().associateBy { it.optString("room") }
        val binds = b.optJSONArray("binds")?.objects().orEmpty().map { o ->
            val room = o.optString("room").trim()
            if (room.isBlank()) fail("微信群 ID 不能为空")
            // groupNo 为 auto 时取该微信群登记的 QQ 群
            val no = o.optString("groupNo").let { if (it == "auto") rooms[room]?.optString("groupNo").orEmpty() else it }
            JSONObject().put("room", room).put("groupNo", no).put("name", rooms[room]?.optString("name").orEmpty())
        }
        conf.put("enabled", b.optBoolean("enabled")).put("binds", JSONArray(binds)).put("updatedAt", stamp())
        wx(req)
    }
    handle("wx_card_redeem") { req ->
        val room = req.body.optString("room")
        if (obj("wx").optJSONObject("conf")?.optJSONArray("binds")?.objects().orEmpty().none { it.optString("room") == room }) fail("该微信群尚未映射")
        refuse(req.body.optString("code"), "WX-")
    }
    handle("wx_logs_clear") { req ->
        obj("wx").put("logs", JSONArray())
        JSONObject().put("msg", "日志已清空")
    }
    // 上报自检：up / up2 / abz / achat 四项，按开关、token 与映射判定
    handle("wx_selfcheck") { req ->
        val w = obj("wx")
        val c = w.optJSONObject("conf") ?: JSONObject()
        val on = c.optBoolean("enabled")
        val hasToken = w.optString("token").isNotBlank()
        val bound = (c.optJSONArray("binds")?.length() ?: 0) > 0
        val items = listOf(
            Triple("up", "up 上报端点", on && hasToken),
            Triple("up2", "up2 备用上报", hasToken),
            Triple("abz", "abz 群映射", bound),
            Triple("achat", "achat 授权群", w.optJSONArray("grants")?.objects().orEmpty().any { it.optString("status") == "normal" }),
        ).map { (k, t, ok) -> JSONObject().put("key", k).put("title", t).put("level", if (ok) "ok" else "warn").put("detail", if (ok) "连通" else "未就绪") }
        val okN = items.count { it.optString("level") == "ok" }
        JSONObject().put("summary", "上报链路自检：${items.size} 项中通过 $okN 项")
            .put("counts", JSONObject().put("ok", okN).put("warn", items.size - okN).put("fail", 0)).put("items", JSONArray(items))
    }

    /* ── 直播监控：按群授权（管理员也一样） ── */
    fun liveGrants(): JSONArray = obj("live").optJSONArray("grants") ?: JSONArray().also { obj("live").put("grants", it) }
    fun liveOk(no: String): Boolean = liveGrants().objects().any {
        it.optString("no") == no && it.optBoolean("active") && (it.optBoolean("permanent") || it.optLong("expireAt") > now())
    }
    fun live(req: Req): JSONObject {
        val l = obj("live")
        val groups = req.groupList()
        val nos = groups.map { it.optString("no") }
        val status = groups.map { g ->
            val no = g.optString("no")
            val gr = liveGrants().objects().firstOrNull { it.optString("no") == no }
            JSONObject(gr?.toString() ?: JSONObject().put("no", no).put("active", false).put("expireText", "未开通").toString())
                .put("effective", liveOk(no))
        }
        return JSONObject().put("admin", req.isAdmin).put("groups", JSONArray(groups)).put("status", JSONArray(status))
            .put("seats", JSONArray(l.optJSONArray("seats")?.objects().orEmpty().filter { it.optString("groupNo") in nos }))
            .put("tasks", JSONArray(l.optJSONArray("tasks")?.objects().orEmpty().filter { it.optString("groupNo") in nos }))
            .put("defaults", l.optJSONObject("defaults") ?: JSONObject())
    }
    fun seat(req: Req): JSONObject = obj("live").optJSONArray("seats")?.objects().orEmpty()
        .firstOrNull { it.optString("id") == req.body.optString("id") && req.visible(it.optString("groupNo")) } ?: fail("席位不存在", 404)
    fun task(req: Req): JSONObject = obj("live").optJSONArray("tasks")?.objects().orEmpty()
        .firstOrNull { it.optString("id") == req.body.optString("id") && req.visible(it.optString("groupNo")) } ?: fail("任务不存在", 404)
    handle("live_overview") { req -> live(req) }
    handle("live_redeem") { req ->
        if (!req.visible(req.body.optString("groupNo"))) fail("群不存在或无权操作", 404)
        refuse(req.body.optString("code"), "LV-")
    }
    handle("live_seat_create") { req ->
        val b = req.body
        val no = b.optString("groupNo")
        if (!req.visible(no)) fail("群不存在或无权操作", 404)
        if (!liveOk(no)) fail("该群未开通直播监控，请先用 LV- 卡密开通")
        val s = JSONObject().put("id", newId()).put("groupNo", no).put("name", b.optString("name").ifBlank { "主播" })
            .put("platform", b.optString("platform")).put("room", b.optString("room")).put("minMinutes", b.optInt("minMinutes", 60))
            .put("reward", b.optString("reward")).put("bound", false).put("enabled", true).put("createdAt", stamp())
        (obj("live").optJSONArray("seats") ?: JSONArray().also { obj("live").put("seats", it) }).put(s)
        JSONObject().put("msg", "主播席位已创建").put("seat", s)
    }
    handle("live_seat_update") { req ->
        val s = seat(req)
        for (k in listOf("enabled", "name", "platform", "room", "minMinutes", "reward")) if (req.body.has(k)) s.put(k, req.body.get(k))
        JSONObject().put("seat", s)
    }
    handle("live_seat_delete") { req ->
        val s = seat(req)
        val seats = obj("live").getJSONArray("seats")
        obj("live").put("seats", JSONArray(seats.objects().filter { it !== s }))
        JSONObject().put("msg", "席位已删除")
    }
    handle("live_grant_admin") { req ->
        req.requireAdmin()
        val no = req.body.optString("groupNo")
        if (!req.visible(no)) fail("群不存在", 404)
        JSONObject().put("msg", grantWith(liveGrant(no, "admin"), req.body))
    }
    handle("live_config_save") { req ->
        req.requireAdmin()
        val d = obj("live").optJSONObject("defaults") ?: JSONObject().also { obj("live").put("defaults", it) }
        d.put("minMinutes", req.body.optInt("liveMinMinutes", 60)).put("graceMin", req.body.optInt("liveGraceMin", 30))
            .put("reward", req.body.optString("liveReward"))
        JSONObject().put("defaults", d)
    }
    // 时长验收：实际分钟数达到要求为合格，未签到为未开播；force 仅管理员，直接合格
    handle("live_task_verify") { req ->
        val t = task(req)
        if (req.body.optBoolean("force")) {
            req.requireAdmin()
            t.put("verdict", "pass").put("verdictReason", "管理员强制通过")
        } else t.put("verdict", when {
            t.optLong("checkInAt") == 0L -> "invalid"
            t.optInt("actualMinutes") >= t.optInt("minMinutes", 60) -> "pass"
            else -> "fail"
        }).put("verdictReason", "实际 ${t.optInt("actualMinutes")} 分 / 要求 ${t.optInt("minMinutes", 60)} 分")
        t.put("verdictAt", now())
        JSONObject().put("msg", "验收结果：" + t.optString("verdict")).put("task", t)
    }
    handle("live_task_delete") { req ->
        val t = task(req)
        obj("live").put("tasks", JSONArray(obj("live").getJSONArray("tasks").objects().filter { it !== t }))
        JSONObject().put("msg", "任务已删除")
    }

    /* ── 群成员：members 里按 groupNo 存放，操作直接改写 ── */
    handle("members_list") { req ->
        val no = req.body.optString("groupNo")
        val g = groupsOf(req.me).firstOrNull { it.optString("no") == no } ?: fail("群不存在或无权操作", 404)
        val bot = data("bots").objects().firstOrNull { it.optString("id") == g.optString("botId") }
        val onebot = bot?.optString("platform") == "onebot"
        JSONObject().put("members", JSONArray(arr("members").objects().filter { it.optString("groupNo") == no && !it.optBoolean("blacklisted") }))
            .put("source", if (onebot) "onebot" else "local")
            .put("msg", if (onebot) "协议端实时成员" else "官方机器人不支持拉取成员，显示本地画像")
    }
    handle("member_action") { req ->
        val b = req.body
        val no = b.optString("groupNo")
        if (!req.visible(no)) fail("群不存在或无权操作", 404)
        val m = arr("members").objects().firstOrNull { it.optString("groupNo") == no && it.optString("qq") == b.optString("qq") && !it.optBoolean("blacklisted") }
            ?: fail("成员不存在", 404)
        if (m.optString("role") == "owner") fail("不能对群主执行该操作")
        val msg = when (b.optString("op")) {
            "ban" -> {
                val min = b.optInt("minutes", 0)
                if (min !in 1..43200) fail("禁言时长需在 1 分钟到 30 天之间")
                m.put("muteUntil", now() + min * 60L).put("muteMinutes", min)
                "已禁言 $min 分钟"
            }
            "unban" -> { m.put("muteUntil", 0).put("muteMinutes", 0); "已解除禁言" }
            "kick" -> { db.put("members", JSONArray(arr("members").objects().filter { it !== m })); "已移出群聊" }
            "blacklist" -> { m.put("blacklisted", true); "已加入黑名单" }
            else -> fail("不支持的操作")
        }
        JSONObject().put("msg", msg)
    }
}
