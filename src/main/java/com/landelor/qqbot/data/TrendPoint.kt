package com.landelor.qqbot.data

/** 趋势图上的一个点：某一天及其计数。 */
data class TrendPoint(
    val day: String,
    val count: Int
)
