/*
 * Describes each per-group config collection: its field schema, title, description, a default row
 * and a one-line summary. fieldsFor is the single schema source. newRow walks it to build a fresh
 * JSONObject, and summary reads a stored ConfigRow back with a fallback for every missing value.
 * Unknown collection names get a generic schema of group plus enabled, and their own name as
 * title. featureCollection turns a feature id into the collection name that the other methods
 * take.
 */
package com.landelor.qqbot.data

import java.util.UUID

import org.json.JSONObject

/**
 * Per-feature row schema: field specs, titles, descriptions and default
 * rows for each config collection.
 */
object ConfigSpecs {
    /**
     * Each pair holds the value written into a row and its label. Select defaults such as
     * "contains" must name a first element.
     */
    private val MATCH = listOf(
        "contains" to "包含匹配",
        "exact" to "完全匹配",
        "regex" to "正则匹配"
    )
    private val SCOPE = listOf(
        "all" to "全部消息",
        "group" to "仅群聊",
        "private" to "仅私聊"
    )
    /**
     * Shared by the security and withdraw schemas, so both store the same action values.
     */
    private val ACTION = listOf(
        "recall" to "仅撤回",
        "recall_ban" to "撤回 + 禁言",
        "recall_kick" to "撤回 + 移出群聊",
        "ban" to "仅禁言"
    )
    /**
     * Only ranking uses this list; signin passes its own inline list without "month".
     */
    private val CYCLE = listOf(
        "day" to "每日",
        "week" to "每周",
        "month" to "每月"
    )

    /**
     * The empty default is never stored, because newRow always writes the groupNo argument for
     * GROUP fields.
     */
    private fun group() =
        FieldSpec("groupNo", "所属群", FieldKind.GROUP, "", emptyList(), "规则只对该群生效")

    /**
     * Defaults to true, so any boolean field without an explicit def starts enabled.
     */
    private fun bool(key: String, label: String, def: Boolean = true, hint: String = "") =
        FieldSpec(key, label, FieldKind.BOOL, def, emptyList(), hint)

    private fun num(key: String, label: String, def: Int, hint: String = "") =
        FieldSpec(key, label, FieldKind.NUMBER, def, emptyList(), hint)

    private fun text(key: String, label: String, def: String = "", hint: String = "") =
        FieldSpec(key, label, FieldKind.TEXT, def, emptyList(), hint)

    private fun area(key: String, label: String, def: String = "", hint: String = "") =
        FieldSpec(key, label, FieldKind.MULTILINE, def, emptyList(), hint)

    private fun richtext(key: String, label: String, def: String = "", hint: String = "") =
        FieldSpec(key, label, FieldKind.RICHTEXT, def, emptyList(), hint)

    /**
     * The only helper that passes options, and the only one without a hint parameter.
     */
    private fun select(key: String, label: String, def: String, options: List<Pair<String, String>>) =
        FieldSpec(key, label, FieldKind.SELECT, def, options)

