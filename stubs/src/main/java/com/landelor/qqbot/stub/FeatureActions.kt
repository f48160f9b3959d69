// 测试与演示用的后端替身（stand-in back end）：AI 助手（测试 / 设置 / 记录）与 AI 广告拦截（授权、兑换一律拒绝、测试、日志）。
package com.landelor.qqbot.stub

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

private fun nowText(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date())

/** 当前账号可见群的群号。 */
private fun Req.groupNos(): Set<String> = server.groupsOf(me).map { it.optString("no") }.toSet()

internal fun StubServer.registerFeatures() {
    // AI 测试：没有真模型，按已保存的设置回一句话，并记入调用记录（不属于哪个群，各账号都看得到）
    handle("ai_test") { req ->
        val s = obj("data").optJSONObject("aiSettings") ?: JSONObject()
        val provider = s.optString("aiProvider")
        if (provider.isBlank()) fail("未配置 AI 服务商")
        val model = s.optString("aiModel").ifBlank { "默认模型" }
        val reply = "你好，我是 $provider / $model，连接正常（最多 ${s.optInt("aiMaxTokens", 500)} tokens）"
        val log = JSONObject().put("time", nowText()).put("nick", req.me.optString("nick"))
            .put("ask", "测试连接").put("reply", reply).put("status", "测试")
        obj("data").put("aiLogs", JSONArray(listOf(log) + data("aiLogs").objects()))
        JSONObject().put("reply", reply).put("provider", provider).put("model", model)
    }
    handle("ai_save") { req ->
        val s = obj("data").optJSONObject("aiSettings") ?: JSONObject().also { obj("data").put("aiSettings", it) }
        req.body.keys().asSequence().filter { it.startsWith("ai") }.toList().forEach { s.put(it, req.body.get(it)) }
        JSONObject().put("aiSettings", s)
    }
    handle("ai_logs") { JSONObject().put("aiLogs", data("aiLogs")) }

    // AI 广告拦截：管理员永久可用；其他账号看 aiAdLicense 里的授权
    fun status(req: Req): JSONObject {
        val lic = obj("aiAdLicense").optJSONObject(req.me.optString("user"))
        val active = req.isAdmin || (lic?.optLong("expireAt", 0) ?: 0L) * 1000 > System.currentTimeMillis()
        val nos = req.groupNos()
        return JSONObject().put("active", active)
            .put("expireText", if (req.isAdmin) "永久" else if (active) SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(lic!!.optLong("expireAt") * 1000)) else "")
            .put("licenseKey", lic?.optString("licenseKey").orEmpty())
            .put("logs", JSONArray(arr("aiAdLogs").objects().filter { it.optString("groupNo") in nos }))
    }
    handle("aiad_status") { req -> status(req) }
    handle("aiad_redeem") { req ->
        if (req.body.optString("code").isBlank()) fail("请输入 AI 广告授权码")
        fail("卡密无效或已被使用")
    }
    // 按已保存的逐群配置（aiAd）给测试文本打分：每命中一个可疑词 +30 分，封顶 100
    handle("aiad_test") { req ->
        val text = req.body.optString("text").trim()
        if (text.isBlank()) fail("请输入测试消息")
        val nos = req.groupNos()
        val rows = data("aiAd").objects().filter { it.optString("groupNo") in nos }
        val words = rows.flatMap { it.optString("ruleKeywords").split(',', '，') }.map { it.trim() }.filter { it.isNotBlank() }.distinct()
        val threshold = rows.minOfOrNull { it.optInt("threshold", 70) } ?: 70
        val minLen = rows.minOfOrNull { it.optInt("minLen", 6) } ?: 6
        val hits = if (text.length < minLen) emptyList() else words.filter { text.contains(it) }
        val score = minOf(100, hits.size * 30)
        JSONObject().put("hit", hits.isNotEmpty() && score >= threshold).put("score", score)
            .put("reason", when {
                rows.isEmpty() -> "尚未保存任何群的防护配置"
                text.length < minLen -> "短于 $minLen 字，直接放行"
                hits.isEmpty() -> "未命中可疑词"
                else -> "命中可疑词：" + hits.joinToString("、")
            })
    }
    handle("aiad_logs_clear") { req ->
        val nos = req.groupNos()
        val all = arr("aiAdLogs").objects()
        db.put("aiAdLogs", JSONArray(all.filter { it.optString("groupNo") !in nos }))
        JSONObject().put("msg", "已清空 ${all.count { it.optString("groupNo") in nos }} 条拦截日志")
    }
}
