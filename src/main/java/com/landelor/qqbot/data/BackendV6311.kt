/*
 * Turns backend JSON into immutable data classes for a renewal-tracking screen (config, records,
 * stats, monthly totals) and a game ranking screen, and builds JSON payloads for config and
 * records going back. boot is the entry point: it hands each part of one response object to cfg,
 * mapRecords, stats, mapInts and monthly. Missing keys, null objects and non-object array entries
 * fall back to defaults or are skipped rather than throwing. Date handling runs through parseDate
 * and the one shared yyyy-MM-dd formatter, which daysLeft, addMonths and renewPreview all use.
 */
package com.landelor.qqbot.data

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

object BackendV6311 {
    /**
     * Used by XufeiView.effectiveTypes whenever the parsed config carries no types, so labels and
     * colors still resolve.
     */
    val DEFAULT_TYPES = listOf(
        XufeiType("server", "服务器", "#2f7cf6"),
        XufeiType("login", "登录", "#8b5cf6"),
        XufeiType("domain", "域名", "#12a86a")
    )

    data class XufeiType(val key: String = "", val label: String = "", val color: String = "#2f7cf6")

    /**
     * The defaults here match the fallbacks in cfg(), so a missing cfg object and an empty one
     * yield equal values. cfgPayload writes only the mail fields; types and the three timestamps
     * are parsed but never serialized in this object.
     */
    data class XufeiCfg(
        val mailEnabled: Boolean = false,
        val mailDays: String = "30,15,7",
        val mailTo: String = "",
        val mailSubject: String = "",
        val mailIntro: String = "",
        val mailContent: String = "",
        val mailIncludeExpired: Boolean = true,
        val custMailEnabled: Boolean = false,
        val custIncludeExpired: Boolean = true,
        val mailMode: String = "both",
        val custSubject: String = "",
        val custIntro: String = "",
        val custContent: String = "",
        val custSign: String = "",
        val types: List<XufeiType> = emptyList(),
        val lastImport: Long = 0,
        val lastMailAt: Long = 0,
        val lastCustMailAt: Long = 0
    )

    /**
     * Only mode "day" gets special handling in renewPreview; any other mode, including the
     * default, is treated as months.
     */
    data class XufeiRenewal(
        val at: Long = 0,
        val from: String = "",
        val to: String = "",
        val base: String = "",
        val mode: String = "month",
        val amount: Int = 0,
        val label: String = ""
    )

    /**
     * day, cost and sell are nullable so a JSON null stays distinct from zero; recordJson writes
     * them back as JSONObject.NULL and mapRecords reads them with isNull.
     */
    data class XufeiRecord(
        val id: String = "",
        val type: String = "server",
        val obj: String = "",
        val name: String = "",
        val qq: String = "",
        val email: String = "",
        val first: String = "",
        val day: Int? = null,
        val paid: String = "",
        val cost: Double? = null,
        val sell: Double? = null,
        val note: String = "",
        val renewals: List<XufeiRenewal> = emptyList(),
        val updatedAt: Long = 0
    ) {
        // Positive when paid lies after today and negative once it has passed. For example, paid
        // three days ahead gives 3 and two days back gives -2. Returns null when paid does not
        // parse.
        fun daysLeft(today: LocalDate = LocalDate.now()): Long? {
            val d = parseDate(paid) ?: return null
            return ChronoUnit.DAYS.between(today, d)
        }
        // Computed on every read from LocalDate.now(), so the text can change across midnight, and
        // it takes no part in data-class equality. A left value of -5 renders the expired branch
        // with 5.
        val statusText: String
            get() {
                val left = daysLeft() ?: return "日期无效"
                return when {
                    left < 0 -> "已过期 ${-left} 天"
                    left == 0L -> "今天到期"
                    else -> "剩余 $left 天"
                }
            }
    }

    /**
     * Counts are copied from the server's stats object as they are; nothing here recomputes them
     * from records.
     */
    data class XufeiStats(
        val total: Int = 0,
        val byType: Map<String, Int> = emptyMap(),
        val expired: Int = 0,
        val due30: Int = 0,
        val safe: Int = 0,
        val unknown: Int = 0
    )

    data class XufeiMonth(
        val month: String = "",
        val count: Int = 0,
        val revenue: Double = 0.0,
        val cost: Double = 0.0,
        val profit: Double = 0.0
    )

