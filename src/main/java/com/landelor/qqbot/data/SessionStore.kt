/*
 * Keeps the app's login session. The token, last username and remember flag are plain values in
 * their own preferences file, while the password pair and the pending QQ state go through
 * SecureCredentials and are stored encrypted. Pending state is flattened to a JSON string before
 * encryption and rebuilt field by field on read. clearSession drops the token, clearPrefill drops
 * the username, and clearAll does both and also wipes the encrypted file.
 */
package com.landelor.qqbot.data

import android.content.Context
import org.json.JSONObject

/**
 * 本地持久化 token / 上次用户名；凭证用 Keystore 加密保存。
 */
class SessionStore(private val context: Context) {
    private val pref = context.applicationContext.getSharedPreferences("qqbot_compose", Context.MODE_PRIVATE)

    var token: String
        get() = pref.getString(KEY_TOKEN, "").orEmpty()
        set(value) { pref.edit().putString(KEY_TOKEN, value).apply() }

    var lastUser: String
        get() = pref.getString(KEY_USER, "").orEmpty()
        set(value) { pref.edit().putString(KEY_USER, value).apply() }

    /** 记住密码 */
    var remember: Boolean
        get() = pref.getBoolean(KEY_REMEMBER, true)
        set(value) {
            pref.edit().putBoolean(KEY_REMEMBER, value).apply()
        }

    /**
     * Decrypts on every read, so hasSavedCredentials costs a full Keystore decryption of both
     * values.
     */
    val savedCredentials: Pair<String, String>?
        get() = SecureCredentials.load(context)

    fun hasSavedCredentials(): Boolean = savedCredentials != null

    fun saveCredentials(user: String, pass: String): Boolean =
        SecureCredentials.save(context, user, pass)

    var qqPending: QqPendingState?
        get() {
            val raw = SecureCredentials.loadSecret(context) ?: return null
            // Malformed JSON becomes null through runCatching, and missing fields fall back to
            // defaults such as expireIn 600 and savedAt 0. A result whose ticket and access token
            // are both blank also counts as no pending state.
            return runCatching {
                val o = JSONObject(raw)
                val t = QqTicketInfo(
                    ticket = o.optString("ticket", ""),
                    nickname = o.optString("nickname", ""),
                    avatar = o.optString("avatar", ""),
                    openidMasked = o.optString("openidMasked", ""),
                    expireIn = o.optInt("expireIn", 600),
                )
                QqPendingState(
                    ticket = t,
                    accessToken = o.optString("accessToken", ""),
                    savedAt = o.optLong("savedAt", 0L),
                )
            }.getOrNull()?.takeIf { it.ticket.ticket.isNotBlank() || it.accessToken.isNotBlank() }
        }
        set(value) {
            if (value == null) {
                SecureCredentials.clearSecret(context); return
            }
            val o = JSONObject()
                .put("ticket", value.ticket.ticket)
                .put("nickname", value.ticket.nickname)
                .put("avatar", value.ticket.avatar)
                .put("openidMasked", value.ticket.openidMasked)
                .put("expireIn", value.ticket.expireIn)
                .put("accessToken", value.accessToken)
                .put("savedAt", value.savedAt)
            val ok = SecureCredentials.saveSecret(context, o.toString())
            // A failed save also removes the previous entry, so a later read never returns
            // outdated pending state.
            if (!ok) SecureCredentials.clearSecret(context)
        }

    fun clearQqPending() {
        SecureCredentials.clearSecret(context)
    }

    /** 只清 token 与 base_url，不清保存的用户名密码 */
    fun clearSession() {
        pref.edit().remove(KEY_TOKEN).remove("base_url").apply()
    }

    /** 清 token + 保存的凭证 + lastUser */
    fun clearAll() {
        clearSession()
        clearPrefill()
        // Wipes the whole encrypted file, but the remember flag in this store's own file is not
        // reset.
        SecureCredentials.clear(context)
    }

    /** 只清 lastUser */
    fun clearPrefill() {
        pref.edit().remove(KEY_USER).apply()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_USER = "last_user"
        const val KEY_REMEMBER = "remember"
    }
}
