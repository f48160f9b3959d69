/*
 * Turns JSON objects into the package's data classes, with one function per type. Each key is read
 * through an opt accessor with a fallback, so a missing key yields that fallback instead of
 * throwing; for instance, allowRegister falls back to true while the other flags fall back to
 * false.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

object QqMappers {

    fun status(json: JSONObject) = QqConnectStatus(
        enabled = json.optBoolean("enabled", false),
        configured = json.optBoolean("configured", false),
        allowRegister = json.optBoolean("allowRegister", true),
        mailEnabled = json.optBoolean("mailEnabled", false),
        callback = json.optString("callback", ""),
        loginUrl = json.optString("loginUrl", "")
    )

    /**
     * The ticket string comes from the caller, not from the JSON. A blank or missing nickname
     * becomes "QQ 用户", and a missing expireIn becomes 0.
     */
    fun ticket(json: JSONObject, ticket: String) = QqTicketInfo(
        ticket = ticket,
        nickname = json.optString("nickname", "").ifBlank { "QQ 用户" },
        avatar = json.optString("avatar", ""),
        openidMasked = json.optString("openid", ""),
        expireIn = json.optInt("expireIn", 0)
    )

    fun config(json: JSONObject) = QqConnectConfig(
        enabled = json.optBoolean("enabled", false),
        appId = json.optString("appId", ""),
        appKeySet = json.optBoolean("appKeySet", false),
        callback = json.optString("callback", ""),
        allowRegister = json.optBoolean("allowRegister", true),
        mailEnabled = json.optBoolean("mailEnabled", false),
        curl = json.optBoolean("curl", false),
        pageExists = json.optBoolean("pageExists", false)
    )
}
