/*
 * Defines the zone configuration form as titled groups of field descriptors and converts each
 * field's value between the form's string form and a JSONObject draft. GROUPS is built once from
 * the private factory helpers, each of which fixes a field's kind. read turns a draft entry into a
 * string, using the field default when the key is absent. write turns the edited string back into
 * an Int, Boolean or String by kind, so reading then writing normalizes numbers to integers. Every
 * key in REQUIRED also appears in the database group of GROUPS.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

/**
 * 区配置编辑器的表单定义：决定每个字段的键名、控件类型与分组标题。
 *
 * 值统一以字符串携带，写入 draft 时再按 [ZoneFieldKind] 还原类型；
 * 读取时数字字段会被规范成整数字符串。
 */
object GameZoneFields {

    /**
     * Each pair is a section title and its fields, kept in list order; read and write address the
     * draft by key alone, so a key repeated across groups would share one draft entry.
     */
    val GROUPS: List<Pair<String, List<ZoneField>>> = listOf(
        "基础信息" to listOf(
            selectField("gameMode", "连接方式", "bridge", listOf("bridge" to "HTTP 桥接", "local" to "本机直连（仅管理员）")),
            selectField("gameVersion", "游戏端预设", "custom", listOf("custom" to "自定义")),
            numberField("gamePointRate", "积分倍率", "1"),
            numberField("gameCoinRate", "元宝倍率", "0"),
        ),
        "数据库字段" to listOf(
            textField("gameAccountTable", "账号表名", "例如 MEMB_INFO"),
            textField("gameAccountField", "账号字段", "例如 memb___id"),
            textField("gameNameField", "账号名称字段", "例如 memb_name"),
            textField("gamePointTable", "积分所在表"),
            textField("gamePointField", "积分字段"),
            textField("gamePointKey", "积分表账号列"),
            textField("gameCoinTable", "元宝所在表", "可留空"),
            textField("gameCoinField", "元宝字段", "可留空"),
            textField("gameCoinKey", "元宝表账号列", "可留空"),
        ),
        "HTTP 桥接" to listOf(
            textField("gameBridgeUrl", "桥接脚本 URL", "需以 http:// 或 https:// 开头"),
            secretField("gameBridgeSecret", "桥接密钥", "留空由服务器自动生成；保持 ******** 表示不修改"),
            textField("gameBridgeDbHost", "游戏服数据库地址"),
            numberField("gameBridgeDbPort", "端口", "1433"),
            textField("gameBridgeDbName", "库名"),
            textField("gameBridgeDbUser", "数据库账号"),
            secretField("gameBridgeDbPass", "数据库密码", "保持 ******** 表示不修改；留空会清空"),
        ),
        "本机直连" to listOf(
            textField("gameDbHost", "数据库地址"),
            numberField("gameDbPort", "端口", "1433"),
            textField("gameDbName", "库名"),
            textField("gameDbUser", "数据库账号"),
            secretField("gameDbPass", "数据库密码", "保持 ******** 表示不修改；留空会清空"),
        ),
        "签到限制与文案" to listOf(
            numberField("gameMinLevel", "最低角色等级", "0"),
            numberField("gameMinOnlineHours", "最低在线时长（小时）", "0"),
            boolField("gameBindOnce", "同一角色只能绑定一次"),
            boolField("gameDailyOnce", "每个角色每日限签一次"),
            textField("gameBindKeyword", "绑定指令", "多个用 | 分隔"),
            textField("gameQueryBindKeyword", "查询绑定指令", "多个用 | 分隔"),
            textField("gameSuccessText", "签到成功回复"),
            textField("gameLimitTip", "条件不满足提示"),
            textField("gameDailyTip", "重复签到提示"),
        ),
    )

    /** 校验必填：账号表/字段、账号名字段、积分所在表/字段。 */
    val REQUIRED: List<Pair<String, String>> = listOf(
        "gameAccountTable" to "账号表名",
        "gameAccountField" to "账号字段",
        "gameNameField" to "账号名称字段",
        "gamePointTable" to "积分所在表",
        "gamePointField" to "积分字段",
    )

    /**
     * Only the hint is set, so read falls back to whatever default ZoneField itself supplies.
     */
    private fun textField(key: String, label: String, placeholder: String = "") =
        ZoneField(key, label, ZoneFieldKind.TEXT, hint = placeholder)

    /**
     * The default stays a string and is parsed in read; a non-numeric default reads as 0.
     */
    private fun numberField(key: String, label: String, default: String = "0") =
        ZoneField(key, label, ZoneFieldKind.NUMBER, default = default)

    /**
     * read treats any default other than exactly "true" as false.
     */
    private fun boolField(key: String, label: String, default: String = "true") =
        ZoneField(key, label, ZoneFieldKind.BOOL, default = default)

    /**
     * Options are stored-value to display-label pairs; the first element is what ends up in the
     * draft.
     */
    private fun selectField(key: String, label: String, default: String, options: List<Pair<String, String>>) =
        ZoneField(key, label, ZoneFieldKind.SELECT, default = default, options = options)

    /**
     * Like text fields, only the hint is set, so an absent key reads as ZoneField's own default.
     */
    private fun secretField(key: String, label: String, placeholder: String) =
        ZoneField(key, label, ZoneFieldKind.SECRET, hint = placeholder)

    /** 将字段当前字符串值写入 draft，按 [kind] 转为正确的 JSON 类型。 */
    fun write(draft: JSONObject, field: ZoneField, value: String) {
        // SELECT, TEXT and SECRET all take the else branch and are stored as the unchanged string.
        when (field.kind) {
            // Unparseable input becomes 0, for example "abc" or "12.5".
            ZoneFieldKind.NUMBER -> draft.put(field.key, value.toIntOrNull() ?: 0)
            // "TRUE" and "1" give true; anything else, such as "yes", gives false.
            ZoneFieldKind.BOOL -> draft.put(field.key, value.equals("true", ignoreCase = true) || value == "1")
            else -> draft.put(field.key, value)
        }
    }

    /** 从 draft 读出字段值的字符串形式，供表单初始化。 */
    fun read(raw: JSONObject, field: ZoneField): String = when (field.kind) {
        // With gameBridgeDbPort missing, the default "1433" is parsed and returned as "1433".
        ZoneFieldKind.NUMBER -> raw.optInt(field.key, field.default.toIntOrNull() ?: 0).toString()
        // The result is always the literal "true" or "false", matching what write accepts.
        ZoneFieldKind.BOOL -> if (raw.optBoolean(field.key, field.default == "true")) "true" else "false"
        else -> raw.optString(field.key, field.default).let { if (it == "null") "" else it }
    }
}
