/*
 * Holds fixed demo values for the app: scalar constants plus lists of groups, features, messages,
 * a weekly trend and bots. Nothing is computed or loaded; every count and list is typed in by
 * hand, so related values must be kept in step when any of them is edited.
 */
package com.landelor.qqbot.data

/**
 * 静态演示数据
 */
object MockData {
    const val APP_VERSION = "v5.14.0"
    const val PHP_VERSION = "PHP 8.2.12"
    const val CURRENT_ACCOUNT = "admin"
    const val CURRENT_ROLE = "超级管理员"
    /**
     * Also the 周五 value in trend.
     */
    const val TODAY_MESSAGES = 12846
    /**
     * Matches the two bots marked online in bots, and TOTAL_BOTS matches its three entries;
     * neither is derived, so editing bots means editing these too.
     */
    const val ONLINE_BOTS = 2
    const val TOTAL_BOTS = 3
    const val LICENSE_EXPIRE = "2027-03-18"
    const val PROCESS_RATE = 0.96f

    /**
     * Bot names here match BotInfo names in bots, except 未绑定 for the unbound group; the fourth
     * field counts 0 to 3 in list order.
     */
    val groups = listOf(
        GroupInfo("g1", "技术交流群", "724183920", 0, 486, "QQ-Bot 主程序", "2027-03-18", true, false),
        GroupInfo("g2", "游戏开黑俱乐部", "1038467521", 1, 1280, "小Q助手", "2026-12-01", true, true),
        GroupInfo("g3", "学习打卡营", "558209147", 2, 232, "QQ-Bot 主程序", "2027-06-30", true, false),
        GroupInfo("g4", "闲置物品交换", "890173426", 3, 97, "未绑定", "2026-11-30", false, true)
    )

    /**
     * The fifth field runs 0 to 6 in list order.
     */
    val features = listOf(
        FeatureInfo("keyword_reply", "关键词自动回复", "命中关键词自动发送预设内容，支持模糊匹配与多词条", "💬", 0, true, 12, true),
        FeatureInfo("keyword_recall", "关键词撤回", "自动撤回含违规关键词的消息，并可附带警告提示", "🚫", 1, true, 8, true),
        FeatureInfo("welcome", "进群欢迎", "新成员入群自动发送欢迎语、群规与引导卡片", "👋", 2, true, 15, true),
        FeatureInfo("sign_in", "签到系统", "每日签到累计积分，支持连续签到奖励与积分排行", "📅", 3, true, 10, true),
        FeatureInfo("security", "安全拦截", "识别广告、刷屏与恶意链接并自动处置与记录", "🛡️", 4, true, 6, false),
        FeatureInfo("ranking", "活跃排行榜", "统计群内发言活跃度，生成周榜与月榜并定时播报", "🏆", 5, false, 9, true),
        FeatureInfo("scheduled", "定时消息", "按设定时间推送群公告、提醒事项与自定义内容", "⏰", 6, true, 5, true)
    )

    val messages = listOf(
        MessageInfo("m1", "技术交流群", "林晓", "请问关键词自动回复支持正则匹配吗？", "14:32", 4),
        MessageInfo("m2", "学习打卡营", "系统", "今日签到已开启，已有 86 位成员完成打卡", "14:05", 2),
        MessageInfo("m3", "游戏开黑俱乐部", "阿杰", "晚上八点开黑，还差两个人～", "13:47", 1)
    )

    /**
     * Seven points, Monday through Sunday in list order.
     */
    val trend = listOf(
        TrendPoint("周一", 8200),
        TrendPoint("周二", 9600),
        TrendPoint("周三", 7400),
        TrendPoint("周四", 11200),
        TrendPoint("周五", TODAY_MESSAGES),
        TrendPoint("周六", 6300),
        TrendPoint("周日", 9100)
    )

    val bots = listOf(
        BotInfo("QQ-Bot 主程序", "2847193051", true, "ws://127.0.0.1:8080/onebot/v11/ws", 8241, "已在线 6 天 3 小时"),
        BotInfo("小Q助手", "3910274568", true, "ws://127.0.0.1:8081/onebot/v11/ws", 3605, "已在线 2 天 11 小时"),
        BotInfo("测试机器人", "10001", false, "ws://127.0.0.1:8082/onebot/v11/ws", 0, "离线")
    )

    val aiModels = listOf("GPT-4o mini", "混元 Turbo", "Claude 3.5", "DeepSeek V3")
}
