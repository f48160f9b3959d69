/*
 * Maps an update.json object to display fields. Every key is optional and falls back to empty or
 * neutral values.
 */
package com.landelor.qqbot.data

import android.os.Build
import org.json.JSONObject

/** 版本信息（update.json） */
data class UpdateInfo(
    val versionName: String = "",
    val serverVersion: String = "",
    /** 最低 Android 版本；未提供为 null */
    val minAndroidVersion: String? = null,
    /** 本机系统是否满足最低版本 */
    val androidMeetsMin: Boolean = true,
    val changelog: List<String> = emptyList(),
    val apkName: String = "",
    val sizeText: String = "",
    val publishedAt: String = "",
) {
    companion object {
        /** 解析 update.json：minSdk 与本机 SDK 比较；size 为字节数。 */
        fun from(json: JSONObject, sdkInt: Int = Build.VERSION.SDK_INT): UpdateInfo {
            val log = json.optJSONArray("changelog")
            val size = json.optLong("size", 0L)
            // Missing minSdk reads as 0, so androidMeetsMin is true. Blank changelog lines are
            // dropped, and the range is empty when the array is absent, so log!! is never reached
            // with null. Size example: 15728640 bytes / 1048576 gives "15.0 MB" (Locale.US keeps
            // the dot), and 0 or missing gives "".
            return UpdateInfo(
                versionName = json.optString("versionName", ""),
                serverVersion = json.optString("serverVersion", ""),
                minAndroidVersion = json.optString("minAndroid", "").ifBlank { null },
                androidMeetsMin = sdkInt >= json.optInt("minSdk", 0),
                changelog = (0 until (log?.length() ?: 0)).map { log!!.optString(it) }.filter { it.isNotBlank() },
                apkName = json.optString("apkName", ""),
                sizeText = if (size > 0) String.format(java.util.Locale.US, "%.1f MB", size / 1048576.0) else "",
                publishedAt = json.optString("publishedAt", ""),
            )
        }
    }
}
