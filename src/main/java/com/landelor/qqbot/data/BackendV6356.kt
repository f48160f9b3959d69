/*
 * Turns JSON responses for three admin panels into immutable Kotlin data classes, and builds
 * JSONObject bodies for the gift config and discount save requests. The three panels are code
 * gifting, per-user discounts and the security check. Every field is read with an org.json opt
 * getter, so an absent key yields the getter's fallback or an explicit default. A missing nested
 * object falls back to that model's default instance, and a missing array becomes an empty list.
 * The page parsers build their results from the smaller per-item parsers, using the two private
 * array helpers for list fields. The object holds no state, so its functions can be called in any
 * order.
 */
package com.landelor.qqbot.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 优惠码发放（gift）、独立折扣（udisc）、安全体检（security）三块的响应解析与视图模型，
 * 以及保存请求的 payload 构造。
 *
 * 约定：
 *   - 响应一律用 org.json 手解，**字段缺失走 JSONObject.optXxx 取默认值**；
 *   - 缺失的对象 / 数组按对应视图模型的默认值处理。
 *
 * 注意：金额以“分”为单位，UdiscRow.value：kind=fixed → 单位“分”，其余按“%”展示。
 */
object BackendV6356 {

    // ===================== 通用：JSON → 列表辅助（数组缺失时返回空列表） =====================

    private fun JSONArray?.toStringList(): List<String> {
        // A null receiver stands for a missing array and gives an empty list instead of an error,
        // so optJSONArray results can be passed straight in.
        if (this == null) return emptyList()
        // Every index is read with optString, so the result has the same length as the array, and
        // a slot with no value becomes an empty string.
        return List(length()) { optString(it) }
    }

    /**
     * Backs the list fields of the gift page (codes, pending) and the discount page (users, list).
     */
    private fun <T> JSONArray?.mapList(transform: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        // An element that is not a JSONObject is replaced by an empty object, so it becomes an
        // all-default item instead of being dropped; for example [{"id":"a"}, 3] yields two items,
        // the second with every field at its default.
        return List(length()) { i -> transform(optJSONObject(i) ?: JSONObject()) }
    }

    // ===================== 优惠码发放视图模型 =====================

    /** 单个会话的发放状态。 */
    data class GiftStatus(
        val active: Boolean = false,
        val effective: Boolean = false,
        val permanent: Boolean = false,
        val expireAt: Long = 0L,
        val daysLeft: Int = 0,
        val expireText: String = "",
        val source: String = ""
    ) {
        /** 是否可用，等同于 effective。 */
        val available: Boolean get() = effective
    }

    /** 一条优惠码库存。 */
    data class GiftCode(
        val id: String = "",
        val code: String = "",
        val status: String = "unused",   // unused / sent / pending
        val toName: String = "",
        val toMemberId: String = "",
        val toPlatform: String = "",
        val sentAt: Long = 0L,
        val note: String = ""
    ) {
        /**
         * Only "sent" and "pending" have their own label; "unused", an empty string and any
         * unknown status all show as 未发放.
         */
        val statusLabel: String
            get() = when (status) { "sent" -> "已发放"; "pending" -> "待加好友补发"; else -> "未发放" }
    }

    data class GiftPending(
        val userKey: String = "",
        val nick: String = "",
        val code: String = "",
        val time: Long = 0L
    )

    /**
     * Counts are copied from the server's stats object; nothing here checks that unused + sent +
     * pending adds up to total.
     */
    data class GiftStats(val total: Int = 0, val unused: Int = 0, val sent: Int = 0, val pending: Int = 0)

    /**
     * These defaults (enabled, claim mode, 168 valid hours, threshold 5) are the same fallbacks
     * parseGiftCfg passes to the opt getters, so a missing cfg object and a cfg object with
     * missing keys give equal values.
     */
    data class GiftCfg(
        val enabled: Boolean = true,
        val mode: String = "claim",
        val claimCmd: String = "",
        val validHours: Int = 168,
        val testAccounts: String = "",
        val lowStockEnabled: Boolean = false,
        val lowStockThreshold: Int = 5,
        val lowStockDmTo: String = "",
        val lowStockDmBy: String = "",
        val text: String = "",
        val okReply: String = "",
        val notNewReply: String = "",
        val timeoutReply: String = "",
        val gotReply: String = "",
        val noCodeReply: String = "",
        val failReply: String = "",
        val pendingReply: String = ""
    )

