/*
 * Fixes the feature keys' display order, the collection name behind each key, and fallback titles
 * and descriptions, with emoji aligned to ORDER by index.
 */
package com.landelor.qqbot.data

/** 功能键顺序 + 集合映射 + 离线兜底文案。 */
object FeatureKeys {
    /**
     * Seven keys; EMOJI is matched by position, so reordering here needs the same reordering
     * there.
     */
    val ORDER: List<String> = listOf(
        "auto_reply", "keyword_recall", "group_welcome", "sign_in",
        "security", "ranking", "scheduler",
    )

    /**
     * Key to collection name, e.g. auto_reply → rules; security and ranking keep their own names.
     */
    val COLLECTION: Map<String, String> = mapOf(
        "auto_reply" to "rules",
        "keyword_recall" to "withdraw",
        "group_welcome" to "welcome",
        "sign_in" to "signin",
        "security" to "security",
        "ranking" to "ranking",
        "scheduler" to "tasks",
    )

    /**
     * Each Triple holds key, title and description, in ORDER's sequence.
     */
    val FALLBACK: List<Triple<String, String, String>> = listOf(
        Triple(
            "auto_reply", "关键词自动回复",
            "命中关键词自动发送预设内容，支持模糊匹配与多词条",
        ),
        Triple(
            "keyword_recall", "关键词撤回",
            "自动撤回含违规关键词的消息，并可附带警告提示",
        ),
        Triple(
            "group_welcome", "进群欢迎",
            "新成员入群自动发送欢迎语、群规与引导卡片",
        ),
        Triple(
            "sign_in", "签到系统",
            "每日签到累计积分，支持连续签到奖励与积分排行",
        ),
        Triple(
            "security", "安全拦截",
            "识别广告、刷屏与恶意链接并自动处置与记录",
        ),
        Triple(
            "ranking", "活跃排行榜",
            "统计群内发言活跃度，生成周榜与月榜并定时播报",
        ),
        Triple(
            "scheduler", "定时消息",
            "按设定时间推送群公告、提醒事项与自定义内容",
        ),
    )

    /** 图标：按顺序与 ORDER 对齐。 */
    val EMOJI: List<String> = listOf(
        "💬", "🚫", "👋", "📅", "🛡️", "🏆", "⏰",
    )
}