    /**
     * List order is the field order newRow follows. Every branch starts with group(), so every row
     * carries groupNo. Any name not listed, including a typo, falls to the two-field else schema.
     */
    fun fieldsFor(collection: String): List<FieldSpec> = when (collection) {
        "rules" -> listOf(
            group(),
            text("keyword", "触发关键词", "", "多个词用 | 分隔，或填写正则"),
            select("match", "匹配方式", "contains", MATCH),
            num("priority", "优先级", 50, "数字越大越先匹配"),
            select("scope", "作用域", "all", SCOPE),
            richtext("reply", "回复内容", "", "支持 Markdown、图片 / 视频 / 语音 / 文件 / 卡片 / 按钮与变量，点下方「富文本编辑」排版"),
            area("image", "回复图片地址（选填）", "", "一行一张图片 URL"),
            bool("enabled", "立即启用")
        )
        "tasks" -> listOf(
            group(),
            text("name", "任务名称", ""),
            text("cron", "Cron 表达式", "0 8 * * *", "分 时 日 月 周"),
            text("target", "目标群号", "", "留空则使用所属群"),
            richtext("content", "推送内容", "", "支持 Markdown 与图片 / 卡片，点下方「富文本编辑」"),
            bool("enabled", "立即启用")
        )
        "security" -> listOf(
            group(),
            bool("enabled", "启用安全拦截"),
            area("keywords", "敏感词", "加微,兼职,刷单,免费领,私聊", "英文逗号分隔，命中即拦截"),
            select("action", "命中处理", "recall_ban", ACTION),
            num("banMinutes", "禁言时长（分钟）", 10),
            bool("blockLink", "外链拦截"),
            bool("blockQrcode", "二维码拦截"),
            bool("blockSpam", "刷屏检测"),
            num("spamLimit", "刷屏阈值（条）", 5),
            num("spamSeconds", "检测窗口（秒）", 10),
            text("whiteQq", "白名单 QQ", "", "多个用逗号分隔"),
            richtext("warnText", "拦截提示语", "【安全拦截】{nick} 的消息含违规内容，已处理。", "支持 Markdown 与图片 / 卡片，留空则不提示")
        )
        "signin" -> listOf(
            group(),
            bool("enabled", "启用签到"),
            text("keyword", "签到指令", "签到|打卡|#签到", "多个指令用 | 分隔"),
            num("points", "基础积分", 5),
            num("streakBonusDays", "额外奖励触发天数", 3, "填 0 关闭额外奖励"),
            num("streakBonusMin", "额外积分最小值", 1),
            num("streakBonusMax", "额外积分最大值", 10),
            select("resetCycle", "签到周期", "day", listOf("day" to "每日重置", "week" to "每周重置")),
            richtext("bonusText", "签到成功回复", "{nick} 签到成功 ✅ 积分 +{points}\u3000连续 {streak} 天", "支持富文本排版")
        )
        "ranking" -> listOf(
            group(),
            bool("enabled", "启用活跃统计"),
            text("cmd", "查询指令", "排行|活跃榜|#排行", "多个指令用 | 分隔"),
            num("topN", "榜单人数", 10),
            num("pointsPerMsg", "每条消息积分", 1),
            select("cycle", "榜单周期", "week", CYCLE),
            text("pushCron", "自动推送 Cron", "0 20 * * 0", "分 时 日 月 周；留空不推送"),
            text("reward", "榜单附加文案", "", "例如：本周前三奖励群头衔")
        )
        "welcome" -> listOf(
            group(),
            bool("enabled", "启用进群欢迎"),
            richtext("text", "欢迎语内容", "欢迎 {nick} 加入「{group}」！\n请先阅读群公告", "支持变量与富文本排版，点下方「富文本编辑」"),
            num("delay", "发送延迟（秒）", 2, "0-20 秒，避免刚进群就刷屏"),
            bool("at", "@ 新成员")
        )
        "withdraw" -> listOf(
            group(),
            text("keyword", "撤回关键词", "", "多个词用 | 分隔"),
            select("action", "处理方式", "recall_ban", ACTION),
            num("banMinutes", "禁言时长（分钟）", 10),
            richtext("warnText", "提示语", "违规内容已撤回并禁言 {ban} 分钟。", "支持富文本排版，留空则不提示"),
            bool("enabled", "立即启用")
        )
        else -> listOf(group(), bool("enabled", "启用"))
    }

    /**
     * Unknown collections are titled with their raw name.
     */
    fun title(collection: String): String = when (collection) {
        "rules" -> "关键词自动回复"
        "tasks" -> "定时消息"
        "security" -> "安全拦截"
        "signin" -> "签到系统"
        "ranking" -> "活跃排行榜"
        "welcome" -> "进群欢迎"
        "withdraw" -> "关键词撤回"
        else -> collection
    }