    /**
     * 优惠码发放总视图。
     *
     * status 以会话号为键；currentStatus() 取 groupNo 对应的状态，缺失时为默认状态。
     */
    data class GiftView(
        val ok: Boolean = false,
        val isAdmin: Boolean = false,
        val allowed: List<String> = emptyList(),
        val groupNo: String = "",
        val status: Map<String, GiftStatus> = emptyMap(),
        val codes: List<GiftCode> = emptyList(),
        val pending: List<GiftPending> = emptyList(),
        val stats: GiftStats = GiftStats(),
        val joined: Int = 0,
        val cfg: GiftCfg = GiftCfg(),
        val msg: String = ""
    ) {
        /**
         * If the map has no entry for groupNo, including when groupNo is empty, a fresh GiftStatus
         * with every flag false and every number 0 is returned, never null.
         */
        fun currentStatus(): GiftStatus = status[groupNo] ?: GiftStatus()
    }

    // ===================== 优惠码发放：解析 =====================

    fun parseGiftStatus(o: JSONObject) = GiftStatus(
        active = o.optBoolean("active"),
        effective = o.optBoolean("effective"),
        permanent = o.optBoolean("permanent"),
        expireAt = o.optLong("expireAt"),
        daysLeft = o.optInt("daysLeft"),
        expireText = o.optString("expireText"),
        source = o.optString("source")
    )

    /**
     * status falls back to "unused" when the key is absent, the same value as the GiftCode
     * default, so statusLabel shows 未发放.
     */
    fun parseGiftCode(o: JSONObject) = GiftCode(
        id = o.optString("id"),
        code = o.optString("code"),
        status = o.optString("status", "unused"),
        toName = o.optString("toName"),
        toMemberId = o.optString("toMemberId"),
        toPlatform = o.optString("toPlatform"),
        sentAt = o.optLong("sentAt"),
        note = o.optString("note")
    )

    fun parseGiftPending(o: JSONObject) = GiftPending(
        userKey = o.optString("userKey"),
        nick = o.optString("nick"),
        code = o.optString("code"),
        time = o.optLong("time")
    )

    fun parseGiftStats(o: JSONObject) = GiftStats(
        total = o.optInt("total"),
        unused = o.optInt("unused"),
        sent = o.optInt("sent"),
        pending = o.optInt("pending")
    )

    /** 发放配置（含补发话术、低库存提醒、试水账号）。 */
    fun parseGiftCfg(o: JSONObject) = GiftCfg(
        enabled = o.optBoolean("enabled", true),
        mode = o.optString("mode", "claim"),
        claimCmd = o.optString("claimCmd"),
        validHours = o.optInt("validHours", 168),
        testAccounts = o.optString("testAccounts"),
        lowStockEnabled = o.optBoolean("lowStockEnabled"),
        lowStockThreshold = o.optInt("lowStockThreshold", 5),
        lowStockDmTo = o.optString("lowStockDmTo"),
        lowStockDmBy = o.optString("lowStockDmBy"),
        text = o.optString("text"),
        okReply = o.optString("okReply"),
        notNewReply = o.optString("notNewReply"),
        timeoutReply = o.optString("timeoutReply"),
        gotReply = o.optString("gotReply"),
        noCodeReply = o.optString("noCodeReply"),
        failReply = o.optString("failReply"),
        pendingReply = o.optString("pendingReply")
    )

