package com.landelor.qqbot.data

/**
 * 功能编辑表单字段。
 * options 用 [Pair] 表示二元组。
 */
data class FieldSpec(
    val key: String,
    val label: String,
    val kind: FieldKind = FieldKind.TEXT,
    val default: Any = "",
    val options: List<Pair<String, String>> = emptyList(),
    val hint: String = "",
)
