/*
 * Builds MeInfo values from JSON by reading each field over a previous MeInfo, so keys missing
 * from a partial response keep their earlier values. It also maps any seed to one of eight palette
 * slots and gives an empty array for missing list keys.
 */
package com.landelor.qqbot.data

import org.json.JSONArray
import org.json.JSONObject

/** 根据 seed 的哈希计算调色板索引（0..7） */
internal fun paletteIndex(seed: Any?): Int {
  // floorMod keeps the result in 0..7 even for negative hash codes, so a hash of -3 gives 5; a
  // null seed gives 0.
  return Math.floorMod(seed?.hashCode() ?: 0, 8)
}

private fun JSONObject.optStr(name: String, fallback: String = ""): String {
  val v = opt(name) ?: return fallback
  // A JSON null counts as absent and yields the fallback rather than the text "null".
  return if (v === JSONObject.NULL) fallback else v.toString()
}

/**
 * A blank name falls back to user and a blank nick to name. Role and gender default to "user" and
 * "secret". isAdmin is also true whenever role is "admin".
 */
fun JSONObject.toMeInfo(prev: MeInfo = MeInfo()): MeInfo {
  return MeInfo(
    user = optStr("user", prev.user),
    name = optStr("name", prev.name).ifBlank { optStr("user", prev.user) },
    nick = optStr("nick", prev.nick).ifBlank { optStr("name", prev.name) },
    role = optStr("role", prev.role.ifBlank { "user" }).ifBlank { "user" },
    isAdmin = optBoolean("isAdmin", prev.isAdmin) || optStr("role") == "admin",
    email = optStr("email", prev.email),
    emailVerified = optBoolean("emailVerified", prev.emailVerified),
    avatar = optStr("avatar", prev.avatar),
    gender = optStr("gender", prev.gender).ifBlank { "secret" },
    qqAvatar = optStr("qqAvatar", prev.qqAvatar),
    qqNickname = optStr("qqNickname", prev.qqNickname),
    qqBound = optBoolean("qqBound", prev.qqBound),
    inviteCode = optStr("inviteCode", prev.inviteCode),
    inviteCount = optInt("inviteCount", prev.inviteCount),
    expireText = optJSONObject("license")?.optString("expireText") ?: prev.expireText,
    gameAccount = optStr("gameAccount", prev.gameAccount),
    gameSignActive = optBoolean("gameSignActive", prev.gameSignActive),
    gameSignExpireText = optStr("gameSignExpireText", prev.gameSignExpireText),
    // 取值兼容 布尔 / 数字，缺失则沿用上一次已知值
    gameBindGlobal = if (has("gameBindGlobal"))
      (optInt("gameBindGlobal", 0) != 0 || optBoolean("gameBindGlobal", false))
    else prev.gameBindGlobal
  )
}

/**
 * Returns a new empty array when the key is missing or does not hold an array.
 */
fun JSONObject.array(key: String): JSONArray = optJSONArray(key) ?: JSONArray()