    /** 发放页响应 → [GiftView]。 */
    fun parseGiftPage(json: JSONObject): GiftView {
        // status is an object keyed by session number, so its keys are walked with an iterator
        // rather than read as an array.
        val statusMap = buildMap<String, GiftStatus> {
            val so = json.optJSONObject("status")
            if (so != null) {
                val keys = so.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // A key whose value is not an object still gets an entry holding a default
                    // GiftStatus, so every key present in the response appears in the map.
                    put(k, so.optJSONObject(k)?.let(::parseGiftStatus) ?: GiftStatus())
                }
            }
        }
        // Each part falls back on its own, so a bare {} response yields an all-default view with
        // ok false, no codes and the default GiftCfg.
        return GiftView(
            ok = json.optBoolean("ok"),
            isAdmin = json.optBoolean("isAdmin"),
            allowed = json.optJSONArray("allowed").toStringList(),
            groupNo = json.optString("groupNo"),
            status = statusMap,
            codes = json.optJSONArray("codes").mapList(::parseGiftCode),
            pending = json.optJSONArray("pending").mapList(::parseGiftPending),
            stats = json.optJSONObject("stats")?.let(::parseGiftStats) ?: GiftStats(),
            joined = json.optInt("joined"),
            cfg = json.optJSONObject("cfg")?.let(::parseGiftCfg) ?: GiftCfg(),
            msg = json.optString("msg")
        )
    }

    /** 保存配置的 payload。 */
    fun giftCfgPayload(cfg: GiftCfg, groupNo: String): JSONObject =
        JSONObject()
            .put("groupNo", groupNo)
            .put("enabled", cfg.enabled)
            .put("mode", cfg.mode)
            .put("claimCmd", cfg.claimCmd)
            .put("validHours", cfg.validHours)
            .put("testAccounts", cfg.testAccounts)
            .put("lowStockEnabled", cfg.lowStockEnabled)
            .put("lowStockThreshold", cfg.lowStockThreshold)
            .put("lowStockDmTo", cfg.lowStockDmTo)
            .put("text", cfg.text)
            .put("okReply", cfg.okReply)
            .put("notNewReply", cfg.notNewReply)
            .put("timeoutReply", cfg.timeoutReply)
            .put("gotReply", cfg.gotReply)
            .put("noCodeReply", cfg.noCodeReply)
            .put("failReply", cfg.failReply)
            .put("pendingReply", cfg.pendingReply)

    // ===================== 独立折扣视图模型 =====================

    /** 一条独立折扣规则。 */
    data class UdiscRow(
        val id: String = "",
        val user: String = "",
        val uid: String = "",
        val kind: String = "percent",   // percent=百分比（value 单位“%”）/ fixed=立减（value 单位“分”）
        val value: Int = 0,
        val scope: String = "all",
        val startAt: Long = 0L,
        val endAt: Long = 0L,
        val status: String = "active",  // status == "void" 表示已作废
        val note: String = "",
        val createdAt: String = "",
        val createdBy: String = "",
        val used: Int = 0,
        val lastUseAt: String = ""
    ) {
        // Only the exact string "void" counts as voided. In valueLabel, fixed values are divided
        // by 100.0, so 1250 shows as 立减 ¥12.5 and 1200 as 立减 ¥12.0, while a percent value of 85
        // shows as 85% 折扣.
        val isVoid: Boolean get() = status == "void"
        /** 金额值展示：fixed → “立减 ¥x”，其余 → “x% 折扣”。 */
        val valueLabel: String
            get() = if (kind == "fixed") "立减 ¥${value / 100.0}" else "${value}% 折扣"
    }

    /** 列表汇总。 */
    data class UdiscStat(val all: Int = 0, val active: Int = 0, val running: Int = 0,
                         val expired: Int = 0, val `void`: Int = 0)

    /**
     * Rows, selectable users and summary counts each default to empty or zero when the response
     * lacks them.
     */
    data class UdiscView(
        val list: List<UdiscRow> = emptyList(),
        val users: List<UdiscUser> = emptyList(),
        val stat: UdiscStat = UdiscStat()
    )

    data class UdiscUser(val uid: String = "", val user: String = "", val name: String = "")

    /** 价格预览结果，金额单位为分。 */
    data class UdiscPreview(
        val ok: Boolean = false,
        val msg: String = "",
        val finalFen: Int = 0,
        val originalFen: Int = 0,
        val discountFen: Int = 0
    )

    // ===================== 独立折扣：解析 =====================

    fun parseUdiscRow(o: JSONObject) = UdiscRow(
        id = o.optString("id"),
        user = o.optString("user"),
        uid = o.optString("uid"),
        kind = o.optString("kind", "percent"),
        value = o.optInt("value"),
        scope = o.optString("scope", "all"),
        startAt = o.optLong("startAt"),
        endAt = o.optLong("endAt"),
        status = o.optString("status", "active"),
        note = o.optString("note"),
        createdAt = o.optString("createdAt"),
        createdBy = o.optString("createdBy"),
        used = o.optInt("used"),
        lastUseAt = o.optString("lastUseAt")
    )

    /**
     * The resulting view has no ok or msg field, so an error response shows up only as empty lists
     * and zero counts.
     */
    fun parseUdiscList(json: JSONObject): UdiscView {
        /**
         * uid, user and name are passed to the constructor by position, so their order here must
         * match UdiscUser's parameter order.
         */
        val users = json.optJSONArray("users").mapList {
            UdiscUser(it.optString("uid"), it.optString("user"), it.optString("name"))
        }
        /**
         * Counts are passed by position in the order all, active, running, expired, void;
         * reordering UdiscStat's parameters would silently swap them.
         */
        val stat = json.optJSONObject("stat")?.let {
            UdiscStat(it.optInt("all"), it.optInt("active"), it.optInt("running"),
                it.optInt("expired"), it.optInt("void"))
        } ?: UdiscStat()
        /**
         * Rows go through parseUdiscRow, so a row missing kind, scope or status gets percent, all
         * and active.
         */
        return UdiscView(
            list = json.optJSONArray("list").mapList(::parseUdiscRow),
            users = users,
            stat = stat
        )
    }

    /**
     * Amounts are integer fen, so finalFen 8500 means ¥85.00; missing amounts read as 0, so a
     * reply carrying only ok false and msg gives zero prices.
     */
    fun parseUdiscPreview(json: JSONObject) = UdiscPreview(
        ok = json.optBoolean("ok"),
        msg = json.optString("msg"),
        finalFen = json.optInt("finalFen"),
        originalFen = json.optInt("originalFen"),
        discountFen = json.optInt("discountFen")
    )

    /** 新建/编辑折扣的 payload。 */
    fun udiscSavePayload(
        id: String, uid: String, user: String, kind: String, value: Int, scope: String,
        startAt: Long, endAt: Long, note: String
    ): JSONObject =
        JSONObject()
            .put("id", id)
            .put("uid", uid)
            .put("user", user)
            .put("kind", kind)
            .put("value", value)
            .put("scope", scope)
            .put("startAt", startAt)
            .put("endAt", endAt)
            .put("note", note)

    // ===================== 安全体检视图模型 =====================

    /** 风险项标志：默认管理密码、默认 Hook 令牌、明文存放的官方密钥。 */
    data class SecurityItems(
        val defaultAdminPass: Boolean = false,
        val defaultHookToken: Boolean = false,
        val officialSecretPlain: Boolean = false
    )

    /** 环境变量覆盖标志。 */
    data class SecurityEnv(
        val adminPass: Boolean = false,
        val hookToken: Boolean = false,
        val appSecret: Boolean = false,
        val appId: Boolean = false
    )

    /** 密码哈希统计：bcrypt 与旧格式各自的数量。 */
    data class SecurityHashStats(val bcrypt: Int = 0, val legacy: Int = 0)

    /** 可修复项标志，以及配置 / 密钥是否可写。 */
    data class SecurityFixable(
        val adminPass: Boolean = false,
        val hookToken: Boolean = false,
        val appSecret: Boolean = false,
        val configWritable: Boolean = false,
        val secretWritable: Boolean = false
    )

    /** 过渡期状态：active=是否处于过渡期，until=截止时间。 */
    data class SecurityTransition(
        val active: Boolean = false,
        val until: Long = 0L
    )

    /**
     * A missing section falls back to its own defaults, where every flag is false, every count is
     * 0 and until is 0.
     */
    data class SecurityView(
        val ok: Boolean = false,
        val items: SecurityItems = SecurityItems(),
        val envOverrides: SecurityEnv = SecurityEnv(),
        val hashStats: SecurityHashStats = SecurityHashStats(),
        val https: Boolean = false,
        val fixable: SecurityFixable = SecurityFixable(),
        val transition: SecurityTransition = SecurityTransition()
    )

    // ===================== 安全体检：解析 =====================

    /** 安全体检响应 → [SecurityView]。 */
    fun parseSecurity(json: JSONObject): SecurityView {
        // Flags are passed by position in constructor order; a missing items object means no risk
        // flag is set.
        val items = json.optJSONObject("items")?.let {
            SecurityItems(
                it.optBoolean("defaultAdminPass"),
                it.optBoolean("defaultHookToken"),
                it.optBoolean("officialSecretPlain")
            )
        } ?: SecurityItems()
        // The four override flags are read by position in the order adminPass, hookToken,
        // appSecret, appId.
        val env = json.optJSONObject("envOverrides")?.let {
            SecurityEnv(
                it.optBoolean("adminPass"), it.optBoolean("hookToken"),
                it.optBoolean("appSecret"), it.optBoolean("appId")
            )
        } ?: SecurityEnv()
        val stats = json.optJSONObject("hashStats")?.let {
            SecurityHashStats(it.optInt("bcrypt"), it.optInt("legacy"))
        } ?: SecurityHashStats()
        // Five flags are read by position in the order adminPass, hookToken, appSecret,
        // configWritable, secretWritable.
        val fix = json.optJSONObject("fixable")?.let {
            SecurityFixable(
                it.optBoolean("adminPass"), it.optBoolean("hookToken"), it.optBoolean("appSecret"),
                it.optBoolean("configWritable"), it.optBoolean("secretWritable")
            )
        } ?: SecurityFixable()
        // until is read as a long and stays 0 when absent, alongside active false.
        val tr = json.optJSONObject("transition")?.let {
            SecurityTransition(it.optBoolean("active"), it.optLong("until"))
        } ?: SecurityTransition()
        // ok and https come from the top level of the response; every other part comes from the
        // nested sections parsed above.
        return SecurityView(
            ok = json.optBoolean("ok"),
            items = items, envOverrides = env, hashStats = stats,
            https = json.optBoolean("https"), fixable = fix, transition = tr
        )
    }
}
