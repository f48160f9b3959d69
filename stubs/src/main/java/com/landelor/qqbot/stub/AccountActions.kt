// 测试与演示用的后端替身（stand-in back end）：注册、找回密码、短信、QQ 互联、资料、手机号、密码、推广与反馈。
package com.landelor.qqbot.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

/** 生成 6 位验证码，记在 db.codes[key]，并把“发出”的短信 / 邮件写进 log。 */
private fun StubServer.sendCode(channel: String, to: String, purpose: String, key: String): String {
    val code = (100000 + Random.nextInt(900000)).toString()
    obj("codes").put(key, code)
    send("[$channel] $to 验证码 $code（$purpose）")
    return code
}

/** 核对验证码（不作废）。 */
private fun StubServer.checkCode(key: String, code: String, what: String = "验证码") {
    if (code.isBlank() || obj("codes").optString(key) != code.trim()) fail("${what}错误或已过期")
}

/** 核对并作废验证码。 */
private fun StubServer.useCode(key: String, code: String, what: String = "验证码") {
    checkCode(key, code, what)
    obj("codes").remove(key)
}

/** 发码回复：实测耗时，有效期取短信通道设置（分钟）。 */
private fun StubServer.codeSent(req: Req): JSONObject = JSONObject().put("elapsedMs", req.elapsedMs).put("ttl", obj("smsBao").optInt("ttl"))

private fun checkMobile(m: String) { if (!Regex("^1\\d{10}$").matches(m)) fail("手机号格式不正确") }

private fun StubServer.byField(key: String, value: String): JSONObject? =
    if (value.isBlank()) null else arr("accounts").objects().firstOrNull { it.optString(key) == value }

/** 新建账号（注册 / 短信注册 / QQ 注册共用）：校验用户名、密码、邀请码。 */
private fun StubServer.newAccount(b: JSONObject, email: String): JSONObject {
    val user = b.optString("user").trim()
    if (!Regex("^[A-Za-z0-9_]{3,20}$").matches(user)) fail("用户名需为 3-20 位字母、数字或下划线")
    if (account(user) != null) fail("用户名已被注册")
    if (b.optString("pass").length < 8) fail("密码至少 8 位")
    if (!obj("site").optBoolean("allowRegister")) fail("站点暂未开放注册")
    val inv = b.optString("inviteCode").trim()
    val inviter = if (inv.isBlank()) null else byField("inviteCode", inv) ?: fail("邀请码无效")
    val name = b.optString("name").trim().ifBlank { user }
    val acc = JSONObject().put("user", user).put("pass", b.optString("pass")).put("role", "user")
        .put("name", name).put("nick", name).put("email", email).put("emailVerified", email.isNotBlank())
        .put("gender", "secret").put("inviteCode", UUID.randomUUID().toString().take(6).uppercase())
        .put("twofaEnabled", false).put("invitedBy", inviter?.optString("user") ?: "").put("createdAt", now())
    arr("accounts").put(acc)
    return acc
}

private fun StubServer.signIn(acc: JSONObject) = JSONObject().put("token", newToken(acc.optString("user"))).put("me", meJson(acc))

/** QQ 互联票据：db.qqTickets[ticket] = {openid, nickname, avatar, expireAt}。 */
private fun StubServer.ticketOf(t: String): JSONObject {
    val o = obj("qqTickets").optJSONObject(t) ?: fail("QQ 授权票据无效，请重新授权")
    if (o.optLong("expireAt") < System.currentTimeMillis() / 1000) fail("QQ 授权票据已过期，请重新授权")
    return o
}

/** QQ 登录服务的一次授权：为 [openid] 发票据（测试与演示扮演 QQ 授权页）。 */
fun StubServer.qqIssueTicket(openid: String, nickname: String): String {
    val t = UUID.randomUUID().toString().replace("-", "")
    obj("qqTickets").put(t, JSONObject().put("openid", openid).put("nickname", nickname).put("avatar", "")
        .put("expireAt", System.currentTimeMillis() / 1000 + 600))
    return t
}

private fun StubServer.qqBindTo(acc: JSONObject, t: String) {
    val tk = ticketOf(t)
    if (byField("qqOpenid", tk.optString("openid")) != null) fail("该 QQ 已绑定其它账号")
    acc.put("qqOpenid", tk.optString("openid")).put("qqBound", true).put("qqNickname", tk.optString("nickname")).put("qqAvatar", tk.optString("avatar"))
    obj("qqTickets").remove(t)
}

