package com.landelor.qqbot.data

/** 自动体检报告。 */
data class WecomSelfCheckInfo(
    val items: List<BackendCheckItem> = emptyList(),
    val verdict: String = "",
    val summary: String = "",
    val counts: CheckCounts = CheckCounts(),
)
