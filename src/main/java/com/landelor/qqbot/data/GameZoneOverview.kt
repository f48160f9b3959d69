/*
 * Parsed zone list, active id, sign status and version presets. The defaults describe an empty
 * overview.
 */
package com.landelor.qqbot.data

data class GameZoneOverview(
    val zones: List<GameZoneInfo> = emptyList(),
    val activeId: String = "",
    val signActive: Boolean = false,
    val signExpireText: String = "",
    val versions: List<GameZoneVersion> = emptyList(),
    val canLocal: Boolean = false,
)
