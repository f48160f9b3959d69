/*
 * Parses one cast log entry from a JSON object into an immutable value, accepting alternate key
 * names for the group number and the text.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

data class GameCastLogInfo(
    val time: String = "",
    val groupNo: String = "",
    val text: String = "",
    val type: String = ""
) {
    companion object {
        fun from(o: JSONObject): GameCastLogInfo {
            // A blank "no" falls back to "groupNo", and a blank "text" falls back to "msg"; if
            // both keys are blank, the field stays blank.
            val no = BackendV6xx.str(o, "no").ifBlank { BackendV6xx.str(o, "groupNo") }
            val msg = BackendV6xx.str(o, "text").ifBlank { BackendV6xx.str(o, "msg") }
            return GameCastLogInfo(
                time = BackendV6xx.str(o, "time"),
                groupNo = no,
                text = msg,
                type = BackendV6xx.str(o, "type")
            )
        }
    }
}
