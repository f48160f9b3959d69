/*
 * Holds one card record whose fields default to empty strings or zero, and derives display labels
 * and two-letter tags from its kind and status.
 */
package com.landelor.qqbot.data

data class CardInfo(
    val id: String = "",
    val code: String = "",
    val plan: String = "",
    val kind: String = "group",
    val days: Int = 0,
    val label: String = "",
    val status: String = "unused",
    val note: String = "",
    val createdAt: String = "",
    val createdBy: String = "",
    val usedBy: String = "",
    val usedAt: String = "",
    val usedFor: String = ""
) {
    val isSign get() = kind == "sign"
    val isAiad get() = kind == "aiad"
    /**
     * Kinds not matched here, including the default "group", fall to the group-authorization
     * label, just as kindColorTag falls to QB.
     */
    val kindLabel get() = when (kind) {
        "gamecast" -> "游戏播报"
        "sign" -> "签到系统"
        "wecom" -> "企业微信渠道"
        "aiad" -> "AI 广告拦截"
        "wx" -> "个人微信渠道"
        "live" -> "直播监控"
        else -> "群授权"
    }
    val kindColorTag get() = when (kind) {
        "gamecast" -> "GC"
        "sign" -> "SG"
        "wecom" -> "EC"
        "aiad" -> "AD"
        "wx" -> "WX"
        "live" -> "LV"
        else -> "QB"
    }
    /**
     * Any status other than used or void, even an empty one, reads as unused.
     */
    val statusLabel get() = when (status) {
        "used" -> "已使用"
        "void" -> "已作废"
        else -> "未使用"
    }
}
