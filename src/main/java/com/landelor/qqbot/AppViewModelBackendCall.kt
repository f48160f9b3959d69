/*
 * Sends one backend request, with or without the session, and calls `cb` exactly once. On success
 * it passes the raw JSON text. On a 401 it logs the user out. On any other failure it passes the
 * error message, falling back to a default text.
 */
package com.landelor.qqbot

import com.landelor.qqbot.data.ApiException
import org.json.JSONObject

/** 后端调用核心：成功回 ok = true 与原始 JSON 串。
 *  401（会话过期）走强制登出并回 ok = false；其它失败回 message。 */
internal suspend fun AppViewModel.backendCallBody(
    authed: Boolean,
    action: String,
    data: JSONObject,
    cb: (ok: Boolean, message: String) -> Unit,
) {
    try {
        // `authed` picks the session-backed call or the plain call.
        val resp = if (authed) repo.callWithSession(action, data) else repo.call(action, data)
        cb(true, resp.toString())
    } catch (e: Exception) {
        if ((e as? ApiException)?.code == 401) {
            // `forceLogout` runs before `cb`, so the state is already logged out when the callback
            // runs.
            forceLogout("登录已失效，请重新登录"); cb(false, "登录已失效，请重新登录")
        } else cb(false, e.message ?: "请求失败")
    }
}
