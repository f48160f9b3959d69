// 测试与演示用的后端替身（stand-in back end）：连接自检、只读预览、跨群黑名单、游戏播报、资讯页、续费提醒、等级排行、进群礼包。
package com.landelor.qqbot.stub

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 只读预览中允许的动作（其余一律拒绝写入）。 */
private val viewAsReadActions = setOf("status", "boot", "me", "msg_stats", "logout", "viewas_status", "viewas_stop")

/**
 * 会话 [token] 正在只读预览时返回被预览的账号名，并拒绝写动作；未预览时返回 null。
 * 由 StubServer 在解析会话时调用。
 */
fun StubServer.viewAsUser(token: String, action: String): String? {
    val user = db.optJSONObject("viewas")?.optString(token, "").orEmpty()
    if (user.isBlank()) return null
    val read = action in viewAsReadActions || listOf("_list", "_logs", "_page", "_info", "_stats", "_get", "_zones").any { action.endsWith(it) }
    if (!read) fail("只读预览中，写操作已被阻止（RBAC 403）", 403)
    return user
}

/** 可预览的用户（boot 的 data.data.users，仅管理员可见）：id 即账号名。 */
fun StubServer.viewAsUsers(): JSONArray = JSONArray(arr("accounts").objects().map { a ->
    JSONObject().put("id", a.optString("user")).put("user", a.optString("user")).put("name", a.optString("name"))
        .put("role", a.optString("role")).put("enabled", !a.optBoolean("disabled")).put("proxy", a.optBoolean("proxy"))
})

private fun now() = System.currentTimeMillis() / 1000

/** 授权表 [grants]（群号 -> {expireAt}）里一个群的状态；expireAt -1 为永久。 */
private fun grantStatus(grants: JSONObject, no: String): JSONObject {
    val exp = grants.optJSONObject(no)?.optLong("expireAt", 0) ?: 0
    val permanent = exp == -1L
    val effective = permanent || exp > now()
    val days = if (exp > 0) ((exp - now()) / 86400).toInt() else if (permanent) -1 else 0
    return JSONObject().put("no", no).put("active", exp != 0L).put("effective", effective).put("permanent", permanent)
        .put("expireAt", exp).put("daysLeft", days).put("source", if (exp != 0L) "admin" else "")
        .put("expireText", if (permanent) "永久" else if (effective) "剩 $days 天" else "未开通")
}

/** 管理员直接开通 / 撤销一个群的授权。 */
private fun grantAdmin(req: Req, grants: JSONObject): JSONObject {
    req.requireAdmin()
    val no = req.body.optString("groupNo").trim()
    if (no.isBlank()) fail("请填写群号")
    if (req.server.data("groups").objects().none { it.optString("no") == no }) fail("群 $no 不存在")
    if (req.body.optBoolean("revoke")) { grants.remove(no); return JSONObject().put("msg", "已撤销群 $no 的授权") }
    val days = req.body.optInt("days", 30)
    val permanent = req.body.optBoolean("permanent")
    grants.put(no, JSONObject().put("expireAt", if (permanent) -1 else now() + days * 86400L))
    return JSONObject().put("msg", if (permanent) "已永久开通群 $no" else "已为群 $no 开通 $days 天")
}

