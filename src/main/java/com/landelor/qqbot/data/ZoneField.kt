/*
 * Describes one zone setting input; only key and label are required, and the rest have defaults.
 */
package com.landelor.qqbot.data

data class ZoneField(
    val key: String,
    val label: String,
    val kind: ZoneFieldKind = ZoneFieldKind.TEXT,
    /** 默认值。 */
    val default: String = "",
    val hint: String = "",
    /** SELECT 选项。 */
    val options: List<Pair<String, String>> = emptyList(),
)