    fun description(collection: String): String = when (collection) {
        "rules" -> "按群配置关键词触发规则，支持包含 / 精确 / 正则匹配"
        "tasks" -> "按 Cron 表达式定时向指定群推送消息"
        "security" -> "广告 / 外链 / 二维码 / 刷屏 / 敏感词实时拦截"
        "signin" -> "每日签到积分、连续奖励与签到记录"
        "ranking" -> "按发言量统计群活跃，支持指令查询与周期榜单推送"
        "welcome" -> "新成员入群自动发送欢迎语，每个群可单独配置"
        "withdraw" -> "命中关键词自动撤回消息，可联动禁言或移出群聊"
        else -> "按群独立配置"
    }

    /** Build a fresh row of [collection] on [groupNo] from field defaults. */
    fun newRow(collection: String, groupNo: String): JSONObject {
        val o = JSONObject()
        // The random UUID's 32 hex digits lose their hyphens and are cut to the first 16.
        o.put("id", UUID.randomUUID().toString().replace("-", "").take(16))
        fieldsFor(collection).forEach { f ->
            when (f.kind) {
                // GROUP fields ignore the spec default and take the caller's group.
                FieldKind.GROUP -> o.put(f.key, groupNo)
                // A non-Boolean default falls back to true, and a non-Int numeric default to 0.
                FieldKind.BOOL -> o.put(f.key, f.default as? Boolean ?: true)
                FieldKind.NUMBER -> o.put(f.key, f.default as? Int ?: 0)
                else -> o.put(f.key, f.default.toString())
            }
        }
        // Only rules and withdraw rows get a hits counter starting at zero.
        if (collection == "rules") o.put("hits", 0)
        if (collection == "withdraw") o.put("hits", 0)
        // Task rows get "-" placeholders for lastRun and nextRun. Because target defaults to "", a
        // fresh task always targets its own group.
        if (collection == "tasks") {
            o.put("lastRun", "-")
            o.put("nextRun", "-")
            if (o.optString("target").isBlank()) o.put("target", groupNo)
        }
        return o
    }

    /** Title and subtitle summarising [row] of [collection]. */
    fun summary(collection: String, row: ConfigRow): Pair<String, String> {
        // Each branch pairs a title with a subtitle and replaces blank or missing values with a
        // fixed text or the spec default.
        val j = row.json
        return when (collection) {
            "rules" -> (j.optString("keyword").ifBlank { "未命名规则" }) to
                (j.optString("reply").ifBlank { "（无回复内容）" })
            "tasks" -> (j.optString("name").ifBlank { "未命名任务" }) to
                ("${j.optString("cron").ifBlank { "-" }} → ${j.optString("target")}")
            "security" -> {
                // Splits on both ASCII and full-width commas and skips blanks. The default list
                // "加微,兼职,刷单,免费领,私聊" counts 5, and a trailing comma adds nothing.
                val n = j.optString("keywords").split(',', '，').count { it.isNotBlank() }
                "敏感词 $n 个" to "禁言 ${j.optInt("banMinutes", 10)} 分钟"
            }
            "signin" -> (j.optString("keyword").ifBlank { "签到指令" }) to
                "基础 ${j.optInt("points", 5)} 分 · 连签 ${j.optInt("streakBonusDays", 3)} 天"
            "ranking" -> (j.optString("cmd").ifBlank { "排行榜指令" }) to
                "TOP ${j.optInt("topN", 10)} · ${j.optString("cycle").ifBlank { "week" }}"
            "welcome" -> (j.optString("text").lineSequence().firstOrNull()?.take(30)?.takeIf { it.isNotBlank() }
                ?: "未设置欢迎语") to "延迟 ${j.optInt("delay", 2)} 秒"
            "withdraw" -> (j.optString("keyword").ifBlank { "未命名撤回词" }) to
                (j.optString("warnText").ifBlank { "无提示语" })
            else -> (j.optString("name").ifBlank { row.id }) to row.groupNo
        }
    }

    /**
     * A feature id missing from FeatureKeys.COLLECTION maps to "rules", so callers never get null.
     */
    fun featureCollection(featureId: String): String =
        FeatureKeys.COLLECTION[featureId] ?: "rules"
}
