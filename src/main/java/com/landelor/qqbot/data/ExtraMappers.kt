/*
 * Turns JSON objects from server responses into the app's card, batch, license, config and invite
 * data classes. Each public function reads one top-level array or object, skips entries that are
 * not JSON objects, and fills every field through opt calls with fixed defaults, so a missing key
 * never throws. Text fields go through the private str helper, which turns absent or JSON null
 * values into an empty string. cardStat takes the list returned by cards as its fallback source,
 * so callers need that list first. rows and toArray convert ConfigRow lists in both directions,
 * giving each entry its own JSONObject.
 */
package com.landelor.qqbot.data

import org.json.JSONArray
import org.json.JSONObject

/** 卡密、总的、分发等 JSON -> 数据类 */
object ExtraMappers {

    /**
     * A blank kind becomes "group" and a blank status becomes "unused", so cardStat's fallback
     * counts such cards as unused.
     */
    fun cards(json: JSONObject): List<CardInfo> {
        // A missing or non-array "cards" key yields an empty list rather than an error.
        val arr = json.optJSONArray("cards") ?: return emptyList()
        // mapNotNull drops array slots that are not objects, and the final reversed() flips server
        // order, so [A, B, C] becomes [C, B, A].
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { c ->
                CardInfo(
                    id = c.str("id"), code = c.str("code"), plan = c.str("plan"),
                    kind = c.str("kind").ifBlank { "group" }, days = c.optInt("days", 0),
                    label = c.str("label"), status = c.str("status").ifBlank { "unused" },
                    note = c.str("note"), createdAt = c.str("createdAt"),
                    createdBy = c.str("createdBy"), usedBy = c.str("usedBy"),
                    usedAt = c.str("usedAt"), usedFor = c.str("usedFor")
                )
            }
        }.reversed()
    }

    /**
     * Prefers server counts under "stat" and otherwise counts the given cards by status. A card
     * with any status other than the three named still adds to all, so unused + used + void can be
     * less than all.
     */
    fun cardStat(json: JSONObject, cards: List<CardInfo>): CardStat {
        val s = json.optJSONObject("stat")
        // If "stat" exists but lacks "all", the list size is used, while missing unused, used or
        // void become 0 rather than being counted from the list.
        return if (s != null) CardStat(
            all = s.optInt("all", cards.size),
            unused = s.optInt("unused", 0),
            used = s.optInt("used", 0),
            void = s.optInt("void", 0)
        ) else CardStat(
            all = cards.size,
            unused = cards.count { it.status == "unused" },
            used = cards.count { it.status == "used" },
            void = cards.count { it.status == "void" }
        )
    }

    /**
     * CardLog is built positionally, so the argument order here must match its parameter order
     * (user, groupNo, code, days, time, kind); swapping two string arguments would compile and
     * silently mix up the fields.
     */
    fun cardLogs(json: JSONObject): List<CardLog> {
        val arr = json.optJSONArray("cardLogs") ?: return emptyList()
        // Reversed like cards, so the last server entry comes first.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { l ->
                CardLog(l.str("user"), l.str("groupNo"), l.str("code"),
                    l.optInt("days", 0), l.str("time"), l.str("kind"))
            }
        }.reversed()
    }

    /* ── 卡密批次 ── */

    fun batches(json: JSONObject): List<CardBatchInfo> {
        // Batches are read from "list" and, unlike the card and log mappers, keep server order.
        val arr = json.optJSONArray("list") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { b ->
                val ca = b.optJSONArray("codes")
                // Stays empty when "codes" is missing or not an array.
                val codes = mutableListOf<String>()
                // Blank entries are skipped, so ["A1", "", "B2"] gives ["A1", "B2"] and a fallback
                // codeCount of 2.
                ca?.let { for (j in 0 until it.length()) { val x = it.optString(j, ""); if (x.isNotBlank()) codes.add(x) } }
                // discount defaults to 100, and codeCount falls back to the number of kept codes
                // when the server sends none.
                CardBatchInfo(
                    id = b.str("id"), name = b.str("name"),
                    plan = b.str("plan"), kind = b.str("kind").ifBlank { "group" },
                    count = b.optInt("count", 0), used = b.optInt("used", 0),
                    trial = b.optBoolean("trial", false), discount = b.optInt("discount", 100),
                    validFrom = b.str("validFrom"), validUntil = b.str("validUntil"),
                    expireAt = b.str("expireAt"), note = b.str("note"),
                    by = b.str("by"), time = b.str("time"),
                    codes = codes,
                    codeCount = b.optInt("codeCount", codes.size)
                )
            }
        }
    }

    /**
     * Reads "logs" and reverses it, matching the order used by cardLogs.
     */
    fun batchLogs(json: JSONObject): List<CardBatchLog> {
        val arr = json.optJSONArray("logs") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { l ->
                CardBatchLog(
                    time = l.str("time"),
                    user = l.str("user"),
                    groupNo = l.str("groupNo"),
                    code = l.str("code"),
                    plan = l.str("plan"),
                    kind = l.str("kind")
                )
            }
        }.reversed()
    }

    /** 我的总的：groups 在 license 对象里 */
    fun licenseGroups(json: JSONObject): List<LicenseGroup> {
        // Looks for groups inside "license" first, then at the top level; if "license" exists but
        // holds no "groups" array, the top-level array is still tried.
        val arr = json.optJSONObject("license")?.optJSONArray("groups")
            ?: json.optJSONArray("groups") ?: return emptyList()
        // active defaults to true. A blank name becomes "群 " plus the group number, and a blank
        // botName becomes "未绑定". botId is read with toString, so a numeric id arrives as its text.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { g ->
                LicenseGroup(
                    no = g.str("no"), name = g.str("name").ifBlank { "群 ${g.str("no")}" },
                    active = g.optBoolean("active", true),
                    permanent = g.optBoolean("permanent", false),
                    unactivated = g.optBoolean("unactivated", false),
                    expired = g.optBoolean("expired", false),
                    expireText = g.str("expireText"), daysLeft = g.optInt("daysLeft", 0),
                    label = g.str("label"), botName = g.str("botName").ifBlank { "未绑定" },
                    botId = g.opt("botId")?.toString() ?: "",
                    serviceOn = g.optBoolean("serviceOn", false), avatar = g.str("avatar"),
                    owner = g.str("owner")
                )
            }
        }
    }

    /* ── 通用配置 ── */
    fun rows(data: JSONObject, key: String): List<ConfigRow> {
        // Each entry is re-parsed from its string form, so every ConfigRow owns a separate
        // JSONObject and edits to a row do not reach the input array.
        val arr = data.optJSONArray(key) ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { ConfigRow(JSONObject(it.toString())) }
        }
    }

    /**
     * Copies each row's json the same way, so later edits to the rows do not change the returned
     * array.
     */
    fun toArray(rows: List<ConfigRow>): JSONArray =
        JSONArray().apply { rows.forEach { put(JSONObject(it.json.toString())) } }

    /* ── 邀请系统 ── */
    fun inviteInfo(json: JSONObject): InviteInfo {
        // Accepts either a wrapper holding "invite" or the invite object itself at the top level.
        val o = json.optJSONObject("invite") ?: json
        val logs = mutableListOf<InviteLogItem>()
        // Each object in "list" becomes a log item; entries that are not objects are skipped.
        o.optJSONArray("list")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                logs.add(InviteLogItem(it.str("time"), it.str("inviter"), it.str("invitee"), it.str("code"), it.str("reward")))
            }
        }
        val rewards = mutableListOf<InviteRewardItem>()
        o.optJSONArray("rewards")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                rewards.add(InviteRewardItem(it.str("time"), it.str("invitee"), it.optInt("days", 0), it.str("code")))
            }
        }
        // count falls back to the number of parsed logs, and maxTotalInvites reads the key
        // "maxTotal" with a default of 0.
        return InviteInfo(
            code = o.str("code"), count = o.optInt("count", logs.size),
            invitedBy = o.str("invitedBy"),
            logs = logs, rewards = rewards,
            maxTotalInvites = o.optInt("maxTotal", 0),
            inviteCodes = o.array("codes").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { InviteCodeItem(it.str("code"), it.str("createTime"), it.optBoolean("used", false)) } },
            invitedUsers = o.array("users").let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }
                .map { InvitedUser(it.str("username"), it.str("role"), it.str("createdAt"), it.str("lastActiveAt")) } }
        )
    }

    /**
     * Like inviteInfo, reads "stats" or falls back to the whole object; every list and count
     * defaults to empty or 0.
     */
    fun inviteStats(json: JSONObject): InviteStats {
        val s = json.optJSONObject("stats") ?: json
        val byGroup = mutableListOf<InviteGroupStat>()
        s.optJSONArray("byGroup")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                // A blank group name gets the same "群 " plus number fallback as licenseGroups.
                byGroup.add(InviteGroupStat(
                    no = it.str("no"), name = it.str("name").ifBlank { "群 ${it.str("no")}" },
                    inviteCount = it.optInt("inviteCount", 0),
                    leaveCount = it.optInt("leaveCount", 0),
                    kickCount = it.optInt("kickCount", 0),
                    validCount = it.optInt("validCount", 0),
                    inviterCount = it.optInt("inviterCount", 0)
                ))
            }
        }
        val trend = mutableListOf<InviteTrendPoint>()
        s.optJSONArray("trend")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                // Trend points keep server order, with no reversal.
                trend.add(InviteTrendPoint(it.str("date"), it.optInt("count", 0)))
            }
        }
        val byInviter = mutableListOf<InviteInviterStat>()
        s.optJSONArray("byInviter")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                byInviter.add(InviteInviterStat(
                    inviterQq = it.str("inviterQq"),
                    inviterNick = it.str("inviterNick"),
                    groupNo = it.str("groupNo"),
                    groupName = it.str("groupName"),
                    inviteCount = it.optInt("inviteCount", 0),
                    leaveCount = it.optInt("leaveCount", 0),
                    kickCount = it.optInt("kickCount", 0),
                    validCount = it.optInt("validCount", 0),
                    firstJoin = it.str("firstJoin"),
                    lastJoin = it.str("lastJoin")
                ))
            }
        }
        val logs = mutableListOf<InviteGroupLog>()
        s.optJSONArray("logs")?.let { arr ->
            for (i in 0 until arr.length()) arr.optJSONObject(i)?.let {
                logs.add(InviteGroupLog(
                    groupNo = it.str("groupNo"),
                    groupName = it.str("groupName"),
                    inviterQq = it.str("inviterQq"),
                    inviterNick = it.str("inviterNick"),
                    memberQq = it.str("memberQq"),
                    memberNick = it.str("memberNick"),
                    joinTime = it.str("joinTime"),
                    status = it.str("status"),
                    leaveType = it.str("leaveType"),
                    leaveTime = it.str("leaveTime")
                ))
            }
        }
        // Totals are taken straight from the server and are not recomputed from the lists, so they
        // can differ from the sizes of byGroup or logs.
        return InviteStats(
            total = s.optInt("total", 0), leave = s.optInt("leave", 0),
            kick = s.optInt("kick", 0), valid = s.optInt("valid", 0),
            rejoin = s.optInt("rejoin", 0),
            inviters = s.optInt("inviters", 0), groupCount = s.optInt("groupCount", 0),
            today = s.optInt("today", 0), week = s.optInt("week", 0),
            month = s.optInt("month", 0),
            byInviter = byInviter, byGroup = byGroup, trend = trend,
            logs = logs, isAdmin = s.optBoolean("isAdmin", false),
            groupNo = s.str("groupNo"), scope = s.str("scope"),
            lastClearAt = s.str("lastClearAt"), lastClearBy = s.str("lastClearBy")
        )
    }

    /** 卡密生成返回的 codes */
    fun generatedCodes(json: JSONObject): List<String> {
        // Only the codes are taken from "cards"; an object with a missing or blank code is
        // dropped, so [{code:"X"}, {}, {code:""}] gives ["X"].
        val arr = json.optJSONArray("cards") ?: return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.str("code")?.takeIf(String::isNotBlank) }
    }

    /**
     * Returns "" both for an absent key and for an explicit JSON null; any other value gives its
     * text, so the number 7 becomes "7".
     */
    private fun JSONObject.str(name: String): String {
        // isNull is true both for missing keys and for JSON null. Without this check, opt on a
        // JSON null would return the JSONObject.NULL sentinel, whose toString is "null", and that
        // text would reach the data classes.
        if (isNull(name)) return ""
        return opt(name)?.toString() ?: ""
    }
}