    /**
     * Totals come from a separate "total" object in monthly(), not from summing months, so the two
     * can disagree.
     */
    data class XufeiMonthly(
        val months: List<XufeiMonth> = emptyList(),
        val totalCount: Int = 0,
        val totalRevenue: Double = 0.0,
        val totalCost: Double = 0.0,
        val totalProfit: Double = 0.0
    )

    data class XufeiView(
        val ok: Boolean = false,
        val msg: String = "",
        val cfg: XufeiCfg = XufeiCfg(),
        val records: List<XufeiRecord> = emptyList(),
        val stats: XufeiStats = XufeiStats(),
        val days: List<Int> = emptyList(),
        val monthly: XufeiMonthly = XufeiMonthly()
    ) {
        /** Records with a valid date that are due within the largest reminder day count, soonest first. */
        fun dueRecords(): List<XufeiRecord> {
            // mapInts sorts days descending, but maxOrNull does not depend on that order. With
            // days [30,15,7] the cutoff is 30; with no days it falls back to 30.
            val maxDays = days.maxOrNull() ?: 30
            // Records that have already expired have negative daysLeft, so they always pass this
            // filter. Records with null dates are dropped, which keeps sortedBy free of nulls.
            return records.filter { val d = it.daysLeft(); d != null && d <= maxDays }
                .sortedBy { it.daysLeft() }
        }
        /**
         * Unknown keys show the raw key, and a blank key shows "-".
         */
        fun typeLabel(key: String): String = effectiveTypes.firstOrNull { it.key == key }?.label ?: key.ifBlank { "-" }
        fun typeColor(key: String): String = effectiveTypes.firstOrNull { it.key == key }?.color ?: "#2f7cf6"
        /**
         * A getter, so it is re-evaluated on each call and follows whatever cfg a copy() holds.
         */
        val effectiveTypes get() = cfg.types.ifEmpty { DEFAULT_TYPES }
    }

    data class GameRankRow(
        val char: String = "",
        val account: String = "",
        val level: Int = 0,
        val masterLevel: Int = 0,
        val zone: String = "",
        val onlineHours: Double = 0.0,
        val msg: String = ""
    )

    data class GameRankView(
        val ok: Boolean = false,
        val msg: String = "",
        val by: String = "level",
        val top: Int = 20,
        val rows: List<GameRankRow> = emptyList(),
        val zone: String = "",
        val database: String = ""
    ) {
        /**
         * The lambda is chosen once when the view is built. Any by other than "master" shows
         * level. Because the property is declared in the class body, copy() picks it again for the
         * new by.
         */
        val displayLevel: (GameRankRow) -> Int = if (by == "master") { row -> row.masterLevel } else { row -> row.level }
    }

    /**
     * Shared by parseDate for reading and by addMonths and renewPreview for writing, so parsed and
     * produced dates keep one format.
     */
    private val dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd")

    /**
     * ok defaults to true here, while gameRank defaults it to false.
     */
    fun boot(json: JSONObject): XufeiView = XufeiView(
        ok = json.optBoolean("ok", true),
        msg = json.optString("msg", ""),
        cfg = cfg(json.optJSONObject("cfg")),
        records = mapRecords(json.optJSONArray("records")),
        stats = stats(json.optJSONObject("stats")),
        days = mapInts(json.optJSONArray("days")),
        monthly = monthly(json.optJSONObject("monthly"))
    )

