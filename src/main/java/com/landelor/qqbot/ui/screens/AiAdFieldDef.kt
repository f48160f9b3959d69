package com.landelor.qqbot.ui.screens

/** 字段定义。 */
internal data class AiAdFieldDef(
    val key: String,
    val label: String,
    val input: AiAdInput,
    val def: String = "",
    /** 字段副标题。 */
    val hint: String = "",
    /** 选项列表。 */
    val options: List<Pair<String, String>> = emptyList(),
)
