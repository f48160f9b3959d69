package com.landelor.qqbot.data

import org.json.JSONObject

/** 游戏版本预设（字段原样取自 versions 中的对应项） */
data class GameZoneVersion(
    val key: String = "",
    val label: String = "",
    val note: String = "",
    val fields: JSONObject = JSONObject(),
)