internal fun StubServer.registerTools() {
    // ---- 连接自检：按替身自身状态给出各检查项 ----
    handle("conn_selfcheck") { req ->
        req.requireAdmin()
        val site = obj("site")
        val bots = data("bots").objects()
        val online = bots.count { it.optBoolean("online") || it.optString("platform") == "official" }
        val groups = data("groups").objects()
        val items = listOf(
            JSONObject().put("key", "api").put("title", "接口可达").put("level", "ok").put("detail", "版本 ${site.optString("version")}"),
            JSONObject().put("key", "bots").put("title", "机器人在线").put("level", if (online > 0) "ok" else "fail")
                .put("detail", "$online / ${bots.size} 在线").put("fix", if (online > 0) "" else "检查协议端连接"),
            JSONObject().put("key", "groups").put("title", "群服务").put("level", if (groups.any { it.optBoolean("enabled") }) "ok" else "warn")
                .put("detail", "${groups.count { it.optBoolean("enabled") }} / ${groups.size} 个群服务中"),
            JSONObject().put("key", "hook").put("title", "回调地址").put("level", if (site.optString("hookUrl").isBlank()) "warn" else "ok")
                .put("detail", site.optString("hookUrl").ifBlank { "未配置" }).put("fix", if (site.optString("hookUrl").isBlank()) "在后台填写钩子 URL" else ""),
        )
        val counts = JSONObject().put("ok", items.count { it.optString("level") == "ok" })
            .put("warn", items.count { it.optString("level") == "warn" }).put("fail", items.count { it.optString("level") == "fail" })
        val verdict = if (counts.optInt("fail") > 0) "fail" else if (counts.optInt("warn") > 0) "warn" else "ok"
        JSONObject().put("verdict", verdict).put("summary", "${items.size} 项检查：${counts.optInt("ok")} 通过")
            .put("counts", counts).put("items", JSONArray(items)).put("hookUrl", site.optString("hookUrl")).put("cronUrl", site.optString("cronUrl"))
            // 出口 IP 取这次请求的来源地址；替身收不到机器人上报，上报 IP 为空
            .put("ips", JSONObject().put("client", req.http?.remoteAddress?.address?.hostAddress.orEmpty()).put("report", "").put("synced", false))
    }

    // ---- 只读预览：db.viewas 为 token -> 被预览的账号 ----
    handle("viewas_status") { req ->
        val user = obj("viewas").optString(req.token, "")
        JSONObject().put("active", user.isNotBlank()).put("user", user).put("name", account(user)?.optString("name") ?: "")
    }
    handle("viewas_start") { req ->
        req.requireAdmin()
        val key = req.body.optString("user").ifBlank { req.body.optString("id") }
        val target = account(key) ?: fail("用户不存在")
        if (target.optString("role") == "admin") fail("不能预览管理员账号")
        obj("viewas").put(req.token, key)
        JSONObject().put("active", true).put("user", key).put("name", target.optString("name"))
    }
    handle("viewas_stop") { req -> obj("viewas").remove(req.token); JSONObject().put("active", false).put("msg", "已退出预览") }

    // ---- 跨群黑名单审核 ----
    handle("gbl_list") { req -> req.requireAdmin(); JSONObject().put("list", arr("gbl")) }
    handle("gbl_review") { req ->
        req.requireAdmin()
        val e = arr("gbl").objects().firstOrNull { it.optString("id") == req.body.optString("id") } ?: fail("条目不存在")
        if (e.optString("state") != "pending") fail("该条目已处理")
        val approve = when (req.body.optString("decision")) { "approve" -> true; "reject" -> false; else -> fail("未知的审核结果") }
        e.put("state", if (approve) "approved" else "rejected").put("reviewedBy", req.me.optString("user"))
        JSONObject().put("msg", if (approve) "已通过，全群生效" else "已驳回")
    }

    // ---- 游戏播报 ----
    val cast = obj("gamecast")
    handle("gamecast_page") { req ->
        val nos = groupsOf(req.me).map { it.optString("no") }
        val grants = cast.optJSONObject("grants") ?: JSONObject().also { cast.put("grants", it) }
        val status = JSONObject().apply { nos.forEach { put(it, grantStatus(grants, it)) } }
        val logs = (cast.optJSONArray("logs") ?: JSONArray()).objects().filter { it.optString("no") in nos }
        JSONObject().put("isAdmin", req.isAdmin).put("allowed", JSONArray(nos)).put("status", status)
            .put("secret", if (req.isAdmin) cast.optString("secret") else "").put("itemCount", cast.optJSONObject("itemCounts")?.let { c -> c.keys().asSequence().sumOf { c.optInt(it) } } ?: 0)
            .put("itemCounts", cast.optJSONObject("itemCounts") ?: JSONObject()).put("gameVersionLabels", cast.optJSONObject("gameVersionLabels") ?: JSONObject())
            .put("logs", JSONArray(logs)).put("siteUrl", obj("site").optString("siteUrl")).put("user", req.me.optString("user"))
    }
    handle("gamecast_redeem") { req ->
        if (groupsOf(req.me).none { it.optString("no") == req.body.optString("groupNo") }) fail("无权操作该群")
        fail("卡密无效或已被使用")
    }
    handle("gamecast_grant_admin") { req -> grantAdmin(req, cast.optJSONObject("grants") ?: JSONObject().also { cast.put("grants", it) }) }
    handle("gamecast_secret_rotate") { req ->
        req.requireAdmin()
        cast.put("secret", UUID.randomUUID().toString().replace("-", ""))
        JSONObject().put("msg", "密钥已轮换")
    }
    handle("gamecast_logs_clear") { req -> req.requireAdmin(); cast.put("logs", JSONArray()); JSONObject().put("msg", "播报记录已清空") }

    // ---- 资讯：/news/ 列表页与 /news/<slug>.html 文章页（HTML） ----
    page("/news/") {
        arr("news").objects().joinToString("\n", "<html><body><main>", "</main></body></html>") { n ->
            val href = "/news/${n.optString("slug")}.html"
            "<article><a class=\"nw-cover\" href=\"$href\"></a><h2><a href=\"$href\">${n.optString("title")}</a></h2>" +
                "<p>${n.optString("summary")}</p><div class=\"nw-post-meta\"><span>${n.optString("date")}</span>" +
                (n.optJSONArray("tags") ?: JSONArray()).let { t -> (0 until t.length()).joinToString("") { "<span>${t.optString(it)}</span>" } } +
                "</div></article>"
        }
    }
    page("/news/*") { q ->
        val slug = q["path"].orEmpty().substringAfter("/news/").substringBefore(".html")
        val n = arr("news").objects().firstOrNull { it.optString("slug") == slug }
        if (n == null) "<html><body><p>文章不存在</p></body></html>" else
            "<html><body><h1 class=\"nw-h1\">${n.optString("title")}</h1><p class=\"nw-lead\">${n.optString("summary")}</p>" +
                "<div>\uD83D\uDDD3 ${n.optString("date")}</div><div class=\"nw-wrap\"><div class=\"nw-body\">" +
                (n.optJSONArray("body") ?: JSONArray()).let { b -> (0 until b.length()).joinToString("") { "<p>${b.optString(it)}</p>" } } +
                "</div></div></body></html>"
    }

    // ---- 续费提醒（管理员）：db.xufei = {cfg, records} ----
    val xf = obj("xufei")
    handle("xufei_boot") { req ->
        req.requireAdmin()
        val cfg = xf.optJSONObject("cfg") ?: JSONObject().also { xf.put("cfg", it) }
        val records = xf.optJSONArray("records") ?: JSONArray().also { xf.put("records", it) }
        val days = cfg.optString("mailDays", "30,15,7").split(",").mapNotNull { it.trim().toIntOrNull() }
        val left = records.objects().map { r -> runCatching { ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(r.optString("paid").take(10))) }.getOrNull() }
        val byType = JSONObject().apply { records.objects().groupBy { it.optString("type") }.forEach { (k, v) -> put(k, v.size) } }
        JSONObject().put("cfg", cfg).put("records", records).put("days", JSONArray(days))
            .put("stats", JSONObject().put("total", records.length()).put("byType", byType).put("expired", left.count { it != null && it < 0 })
                .put("due30", left.count { it != null && it in 0..30 }).put("safe", left.count { it != null && it > 30 }).put("unknown", left.count { it == null }))
    }
    handle("xufei_cfg_save") { req ->
        req.requireAdmin()
        val cfg = xf.optJSONObject("cfg") ?: JSONObject().also { xf.put("cfg", it) }
        val body = req.body.optJSONObject("cfg") ?: fail("缺少 cfg")
        body.keys().forEach { cfg.put(it, body.get(it)) }
        JSONObject().put("msg", "提醒设置已保存")
    }
    handle("xufei_record_save") { req ->
        req.requireAdmin()
        val r = req.body.optJSONObject("record") ?: fail("缺少 record")
        if (r.optString("obj").isBlank() && r.optString("name").isBlank()) fail("请填写对象或客户名称")
        if (runCatching { LocalDate.parse(r.optString("paid").take(10)) }.isFailure) fail("到期日期格式应为 yyyy-MM-dd")
        val records = xf.optJSONArray("records") ?: JSONArray().also { xf.put("records", it) }
        val idx = records.objects().indexOfFirst { it.optString("id") == r.optString("id") && r.optString("id").isNotBlank() }
        if (r.optString("id").isBlank()) r.put("id", "xf" + (records.length() + 1) + UUID.randomUUID().toString().take(4))
        r.put("updated_at", now())
        if (idx >= 0) records.put(idx, r) else records.put(r)
        JSONObject().put("msg", "记录已保存").put("id", r.optString("id"))
    }

    // ---- 等级排行：db.gameChars 为各分区的角色表 ----
    handle("game_rank") { req ->
        if (!signActive(req.me)) fail("请先兑换签到系统卡密")
        val zone = zonesOf(req.me).objects().firstOrNull { it.optString("id") == req.body.optString("zoneId") } ?: fail("分区不存在")
        if (!zone.optBoolean("enabled")) fail("分区未启用")
        val by = if (req.body.optString("by") == "master") "master" else "level"
        val key = if (by == "master") "masterLevel" else "level"
        val top = req.body.optInt("top", 20).coerceIn(1, 100)
        val rows = arr("gameChars").objects().filter { it.optString("zoneId") == zone.optString("id") && it.optInt("level") > 0 }
            .sortedByDescending { it.optInt(key) }.take(top)
        JSONObject().put("by", by).put("top", top).put("zone", zone.optString("name"))
            .put("database", zone.optString("gameBridgeDbName").ifBlank { zone.optString("gameDbName") }).put("rows", JSONArray(rows))
    }

    // ---- 进群礼包：db.gift = {grants, codes, cfg} ----
    val gift = obj("gift")
    fun giftGroup(req: Req): String {
        val nos = groupsOf(req.me).map { it.optString("no") }
        val no = req.body.optString("groupNo").ifBlank { nos.firstOrNull().orEmpty() }
        if (no !in nos) fail("无权操作该群")
        return no
    }
    fun giftCodes(): JSONArray = gift.optJSONArray("codes") ?: JSONArray().also { gift.put("codes", it) }
    fun giftCfg(no: String): JSONObject = (gift.optJSONObject("cfg") ?: JSONObject().also { gift.put("cfg", it) }).let { c ->
        c.optJSONObject(no) ?: JSONObject().put("text", "欢迎入群，你的礼包码：{code}").also { c.put(no, it) }
    }
    handle("gift_page") { req ->
        val no = giftGroup(req)
        val nos = groupsOf(req.me).map { it.optString("no") }
        val grants = gift.optJSONObject("grants") ?: JSONObject().also { gift.put("grants", it) }
        val codes = giftCodes().objects().filter { it.optString("groupNo") == no }
        JSONObject().put("isAdmin", req.isAdmin).put("allowed", JSONArray(nos)).put("groupNo", no)
            .put("status", JSONObject().apply { nos.forEach { put(it, grantStatus(grants, it)) } })
            .put("codes", JSONArray(codes)).put("pending", JSONArray(codes.filter { it.optString("status") == "pending" }.map {
                JSONObject().put("userKey", it.optString("toMemberId")).put("nick", it.optString("toName")).put("code", it.optString("code")).put("time", it.optLong("sentAt"))
            }))
            .put("stats", JSONObject().put("total", codes.size).put("unused", codes.count { it.optString("status") == "unused" })
                .put("sent", codes.count { it.optString("status") == "sent" }).put("pending", codes.count { it.optString("status") == "pending" }))
            .put("joined", codes.count { it.optString("status") == "sent" }).put("cfg", giftCfg(no))
    }
    handle("gift_cfg_save") { req ->
        val cfg = giftCfg(giftGroup(req))
        req.body.keys().forEach { if (it != "action" && it != "groupNo") cfg.put(it, req.body.get(it)) }
        JSONObject().put("msg", "设置已保存")
    }
    handle("gift_test_send") { req ->
        val no = giftGroup(req)
        val code = giftCodes().objects().firstOrNull { it.optString("groupNo") == no && it.optString("status") == "unused" }?.optString("code") ?: "（库存为空）"
        JSONObject().put("preview", giftCfg(no).optString("text").replace("{code}", code))
    }
    handle("gift_import") { req ->
        val no = giftGroup(req)
        if (!grantStatus(gift.optJSONObject("grants") ?: JSONObject(), no).optBoolean("effective")) fail("该群未开通进群礼包，请先兑换授权")
        val existing = giftCodes().objects().map { it.optString("code") }.toSet()
        val lines = req.body.optString("text").lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
        if (lines.isEmpty()) fail("没有可导入的礼包码")
        val fresh = lines.filter { it !in existing }
        fresh.forEach { giftCodes().put(JSONObject().put("id", UUID.randomUUID().toString().take(8)).put("groupNo", no).put("code", it).put("status", "unused").put("note", req.body.optString("note"))) }
        JSONObject().put("msg", "已导入 ${fresh.size} 条（跳过重复 ${lines.size - fresh.size} 条）").put("count", fresh.size)
    }
    handle("gift_redeem") { req -> giftGroup(req); fail("卡密无效或已被使用") }
    handle("gift_grant_admin") { req -> grantAdmin(req, gift.optJSONObject("grants") ?: JSONObject().also { gift.put("grants", it) }) }
    handle("gift_low_stock_twofa") { req ->
        val no = giftGroup(req)
        if (!req.me.optBoolean("twofaEnabled")) fail("当前账号未开启两步验证")
        if (req.body.optString("twofa") != req.me.optString("twofaCode")) fail("两步验证码错误")
        giftCfg(no).put("lowStockDmBy", req.me.optString("user"))
        JSONObject().put("msg", "已确认低库存提醒")
    }
}
