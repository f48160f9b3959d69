/*
 * Runs the three QR-login actions by calling ApiClient.post directly with a caller-supplied token
 * instead of an ApiClient instance. scan turns the reply's "info" object into QrLoginScanInfo,
 * confirm returns the server's message, and cancel ignores every failure. Errors from scan and
 * confirm surface as ApiException from post.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

/**
 * 扫码登录电脑端：App 扫到电脑端二维码里的 ticket 后，用当前会话（[qrToken] = 登录 token）
 * 查询待登录账号、确认或取消。走统一 API：qr_login_scan / qr_login_confirm / qr_login_cancel。
 */
object QrLoginClient {
    /**
     * put adds "action" to the passed object itself; each caller here builds a fresh one.
     */
    private suspend fun call(action: String, qrToken: String, payload: JSONObject): JSONObject =
        ApiClient.post(ApiEndpoints.API, payload.put("action", action), qrToken, ApiClient.READ_TIMEOUT_MS)

    /** 查询 ticket 对应的待登录账号；失败抛 [ApiException]。 */
    suspend fun scan(ticket: String, qrToken: String): QrLoginScanInfo {
        val o = call("qr_login_scan", qrToken, JSONObject().put("ticket", ticket))
            .optJSONObject("info") ?: JSONObject()
        // optString can return the text "null" for a JSON null. Both that and a missing key become
        // an empty string.
        fun s(k: String) = o.optString(k, "").let { if (it == "null") "" else it }
        // hint is the only field turned into null when blank.
        return QrLoginScanInfo(
            ticket = ticket, siteName = s("siteName"), user = s("user"), name = s("name"),
            nickname = s("nickname"), gosuiUid = s("gosuiUid"), uid = s("uid"), gender = s("gender"),
            age = s("age"), vipLabel = s("vipLabel"), accountLabel = s("accountLabel"),
            accountDesc = s("accountDesc"), hint = s("hint").ifBlank { null },
        )
    }

    /** 确认登录（[withAuth] = 一并授权）；返回服务端提示。 */
    suspend fun confirm(ticket: String, qrToken: String, withAuth: Boolean = false): String =
        call("qr_login_confirm", qrToken, JSONObject().put("ticket", ticket).put("withAuth", withAuth))
            .optString("msg", "已确认登录")

    /** 作废 ticket（best-effort，失败忽略）。 */
    suspend fun cancel(ticket: String, qrToken: String) {
        runCatching { call("qr_login_cancel", qrToken, JSONObject().put("ticket", ticket)) }
    }
}