    /**
     * A null cfg returns all defaults. Entries in types that are not objects are skipped.
     */
    fun cfg(json: JSONObject?): XufeiCfg {
        if (json == null) return XufeiCfg()
        val arr = json.optJSONArray("types")
        val types = mutableListOf<XufeiType>()
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            types += XufeiType(o.optString("key", ""), o.optString("label", ""), o.optString("color", "#2f7cf6"))
        }
        return XufeiCfg(
            mailEnabled = json.optBoolean("mailEnabled", false),
            mailDays = json.optString("mailDays", "30,15,7"),
            mailTo = json.optString("mailTo", ""),
            mailSubject = json.optString("mailSubject", ""),
            mailIntro = json.optString("mailIntro", ""),
            mailContent = json.optString("mailContent", ""),
            mailIncludeExpired = json.optBoolean("mailIncludeExpired", true),
            custMailEnabled = json.optBoolean("custMailEnabled", false),
            custIncludeExpired = json.optBoolean("custIncludeExpired", true),
            mailMode = json.optString("mailMode", "both"),
            custSubject = json.optString("custSubject", ""),
            custIntro = json.optString("custIntro", ""),
            custContent = json.optString("custContent", ""),
            custSign = json.optString("custSign", ""),
            types = types,
            lastImport = json.optLong("lastImport", 0),
            lastMailAt = json.optLong("lastMailAt", 0),
            lastCustMailAt = json.optLong("lastCustMailAt", 0)
        )
    }

    /**
     * Sends only the mail and customer-mail settings.
     */
    fun cfgPayload(cfg: XufeiCfg): JSONObject = JSONObject()
        .put("mailEnabled", cfg.mailEnabled)
        .put("mailIncludeExpired", cfg.mailIncludeExpired)
        .put("mailDays", cfg.mailDays)
        .put("mailTo", cfg.mailTo)
        .put("mailSubject", cfg.mailSubject)
        .put("mailIntro", cfg.mailIntro)
        .put("mailContent", cfg.mailContent)
        .put("mailMode", cfg.mailMode)
        .put("custMailEnabled", cfg.custMailEnabled)
        .put("custIncludeExpired", cfg.custIncludeExpired)
        .put("custSubject", cfg.custSubject)
        .put("custIntro", cfg.custIntro)
        .put("custContent", cfg.custContent)
        .put("custSign", cfg.custSign)

    fun recordJson(r: XufeiRecord, includeId: Boolean): JSONObject {
        // Nullable numbers are written as JSONObject.NULL, so the key is always present and is
        // read back as null.
        val o = JSONObject()
            .put("type", r.type)
            .put("obj", r.obj)
            .put("name", r.name)
            .put("qq", r.qq)
            .put("email", r.email)
            .put("first", r.first)
            .put("paid", r.paid)
            .put("note", r.note)
            .put("day", r.day ?: JSONObject.NULL)
            .put("cost", r.cost ?: JSONObject.NULL)
            .put("sell", r.sell ?: JSONObject.NULL)
        // Renewals are always written, as an empty array when there are none.
        val renewArr = JSONArray()
        r.renewals.forEach { rn ->
            renewArr.put(JSONObject()
                .put("at", rn.at)
                .put("from", rn.from)
                .put("to", rn.to)
                .put("base", rn.base)
                .put("mode", rn.mode)
                .put("amount", rn.amount)
                .put("label", rn.label))
        }
        o.put("renewals", renewArr)
        // Callers pass false to leave out the id. Even with true, a blank id is omitted.
        if (includeId && r.id.isNotBlank()) o.put("id", r.id)
        return o
    }

    fun gameRank(json: JSONObject): GameRankView {
        val arr = json.optJSONArray("rows")
        val rows = mutableListOf<GameRankRow>()
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            // masterLevel falls back to the "mLevel" key when "masterLevel" is absent, then to 0.
            rows += GameRankRow(
                char = o.optString("char", ""),
                account = o.optString("account", ""),
                level = o.optInt("level", 0),
                masterLevel = o.optInt("masterLevel", o.optInt("mLevel", 0)),
                zone = o.optString("zone", ""),
                onlineHours = o.optDouble("onlineHours", 0.0),
                msg = o.optString("msg", "")
            )
        }
        return GameRankView(
            ok = json.optBoolean("ok", false),
            msg = json.optString("msg", ""),
            by = json.optString("by", "level"),
            top = json.optInt("top", 20),
            rows = rows,
            zone = json.optString("zone", ""),
            database = json.optString("database", "")
        )
    }

    private fun mapRecords(arr: JSONArray?): List<XufeiRecord> {
        if (arr == null) return emptyList()
        val list = mutableListOf<XufeiRecord>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val ra = o.optJSONArray("renewals")
            val renewals = mutableListOf<XufeiRenewal>()
            if (ra != null) for (j in 0 until ra.length()) {
                val r = ra.optJSONObject(j) ?: continue
                renewals += XufeiRenewal(
                    at = r.optLong("at", 0),
                    from = r.optString("from", ""),
                    to = r.optString("to", ""),
                    base = r.optString("base", ""),
                    mode = r.optString("mode", "month"),
                    amount = r.optInt("amount", 0),
                    label = r.optString("label", "")
                )
            }
            // isNull is true for both a missing key and an explicit null, so absent numbers become
            // null rather than 0. updatedAt is read from "updated_at", unlike the camel-case keys,
            // and recordJson never writes it.
            list += XufeiRecord(
                id = o.optString("id", ""),
                type = o.optString("type", "server"),
                obj = o.optString("obj", ""),
                name = o.optString("name", ""),
                qq = o.optString("qq", ""),
                email = o.optString("email", ""),
                first = o.optString("first", ""),
                day = if (o.isNull("day")) null else o.optInt("day"),
                paid = o.optString("paid", ""),
                cost = if (o.isNull("cost")) null else o.optDouble("cost"),
                sell = if (o.isNull("sell")) null else o.optDouble("sell"),
                note = o.optString("note", ""),
                renewals = renewals,
                updatedAt = o.optLong("updated_at", 0)
            )
        }
        return list
    }

    private fun stats(o: JSONObject?): XufeiStats {
        if (o == null) return XufeiStats()
        val byType = mutableMapOf<String, Int>()
        val bt = o.optJSONObject("byType")
        // Each key in byType is copied; a value that is not an integer becomes 0.
        if (bt != null) bt.keys().forEach { k -> byType[k] = bt.optInt(k, 0) }
        return XufeiStats(o.optInt("total", 0), byType, o.optInt("expired", 0), o.optInt("due30", 0), o.optInt("safe", 0), o.optInt("unknown", 0))
    }

    private fun monthly(o: JSONObject?): XufeiMonthly {
        if (o == null) return XufeiMonthly()
        val ma = o.optJSONArray("months")
        val months = mutableListOf<XufeiMonth>()
        if (ma != null) for (i in 0 until ma.length()) {
            val m = ma.optJSONObject(i) ?: continue
            months += XufeiMonth(m.optString("month", ""), m.optInt("count", 0), m.optDouble("revenue", 0.0), m.optDouble("cost", 0.0), m.optDouble("profit", 0.0))
        }
        val t = o.optJSONObject("total")
        // If "total" is missing, every total is zero even when months are present.
        return XufeiMonthly(months, t?.optInt("count", 0) ?: 0, t?.optDouble("revenue", 0.0) ?: 0.0, t?.optDouble("cost", 0.0) ?: 0.0, t?.optDouble("profit", 0.0) ?: 0.0)
    }

    private fun mapInts(arr: JSONArray?): List<Int> {
        if (arr == null) return emptyList()
        // Entries that are not numbers become 0 and stay in the list. The result is sorted
        // descending, so [7,30,15] becomes [30,15,7].
        return mutableListOf<Int>().apply { for (i in 0 until arr.length()) add(arr.optInt(i, 0)); sortDescending() }
    }

    private fun parseDate(s: String): LocalDate? = try {
        // Keeping only the first ten characters lets a value with a time suffix parse by its date
        // part. Any parse failure, including an empty string, yields null.
        val normalized = s.trim().take(10)
        LocalDate.parse(normalized, dateFmt)
    } catch (e: Exception) {
        null
    }

    fun addMonths(ymd: String, months: Int): String {
        // Input that does not parse is returned unchanged rather than as an empty string.
        // plusMonths clamps to the last valid day, so the 31st plus one month lands on the end of
        // a shorter month.
        val d = parseDate(ymd) ?: return ymd
        return d.plusMonths(months.toLong()).format(dateFmt)
    }

    /**
     * Builds the new expiry date shown before a renewal. It returns an empty string when paid is
     * invalid, unlike addMonths, which echoes its input.
     */
    fun renewPreview(paid: String, mode: String, amount: Int): String {
        val today = LocalDate.now()
        val current = parseDate(paid) ?: return ""
        // Renewal counts from the later of the paid date and today. A record that is still active
        // extends from its own end date, while an expired one restarts from today. For example,
        // three months on an expired record gives today plus three months.
        val base = if (current.isAfter(today)) current else today
        // A zero or negative amount is treated as 1.
        val n = if (amount > 0) amount else 1
        return if (mode == "day") base.plusDays(n.toLong()).format(dateFmt) else addMonths(base.format(dateFmt), n)
    }
}
