/*
 * Groups the data shown on a cast page: status, counts and labels are held in maps, and logs are
 * kept as raw JSON objects; every field defaults to empty, false or zero.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

data class GameCastPageInfo(
    val isAdmin: Boolean = false,
    val allowed: List<String> = emptyList(),
    val status: Map<String, GameCastStatusInfo> = emptyMap(),
    val secret: String = "",
    val itemCount: Int = 0,
    val itemCounts: Map<String, Int> = emptyMap(),
    val gameVersionLabels: Map<String, String> = emptyMap(),
    val logs: List<JSONObject> = emptyList(),
    val siteUrl: String = "",
    val user: String = ""
)
