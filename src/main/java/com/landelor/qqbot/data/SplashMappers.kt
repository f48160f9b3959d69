/*
 * Builds a SplashConfig from a JSONObject, using the same defaults as the data class for any
 * missing key.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

/** 把 JSON 解析成 [SplashConfig]；秒数越界时按默认 3 秒。 */
object SplashMappers {
    /**
     * Out-of-range seconds are reset to 3 rather than clamped, so 20 becomes 3 here, while
     * secondsSafe would turn 20 into 15.
     */
    fun from(json: JSONObject): SplashConfig = SplashConfig(
        enabled = json.optBoolean("enabled", false),
        title = json.optString("title", ""),
        subtitle = json.optString("subtitle", ""),
        image = json.optString("image", ""),
        link = json.optString("link", ""),
        seconds = json.optInt("seconds", 3).let { if (it in 1..15) it else 3 },
        skippable = json.optBoolean("skippable", true)
    )
}
