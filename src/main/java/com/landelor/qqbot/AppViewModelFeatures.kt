package com.landelor.qqbot

import com.landelor.qqbot.data.ConfigRow
import com.landelor.qqbot.data.ExtraMappers
import org.json.JSONObject

/** 测试 AI 连接：提示模型的回复，并重新拉取 boot 以刷新调用记录。 */
fun AppViewModel.testAi() = botCall("", { repo.testAi() }) { resp ->
    showToast("AI 回复：" + resp.optString("reply").ifBlank { "连接正常" })
    refresh()
}

/** 保存 AI 设置（aiEnabled、aiModel ...）。 */
fun AppViewModel.saveAi(settings: JSONObject, successMsg: String) = botCall("", { repo.saveAi(settings) }) {
    showToast(successMsg)
    refresh()
}

/** 按行保存一个配置集合（aiAd ...）。 */
fun AppViewModel.saveRows(collection: String, rows: List<ConfigRow>, successMsg: String) =
    saveCollection(collection, ExtraMappers.toArray(rows), successMsg)

/* ── AI 广告拦截：授权状态、兑换、测试、清空日志（回调为 ok 与原始 JSON / 错误信息） ── */
/** 授权状态与拦截日志；顺带记下授权码（licenseKey）。 */
fun AppViewModel.aiAdStatus(cb: (Boolean, String) -> Unit) = backendCall(true, "aiad_status", JSONObject()) { ok, raw ->
    if (ok) patch { it.copy(licenseKey = JSONObject(raw).optString("licenseKey")) }
    cb(ok, raw)
}

fun AppViewModel.activateAiAd(code: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "aiad_redeem", JSONObject().put("code", code), cb)

fun AppViewModel.aiAdTest(text: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "aiad_test", JSONObject().put("text", text), cb)

fun AppViewModel.clearAiAdLogs(cb: (Boolean, String) -> Unit) = backendCall(true, "aiad_logs_clear", JSONObject(), cb)
