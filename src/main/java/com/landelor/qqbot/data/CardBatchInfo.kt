/*
 * Immutable record of one card-code batch, every field defaulted so it can be built empty, with
 * computed properties turning kind and plan codes into display text.
 */
package com.landelor.qqbot.data

data class CardBatchInfo(
    val id: String = "",
    val name: String = "",
    val plan: String = "",
    val kind: String = "group",
    val count: Int = 0,
    val used: Int = 0,
    val trial: Boolean = false,
    val discount: Int = 100,
    val validFrom: String = "",
    val validUntil: String = "",
    val expireAt: String = "",
    val note: String = "",
    val by: String = "",
    val time: String = "",
    val codes: List<String> = emptyList(),
    val codeCount: Int = 0
) {
    /**
     * Any kind not listed, including the default "group", falls to the group-authorization label.
     */
    val kindLabel: String
        get() = when (kind) {
            "live" -> "直播监控"
            "sign" -> "签到系统"
            "aiad" -> "AI 广告拦截"
            "wx" -> "个人微信渠道"
            "wecom" -> "企业微信渠道"
            else -> "群授权"
        }
    /**
     * Unknown plans pass through unchanged, so "quarter" displays as "quarter".
     */
    val planLabel: String
        get() = when (plan) {
            "day" -> "1 天"
            "week" -> "1 周"
            "month" -> "1 个月"
            "year" -> "1 年"
            "custom" -> "自定义天数"
            else -> plan
        }
}
