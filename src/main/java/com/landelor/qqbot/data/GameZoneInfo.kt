package com.landelor.qqbot.data

import org.json.JSONObject

/** 区精简信息。raw 保留完整配置。 */
data class GameZoneInfo(
    val id: String = "",
    val name: String = "",
    val enabled: Boolean = false,
    val mode: String = "bridge", // bridge(HTTP桥接) / local(本机直连)
    val version: String = "custom",
    val accountTable: String = "",
    val pointTable: String = "",
    val pointField: String = "",
    val minLevel: Int = 0,
    val minOnlineHours: Int = 0,
    val bridgeUrl: String = "",
    val dbName: String = "",
    val raw: JSONObject = JSONObject(),
) {
    /** 连接方式的中文标签。 */
    val modeLabel: String get() = if (mode == "local") "本机直连" else "HTTP 桥接"
}
