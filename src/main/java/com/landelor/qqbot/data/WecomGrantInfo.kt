/*
 * Holds one grant record, keeping the parsed fields next to the JSON object they sit beside.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

/**
 * When raw is not passed, each instance gets its own new empty JSONObject.
 */
data class WecomGrantInfo(
    val chatid: String = "",
    val groupNo: String = "",
    val active: Boolean = false,
    val permanent: Boolean = false,
    val expireAt: Long = 0L,
    val expireText: String = "",
    val daysLeft: Int = 0,
    val source: String = "",
    val raw: JSONObject = JSONObject(),
)