internal fun StubServer.registerAccount() {
    // ---- 邮箱注册 / 找回密码 ----
    handle("register_send_code", authed = false) { req ->
        val email = req.body.optString("email").trim()
        if (byField("email", email) != null) fail("该邮箱已注册")
        sendCode("mail", email, "注册", "register:$email")
        JSONObject().put("msg", "验证码已发送")
    }
    handle("register", authed = false) { req ->
        val email = req.body.optString("email").trim()
        val verify = obj("site").optBoolean("requireEmailVerify")
        if (verify) checkCode("register:$email", req.body.optString("code"))
        newAccount(req.body, email)
        if (verify) useCode("register:$email", req.body.optString("code"))
        JSONObject().put("msg", "注册成功")
    }
    handle("forgot_send_code", authed = false) { req ->
        val acc = account(req.body.optString("user").trim())
        if (acc == null || !acc.optString("email").equals(req.body.optString("email").trim(), true)) fail("账号与绑定邮箱不匹配")
        sendCode("mail", acc.optString("email"), "找回密码", "forgot:${acc.optString("user")}")
        JSONObject().put("msg", "验证码已发送到绑定邮箱")
    }
    handle("forgot_reset", authed = false) { req ->
        val acc = account(req.body.optString("user").trim()) ?: fail("账号不存在")
        if (req.body.optString("pass").length < 8) fail("密码至少 8 位")
        useCode("forgot:${acc.optString("user")}", req.body.optString("code"))
        acc.put("pass", req.body.optString("pass"))
        JSONObject().put("msg", "密码已重置")
    }

    // ---- 短信 ----
    handle("sms_status", authed = false) {
        val s = obj("site")
        JSONObject().put("enabled", s.optBoolean("smsEnabled")).put("allowRegister", s.optBoolean("smsAllowRegister")).put("mailEnabled", s.optBoolean("smsMailEnabled"))
    }
    handle("sms_send_code", authed = false) { req ->
        val m = req.body.optString("mobile"); val scene = req.body.optString("scene")
        checkMobile(m)
        if (!obj("site").optBoolean("smsEnabled")) fail("管理员尚未开启短信登录")
        val bound = byField("phone", m)
        if (scene == "smslogin" && bound == null) fail("该手机号未绑定任何账号")
        if (scene == "smsreg" && bound != null) fail("该手机号已注册")
        sendCode("sms", m, scene, "$scene:$m")
        codeSent(req).put("smsCode", "0")
    }
    handle("sms_login", authed = false) { req ->
        val m = req.body.optString("mobile")
        useCode("smslogin:$m", req.body.optString("smsCode"), "短信验证码")
        signIn(byField("phone", m) ?: fail("该手机号未绑定任何账号"))
    }
    handle("sms_reg_send_email_code", authed = false) { req ->
        val email = req.body.optString("email").trim()
        if (byField("email", email) != null) fail("该邮箱已注册")
        sendCode("mail", email, "手机号注册", "smsreg-mail:$email")
        codeSent(req)
    }
    handle("sms_register", authed = false) { req ->
        val b = req.body; val m = b.optString("mobile"); val email = b.optString("email").trim()
        if (!obj("site").optBoolean("smsAllowRegister")) fail("未开放手机号注册")
        if (byField("phone", m) != null) fail("该手机号已注册")
        // 先核对两个验证码与新账号，全部通过后才作废验证码
        checkCode("smsreg:$m", b.optString("smsCode"), "短信验证码")
        checkCode("smsreg-mail:$email", b.optString("emailCode"), "邮箱验证码")
        val acc = newAccount(b, email).put("phone", m)
        useCode("smsreg:$m", b.optString("smsCode"), "短信验证码")
        useCode("smsreg-mail:$email", b.optString("emailCode"), "邮箱验证码")
        signIn(acc)
    }
    handle("sms_bind_send_code") { req ->
        val m = req.body.optString("mobile")
        checkMobile(m)
        if (byField("phone", m) != null) fail("该手机号已绑定其它账号")
        sendCode("sms", m, "绑定手机号", "bind:${req.me.optString("user")}:$m")
        codeSent(req).put("smsCode", "0")
    }
    handle("sms_bind") { req ->
        val m = req.body.optString("mobile")
        useCode("bind:${req.me.optString("user")}:$m", req.body.optString("smsCode"), "短信验证码")
        req.me.put("phone", m)
        JSONObject().put("msg", "已绑定").put("me", meJson(req.me))
    }
    handle("sms_unbind") { req ->
        if (req.me.optString("phone").isBlank()) fail("当前账号未绑定手机号")
        req.me.remove("phone")
        JSONObject().put("msg", "已解绑").put("me", meJson(req.me))
    }

    // ---- QQ 互联 ----
    handle("qq_connect_status", authed = false) {
        val s = obj("site"); val q = obj("qqConnect")
        JSONObject().put("enabled", s.optBoolean("qqConnectEnabled")).put("configured", q.optString("appId").isNotBlank())
            .put("allowRegister", s.optBoolean("qqConnectAllowRegister")).put("mailEnabled", s.optBoolean("mailEnabled"))
            .put("callback", s.optString("qqConnectCallback")).put("loginUrl", q.optString("loginUrl"))
    }
    handle("qq_connect_check") { req ->
        req.requireAdmin()
        val s = obj("site"); val q = obj("qqConnect")
        JSONObject().put("enabled", s.optBoolean("qqConnectEnabled")).put("appId", q.optString("appId"))
            .put("appKeySet", q.optString("appKey").isNotBlank()).put("callback", s.optString("qqConnectCallback"))
            .put("allowRegister", s.optBoolean("qqConnectAllowRegister")).put("mailEnabled", s.optBoolean("mailEnabled"))
            .put("curl", true).put("pageExists", s.optString("qqConnectCallback").isNotBlank())
    }
    handle("qq_connect_ticket", authed = false) { req ->
        val tk = ticketOf(req.body.optString("ticket"))
        val id = tk.optString("openid")
        JSONObject().put("nickname", tk.optString("nickname")).put("avatar", tk.optString("avatar"))
            .put("openid", id.take(4) + "****" + id.takeLast(4)).put("expireIn", tk.optLong("expireAt") - System.currentTimeMillis() / 1000)
    }
    handle("qq_connect_send_code", authed = false) { req ->
        ticketOf(req.body.optString("ticket"))
        val email = req.body.optString("email").trim()
        sendCode("mail", email, "QQ 注册", "qqreg:$email")
        JSONObject().put("msg", "验证码已发送")
    }
    handle("qq_connect_bind", authed = false) { req ->
        val acc = account(req.body.optString("user").trim())
        if (acc == null || acc.optString("pass") != req.body.optString("pass")) fail("账号或密码错误")
        qqBindTo(acc, req.body.optString("ticket"))
        signIn(acc)
    }
    handle("qq_connect_register", authed = false) { req ->
        val t = req.body.optString("ticket"); val email = req.body.optString("email").trim()
        ticketOf(t)
        if (!obj("site").optBoolean("qqConnectAllowRegister")) fail("未开放 QQ 注册")
        checkCode("qqreg:$email", req.body.optString("code"), "邮箱验证码")
        val acc = newAccount(req.body, email)
        qqBindTo(acc, t)
        useCode("qqreg:$email", req.body.optString("code"), "邮箱验证码")
        signIn(acc)
    }
    handle("qq_connect_unbind") { req ->
        if (!req.me.optBoolean("qqBound")) fail("当前账号未绑定 QQ")
        for (k in listOf("qqOpenid", "qqNickname", "qqAvatar")) req.me.remove(k)
        req.me.put("qqBound", false)
        JSONObject().put("msg", "已解除绑定").put("me", meJson(req.me))
    }
    // QQ 通行证：accessToken 即 QQ 给的 openid；已绑定的直接登录，否则发票据去绑定 / 注册
    handle("qqapp.php:login", authed = false) { req ->
        val openid = req.body.optString("accessToken").ifBlank { fail("QQ 授权已失效") }
        byField("qqOpenid", openid)?.let { return@handle signIn(it) }
        JSONObject().put("ticket", qqIssueTicket(openid, "QQ 用户"))
    }

    // ---- 资料 / 邮箱 / 密码 ----
    handle("profile_save") { req ->
        val b = req.body; val me = req.me
        if (b.optString("nick").isBlank()) fail("昵称不能为空")
        val email = b.optString("email").trim()
        if (email != me.optString("email")) me.put("email", email).put("emailVerified", false)
        me.put("nick", b.optString("nick").trim()).put("gender", b.optString("gender").ifBlank { "secret" }).put("avatar", b.optString("avatar"))
        JSONObject().put("msg", "已保存").put("me", meJson(me))
    }
    handle("email_send_code") { req ->
        val email = req.body.optString("email").trim().ifBlank { fail("请先填写邮箱") }
        sendCode("mail", email, "邮箱验证", "verify:${req.me.optString("user")}:$email")
        JSONObject().put("msg", "验证码已发送")
    }
    handle("email_verify") { req ->
        useCode("verify:${req.me.optString("user")}:${req.me.optString("email")}", req.body.optString("code"))
        req.me.put("emailVerified", true)
        JSONObject().put("msg", "邮箱已验证").put("me", meJson(req.me))
    }
    handle("chpass") { req ->
        if (req.me.optString("pass") != req.body.optString("old")) fail("原密码错误")
        if (req.body.optString("new").length < 6) fail("新密码至少 6 位")
        req.me.put("pass", req.body.optString("new"))
        // 改密后该账号所有会话失效
        val s = obj("sessions")
        s.keys().asSequence().toList().filter { s.optString(it) == req.me.optString("user") }.forEach { s.remove(it) }
        JSONObject().put("msg", "密码已修改")
    }

    // ---- 推广 ----
    handle("invite_info") { req ->
        val me = req.me
        val invited = arr("accounts").objects().filter { it.optString("invitedBy") == me.optString("user") }
        JSONObject().put("invite", JSONObject().put("code", me.optString("inviteCode")).put("count", invited.size)
            .put("invitedBy", me.optString("invitedBy"))
            .put("list", JSONArray(invited.map { JSONObject().put("time", it.optString("createdAt")).put("inviter", me.optString("user")).put("invitee", it.optString("user")).put("code", me.optString("inviteCode")) }))
            .put("codes", JSONArray().put(JSONObject().put("code", me.optString("inviteCode")).put("createTime", me.optString("createdAt")).put("used", false)))
            .put("users", JSONArray(invited.map { JSONObject().put("username", it.optString("user")).put("role", it.optString("role")).put("createdAt", it.optString("createdAt")) })))
    }
    handle("invite_stats") { req ->
        val nos = groupsOf(req.me).associate { it.optString("no") to it.optString("name") }
        val logs = arr("groupInvites").objects().filter { it.optString("groupNo") in nos }
            .map { JSONObject(it.toString()).put("groupName", nos[it.optString("groupNo")]) }
        fun count(s: String) = logs.count { it.optString("status") == s }
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val byGroup = logs.groupBy { it.optString("groupNo") }.map { (no, l) ->
            JSONObject().put("no", no).put("name", nos[no]).put("inviteCount", l.size).put("leaveCount", l.count { it.optString("status") == "left" })
                .put("kickCount", l.count { it.optString("status") == "kicked" }).put("validCount", l.count { it.optString("status") == "in" })
                .put("inviterCount", l.map { it.optString("inviterQq") }.toSet().size)
        }
        // 邀请人按群分行：该群的群号、群名与最近入群时间
        val byInviter = logs.groupBy { it.optString("inviterQq") to it.optString("groupNo") }.map { (k, l) ->
            JSONObject().put("inviterQq", k.first).put("inviterNick", l.first().optString("inviterNick")).put("inviteCount", l.size)
                .put("groupNo", k.second).put("groupName", nos[k.second])
                .put("lastJoin", l.maxOf { it.optString("joinTime") })
                .put("validCount", l.count { it.optString("status") == "in" }).put("leaveCount", l.count { it.optString("status") == "left" })
                .put("kickCount", l.count { it.optString("status") == "kicked" })
        }.sortedByDescending { it.optInt("inviteCount") }
        val trend = (13 downTo 0).map { day.format(Date(System.currentTimeMillis() - it * 86_400_000L)) }
            .map { d -> JSONObject().put("date", d).put("count", logs.count { it.optString("joinTime").startsWith(d) }) }
        JSONObject().put("stats", JSONObject().put("total", logs.size).put("leave", count("left")).put("kick", count("kicked"))
            .put("valid", count("in")).put("inviters", logs.map { it.optString("inviterQq") }.toSet().size).put("groupCount", byGroup.size)
            .put("byGroup", JSONArray(byGroup)).put("byInviter", JSONArray(byInviter)).put("trend", JSONArray(trend))
            .put("logs", JSONArray(logs.sortedByDescending { it.optString("joinTime") })))
    }

    // ---- 反馈 ----
    handle("feedback_list") { req ->
        JSONObject().put("list", JSONArray(arr("feedbacks").objects().filter { req.isAdmin || it.optString("user") == req.me.optString("user") }.reversed()))
    }
    handle("feedback_submit") { req ->
        val content = req.body.optString("content").trim().ifBlank { fail("请填写反馈内容") }
        val list = arr("feedbacks")
        val fb = JSONObject().put("id", (list.length() + 1).toString()).put("user", req.me.optString("user")).put("name", req.me.optString("nick"))
            .put("type", req.body.optString("type")).put("content", content).put("contact", req.body.optString("contact"))
            .put("status", "pending").put("createdAt", now())
        list.put(fb)
        JSONObject().put("msg", "已提交").put("feedback", fb)
    }

    // 安装包：发布目录下 update.json 所指的文件
    page("/redesign/" + obj("update").optString("apkName")) {
        val u = obj("update")
        "APK ${u.optString("apkName")} v${u.optString("versionName")}\n" + "0".repeat(64 * 1024)
    }
}
