/*
 * Wraps a raw JSON config object, and each property reads from it again on every access.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

data class ConfigRow(val json: JSONObject) {
    val id: String get() = json.opt("id")?.toString().orEmpty()
    val groupNo: String get() = json.optString("groupNo", "")
    /**
     * A missing enabled key counts as true.
     */
    val enabled: Boolean get() = json.optBoolean("enabled", true)
}
