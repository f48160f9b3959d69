/*
 * Converts JSON objects from the SMS channel into the app's data classes: send results, channel
 * configuration snapshots and diagnostic send reports. Every field is read with an opt call and an
 * explicit default, so a missing key yields "", 0 or false instead of throwing. The three mappers
 * share no state and can be called in any order.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

object SmsChannelMappers {

    /**
     * Always marks the result ok. ttl defaults to 10 and is clamped to 1..60, so a reported 0
     * becomes 1 and 120 becomes 60.
     */
    fun sendMeta(json: JSONObject): SmsSendMeta = SmsSendMeta(
        ok = true,
        elapsedMs = json.optInt("elapsedMs", 0),
        gatewayCode = json.optString("smsCode", ""),
        ttlMinutes = json.optInt("ttl", 10).coerceIn(1, 60),
    )

    /**
     * Never sets ok or error, so every result keeps ok = true and error = null.
     */
    fun channel(json: JSONObject): SmsChannelInfo {
        // balance is a nested object; when it is absent, balanceOk becomes false and sent, balance
        // and balanceMsg become "".
        val bal = json.optJSONObject("balance")
        return SmsChannelInfo(
            enabled = json.optBoolean("enabled", false),
            configured = json.optBoolean("configured", false),
            user = json.optString("user", ""),
            api = json.optString("api", ""),
            sign = json.optString("sign", ""),
            ttl = json.optInt("ttl", 10),
            daily = json.optInt("daily", 10),
            allowRegister = json.optBoolean("allowRegister", false),
            mailEnabled = json.optBoolean("mailEnabled", false),
            curl = json.optBoolean("curl", false),
            template = json.optString("template", ""),
            defaultTemplate = json.optString("defaultTemplate", ""),
            contentSample = json.optString("contentSample", ""),
            charset = json.optString("charset", ""),
            productId = json.optString("productId", ""),
            extNo = json.optString("extNo", ""),
            scheme = json.optString("scheme", ""),
            balanceOk = bal?.optBoolean("ok", false) ?: false,
            sent = bal?.optString("sent", "") ?: "",
            balance = bal?.optString("balance", "") ?: "",
            balanceMsg = bal?.optString("msg", "") ?: "",
            elapsedMs = json.optInt("elapsedMs", 0),
            version = json.optString("version", ""),
        )
    }

    fun diag(json: JSONObject): SmsDiagInfo {
        // A missing send object is replaced by an empty one, so every field read from it falls
        // back to its default.
        val send = json.optJSONObject("send") ?: JSONObject()
        val before = send.optJSONObject("before")
        val after = send.optJSONObject("after")
        // submitted is taken from send.ok. content and charset prefer the value inside send and
        // fall back to the top-level key.
        return SmsDiagInfo(
            rawCode = send.optString("rawCode", ""),
            submitted = send.optBoolean("ok", false),
            chargedImmediately = send.optBoolean("chargedImmediately", false),
            ms = send.optInt("ms", 0),
            content = send.optString("content", json.optString("content", "")),
            charset = send.optString("charset", json.optString("charset", "")),
            scheme = send.optString("scheme", ""),
            verdict = send.optString("verdict", ""),
            sentBefore = before?.optString("sent", "") ?: "",
            sentAfter = after?.optString("sent", "") ?: "",
            balanceBefore = before?.optString("balance", "") ?: "",
            balanceAfter = after?.optString("balance", "") ?: "",
        )
    }
}
