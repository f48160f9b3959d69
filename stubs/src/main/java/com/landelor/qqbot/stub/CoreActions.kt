// 测试与演示用的后端替身（stand-in back end）：站点状态、登录会话、boot 与消息统计。
package com.landelor.qqbot.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** 数组元素列表。 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/** db.data 里的集合（bots、groups、rules ...）。 */
fun StubServer.data(key: String): JSONArray = obj("data").optJSONArray(key) ?: JSONArray().also { obj("data").put(key, it) }

/** 账号对外的资料：账号对象去掉密码，加上签到系统授权是否在期内。 */
fun StubServer.meJson(acc: JSONObject): JSONObject = JSONObject(acc.toString()).apply { remove("pass"); put("gameSignActive", signActive(acc)) }

/** 账号可见的群：管理员全部，普通用户为 owner 是自己的群。 */
fun StubServer.groupsOf(acc: JSONObject): List<JSONObject> =
    data("groups").objects().filter { acc.optString("role") == "admin" || it.optString("owner") == acc.optString("user") }

/** 按群授权汇总（boot 的 data.license）。expireAt 为秒；到期前为有效，缺失或 0 为未开通；永久只认 permanent 标记。 */
fun StubServer.licenseOf(acc: JSONObject): JSONObject {
    val now = System.currentTimeMillis() / 1000
    val bots = data("bots").objects().associateBy { it.optString("id") }
    val groups = groupsOf(acc).map { g ->
        val exp = g.optLong("expireAt", 0)
        val permanent = g.optBoolean("permanent")
        val days = if (exp > now) ((exp - now) / 86400).toInt() else 0
        JSONObject().put("no", g.optString("no")).put("name", g.optString("name")).put("owner", g.optString("owner"))
            .put("botId", g.optString("botId")).put("botName", bots[g.optString("botId")]?.optString("nick") ?: "")
            .put("permanent", permanent).put("expired", !permanent && exp <= now).put("active", permanent || exp > now)
            .put("daysLeft", days).put("serviceOn", g.optBoolean("enabled")).put("avatar", g.optString("avatar"))
            .put("expireText", if (permanent) "永久授权" else if (exp <= 0) "未开通" else SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(exp * 1000)))
    }
    return JSONObject().put("label", "按群授权").put("expireText", "按群授权").put("groups", JSONArray(groups))
        .put("groupCount", groups.size).put("activeCount", groups.count { it.optBoolean("active") && it.optBoolean("serviceOn") })
        .put("soonCount", groups.count { !it.optBoolean("permanent") && it.optInt("daysLeft") in 0..7 && it.optBoolean("active") })
        .put("expiredCount", groups.count { it.optBoolean("expired") }).put("permanentCount", groups.count { it.optBoolean("permanent") })
}

internal fun StubServer.registerCore() {
    handle("status", authed = false) { JSONObject(obj("site").toString()) }
    handle("login", authed = false) { req ->
        val acc = account(req.body.optString("user").trim())
        if (acc == null || acc.optString("pass") != req.body.optString("pass")) fail("账号或密码错误")
        if (acc.optBoolean("disabled")) fail("账号已被禁用")
        JSONObject().put("token", newToken(acc.optString("user"))).put("me", meJson(acc))
    }
    handle("logout", authed = false) { req -> obj("sessions").remove(req.token); JSONObject().put("msg", "已退出登录") }
    handle("me") { req -> JSONObject().put("me", meJson(req.me)) }
    handle("boot") { req ->
        val acc = req.me
        val nos = groupsOf(acc).map { it.optString("no") }.toSet()
        val out = JSONObject()
        // 带 groupNo 的集合只给可见群的行
        for (key in obj("data").keys()) {
            val v = obj("data").get(key)
            out.put(key, if (v is JSONArray && key != "groups" && key != "bots") JSONArray(v.objects().filter { !it.has("groupNo") || it.optString("groupNo") in nos }) else v)
        }
        // 最近消息新的在前；插件开关随其集合里可见的行，任一启用即为开
        out.put("messages", JSONArray(out.optJSONArray("messages")?.objects().orEmpty().sortedByDescending { it.optString("time") }))
        out.put("plugins", JSONArray(data("plugins").objects().map { p ->
            JSONObject(p.toString()).put("enabled", out.optJSONArray(p.optString("collection"))?.objects().orEmpty().any { it.optBoolean("enabled", true) })
        }))
        if (acc.optString("role") == "admin") out.put("data", JSONObject().put("users", viewAsUsers()))  // 只读预览可选用户
        out.put("groups", JSONArray(groupsOf(acc))).put("license", licenseOf(acc))
            .put("settings", JSONObject().put("siteName", obj("site").optString("siteName")))
            .put("server", JSONObject().put("php", obj("site").optString("php")).put("time", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())))
        JSONObject().put("data", out).put("me", meJson(acc))
    }
    handle("msg_stats") { req ->
        val nos = groupsOf(req.me).map { it.optString("no") }.toSet()
        val msgs = data("messages").objects().filter { it.optString("groupNo") in nos }
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val days = (6 downTo 0).map { fmt.format(Date(System.currentTimeMillis() - it * 86_400_000L)) }.map { d ->
            val day = msgs.filter { it.optString("time").startsWith(d) }
            JSONObject().put("date", d).put("label", d.takeLast(5))
                .put("active", day.count { it.optBoolean("active") }).put("passive", day.count { !it.optBoolean("active") })
        }
        val today = days.last()
        JSONObject().put("days", JSONArray(days)).put("sum", JSONObject().put("total", msgs.size)
            .put("todayActive", today.getInt("active")).put("todayPassive", today.getInt("passive")))
    }
    page("/redesign/splash.php") { obj("splash").toString() }
    page("/redesign/update.json") { JSONObject(obj("update").toString()).put("serverVersion", obj("site").optString("version")).toString() }
}
