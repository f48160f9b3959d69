// 测试与演示用的后端替身（stand-in back end）：群开关、绑定、删除、开通 / 续费 / 卡密（一律拒绝）、授权信息与配置保存。
package com.landelor.qqbot.stub

import org.json.JSONArray
import org.json.JSONObject

/** 当前账号可见的群里群号为 body.no 的那个，没有则 404。 */
private fun Req.group(): JSONObject {
    val no = body.optString("no").ifBlank { body.optString("groupNo") }
    return server.groupsOf(me).firstOrNull { it.optString("no") == no } ?: fail("群不存在或无权操作", 404)
}

/** 授权卡密一律拒绝（替身不发放、不校验任何卡密）。 */
private fun refuseCode(code: String): Nothing {
    if (code.isBlank()) fail("请输入卡密")
    fail("卡密无效或已被使用")
}

internal fun StubServer.registerGroups() {
    handle("group_toggle") { req ->
        val g = req.group()
        // 启用须群授权在期内；停用不限
        if (!g.optBoolean("enabled") && !g.optBoolean("permanent") && g.optLong("expireAt") <= stubNowSec()) fail("群授权已到期，请续费后再启用")
        g.put("enabled", !g.optBoolean("enabled"))
        JSONObject().put("no", g.optString("no")).put("enabled", g.optBoolean("enabled"))
    }
    handle("group_bind_bot") { req ->
        val g = req.group()
        val botId = req.body.optString("botId")
        if (data("bots").objects().none { it.optString("id") == botId }) fail("机器人不存在", 404)
        g.put("botId", botId)
        JSONObject().put("no", g.optString("no")).put("botId", botId)
    }
    handle("group_delete") { req ->
        val no = req.group().optString("no")
        // 同时清除该群在各集合里的配置行（消息与日志保留）
        for (key in obj("data").keys().asSequence().toList() - setOf("messages", "cardLogs", "aiLogs")) {
            val arr = obj("data").opt(key) as? JSONArray ?: continue
            val field = if (key == "groups") "no" else "groupNo"
            obj("data").put(key, JSONArray(arr.objects().filter { it.optString(field) != no }))
        }
        JSONObject().put("no", no)
    }
    handle("group_open") { req ->
        val no = req.body.optString("no")
        if (no.isBlank()) fail("请输入群号")
        if (data("bots").objects().none { it.optString("id") == req.body.optString("botId") }) fail("请选择机器人")
        if (data("groups").objects().any { it.optString("no") == no }) fail("该群已开通")
        refuseCode(req.body.optString("code"))
    }
    handle("group_renew") { req -> req.group(); refuseCode(req.body.optString("code")) }
    handle("card_redeem") { req -> refuseCode(req.body.optString("code")) }
    handle("sign_card_redeem") { req -> refuseCode(req.body.optString("code")) }
    handle("license_info") { req ->
        val logs = data("cardLogs").objects().filter { req.isAdmin || it.optString("user") == req.me.optString("user") }
        JSONObject().put("license", licenseOf(req.me)).put("cardLogs", JSONArray(logs))
    }
    // 保存一个集合：替换本账号可见的行，别人群的行保留；bots 仅管理员
    handle("save") { req ->
        val key = req.body.optString("key")
        val value = req.body.optJSONArray("value") ?: fail("缺少 value")
        if (key.isBlank() || key == "groups") fail("不支持的集合")
        if (key == "bots") req.requireAdmin()
        val nos = groupsOf(req.me).map { it.optString("no") }.toSet()
        val kept = data(key).objects().filter { it.has("groupNo") && it.optString("groupNo") !in nos }
        obj("data").put(key, JSONArray(kept + value.objects()))
        JSONObject().put("key", key).put("count", value.length())
    }
}
