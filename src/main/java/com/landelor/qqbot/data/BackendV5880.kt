/*
 * Turns backend JSON into typed objects. overview reads one root object and builds a
 * LiveOverviewInfo from its groups, status, seats and tasks arrays plus a defaults object. members
 * builds a GroupMember list, and membersSource picks a UI label from the same kind of response.
 * Parsing is lenient: a missing array gives an empty list, array entries that are not objects are
 * skipped, and missing keys fall back to fixed defaults. The object holds no state.
 */
package com.landelor.qqbot.data

import org.json.JSONArray
import org.json.JSONObject

object BackendV5880 {
    /**
     * A missing key yields "" instead of null, so callers can test with isBlank.
     */
    private fun str(o: JSONObject, k: String) = o.optString(k, "")
    private fun bool(o: JSONObject, k: String) = o.optBoolean(k, false)

    fun overview(root: JSONObject): LiveOverviewInfo {
        // An absent defaults object becomes an empty one, so LiveDefaults still gets minMinutes 60
        // and graceMin 30.
        val defaults = root.optJSONObject("defaults") ?: JSONObject()
        val groups = mutableListOf<Pair<String, String>>()
        root.optJSONArray("groups")?.let {
            for (i in 0 until it.length()) {
                val g = it.optJSONObject(i) ?: continue
                val no = str(g, "no")
                // Groups without a number are dropped. A blank name falls back to the number, so
                // {"no":"123"} becomes ("123","123").
                if (no.isBlank()) continue
                groups += no to str(g, "name").ifBlank { no }
            }
        }
        val status = mutableListOf<LiveGrantStatus>()
        root.optJSONArray("status")?.let {
            for (i in 0 until it.length()) {
                val s = it.optJSONObject(i) ?: continue
                status += LiveGrantStatus(
                    no = str(s, "no"), active = bool(s, "active"), effective = bool(s, "effective"),
                    expireAt = s.optLong("expireAt", 0), expireText = str(s, "expireText"),
                    permanent = bool(s, "permanent"), source = str(s, "source"),
                )
            }
        }
        val seats = mutableListOf<LiveSeat>()
        root.optJSONArray("seats")?.let {
            for (i in 0 until it.length()) {
                val s = it.optJSONObject(i) ?: continue
                // enabled is true only when the key is absent; an explicit false stays false.
                // minMinutes falls back to 60, and a blank name becomes "主播".
                seats += LiveSeat(
                    id = str(s, "id"), name = str(s, "name").ifBlank { "主播" },
                    groupNo = str(s, "groupNo"), platform = str(s, "platform"), room = str(s, "room"),
                    minMinutes = s.optInt("minMinutes", 60), reward = str(s, "reward"),
                    bound = bool(s, "bound"), enabled = if (s.has("enabled")) bool(s, "enabled") else true,
                    createdAt = str(s, "createdAt"), boundAt = str(s, "boundAt"),
                    lastLogin = str(s, "lastLogin"), url = str(s, "url"),
                )
            }
        }
        val tasks = mutableListOf<LiveTask>()
        root.optJSONArray("tasks")?.let {
            for (i in 0 until it.length()) {
                val t = it.optJSONObject(i) ?: continue
                // A blank verdict becomes "pending". Every missing timestamp and actualMinutes
                // falls back to 0.
                tasks += LiveTask(
                    id = str(t, "id"), seatName = str(t, "seatName"), room = str(t, "room"),
                    planStart = t.optLong("planStart", 0), planEnd = t.optLong("planEnd", 0),
                    minMinutes = t.optInt("minMinutes", 60), reward = str(t, "reward"), note = str(t, "note"),
                    checkInAt = t.optLong("checkInAt", 0), checkOutAt = t.optLong("checkOutAt", 0),
                    actualMinutes = t.optInt("actualMinutes", 0), verdict = str(t, "verdict").ifBlank { "pending" },
                    verdictReason = str(t, "verdictReason"), verdictAt = t.optLong("verdictAt", 0),
                    claimedAt = t.optLong("claimedAt", 0), createdAt = str(t, "createdAt"),
                )
            }
        }
        val d = LiveDefaults(
            enabled = bool(defaults, "enabled"),
            minMinutes = defaults.optInt("minMinutes", 60),
            graceMin = defaults.optInt("graceMin", 30),
            reward = str(defaults, "reward"),
        )
        // admin is false when the root lacks the key.
        return LiveOverviewInfo(bool(root, "admin"), groups, status, seats, tasks, d)
    }

    fun members(root: JSONObject): List<GroupMember> {
        val out = mutableListOf<GroupMember>()
        root.optJSONArray("members")?.let {
            for (i in 0 until it.length()) {
                val m = it.optJSONObject(i) ?: continue
                val qq = str(m, "qq")
                // Entries without a qq are skipped. nick falls back to the qq, role to "member"
                // and source to "local".
                if (qq.isBlank()) continue
                out += GroupMember(
                    groupNo = str(m, "groupNo"), qq = qq, nick = str(m, "nick").ifBlank { qq },
                    role = str(m, "role").ifBlank { "member" }, level = m.optInt("level", 0),
                    joinAt = m.optLong("joinAt", 0), lastSent = m.optLong("lastSent", 0),
                    msgCount = m.optInt("msgCount", 0), signCount = m.optInt("signCount", 0),
                    source = str(m, "source").ifBlank { "local" },
                )
            }
        }
        return out
    }

    /** 根据后端 source 给 UI 描述来源标签。 */
    fun membersSource(root: JSONObject): String {
        val src = str(root, "source")
        val msg = str(root, "msg")
        // Only the exact source "onebot" gets the live label. Any other value, including a missing
        // one, gets the local label, with the unsupported note added when msg contains "官方".
        return when (src) {
            "onebot" -> "协议端实时"
            else -> if (msg.contains("官方")) "本地画像（官方机器人不支持拉取成员）" else "本地画像"
        }
    }
}
