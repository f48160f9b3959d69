package com.landelor.qqbot.data

/** 整体授权摘要 */
data class LicenseSummary(
    val label: String = "按群授权",
    val expireText: String = "按群授权",
    val daysLeft: Int = 0,
    val permanent: Boolean = false,
    val groupCount: Int = 0,
    val activeCount: Int = 0,
    val soonCount: Int = 0,
    val expiredCount: Int = 0,
    val permanentCount: Int = 0,
)
