/*
 * Parses JSON into zone, overview and version-preset data classes, filling blank or missing fields
 * with defaults. overview feeds each object in the zones array through zone and builds one
 * GameZoneVersion per object-valued key of versions. applyVersionPreset edits the given draft in
 * place.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

object GameZoneMappers {

    /**
     * A blank name, mode or version falls back to its default. dbName takes gameBridgeDbName and
     * uses gameDbName only when the first is blank or absent. raw holds the passed object itself.
     */
    fun zone(json: JSONObject): GameZoneInfo = GameZoneInfo(
        id = json.optString("id", ""),
        name = json.optString("name", "").ifBlank { "未命名分区" },
        enabled = json.optBoolean("enabled", false),
        mode = json.optString("gameMode", "bridge").ifBlank { "bridge" },
        version = json.optString("gameVersion", "custom").ifBlank { "custom" },
        accountTable = json.optString("gameAccountTable", ""),
        pointTable = json.optString("gamePointTable", ""),
        pointField = json.optString("gamePointField", ""),
        minLevel = json.optInt("gameMinLevel", 0),
        minOnlineHours = json.optInt("gameMinOnlineHours", 0),
        bridgeUrl = json.optString("gameBridgeUrl", ""),
        dbName = json.optString("gameBridgeDbName", "").ifBlank { json.optString("gameDbName", "") },
        raw = json,
    )

    fun overview(json: JSONObject): GameZoneOverview {
        val arr = json.optJSONArray("zones")
        val zones = ArrayList<GameZoneInfo>()
        if (arr != null) for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped.
            val o = arr.optJSONObject(i) ?: continue
            zones.add(zone(o))
        }
        val versionsObj = json.optJSONObject("versions") ?: JSONObject()
        val versions = ArrayList<GameZoneVersion>()
        for (k in versionsObj.keys()) {
            val v = versionsObj.optJSONObject(k) ?: continue
            // The label falls back to the key when it is missing or blank: key v1 with label ""
            // gives label v1.
            versions.add(GameZoneVersion(k, v.optString("label", k).ifBlank { k }, v.optString("note", ""), v))
        }
        return GameZoneOverview(
            zones = zones,
            activeId = json.optString("active", ""),
            signActive = json.optBoolean("signActive", false),
            signExpireText = json.optString("signExpireText", ""),
            versions = versions,
            canLocal = json.optBoolean("canLocal", false),
        )
    }

    /** 用版本预设中以 game 开头的字段覆盖草稿，并写入 gameVersion */
    fun applyVersionPreset(draft: JSONObject, version: GameZoneVersion) {
        val f = version.fields
        val it = f.keys()
        while (it.hasNext()) {
            val k = it.next()
            // Preset keys without the game prefix are ignored, and draft keys the preset lacks
            // keep their values.
            if (k.startsWith("game")) draft.put(k, f.opt(k))
        }
        // Written after the loop, so it overrides any gameVersion value copied from the preset
        // fields.
        draft.put("gameVersion", version.key)
    }
}
