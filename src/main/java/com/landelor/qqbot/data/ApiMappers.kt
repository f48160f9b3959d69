/*
 * Turns the JSON returned by the admin backend's boot call, plus an optional message-statistics
 * object, into one BootSnapshot for the app. parseBoot is the only public entry point: it hands
 * each part of the payload's "data" object to a private mapper and then works out summary figures
 * across them. The mappers read their input and return new lists without changing any state. Every
 * key is read leniently: missing keys, JSON nulls and wrong entries become defaults or are skipped
 * rather than throwing. The str helper underlies nearly every string field.
 */
package com.landelor.qqbot.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object ApiMappers {
    /**
     * Bots are mapped before groups because mapGroups needs each bot's display name by id. Bot
     * details are mapped a second time from the same array so that the online and total counts use
     * the detail list.
     */
    fun parseBoot(
        boot: JSONObject,
        statusVersion: String,
        msgStats: JSONObject?,
    ): BootSnapshot {
        val data = boot.optJSONObject("data") ?: JSONObject()
        val meJson = boot.optJSONObject("me") ?: JSONObject()
        val me = meJson.toMeInfo()
        val bots = mapBots(data)
        val groups = mapGroups(data, bots)
        val features = mapFeatures(data)
        val messages = mapMessages(data)

        val trend = mapTrend(msgStats, data)
        val details = mapBotDetails(data)
        val signin = mapSignin(data)
        val aiSettings = mapAiSettings(data)
        val aiLogs = mapAiLogs(data)

        // The license counters default to figures taken from the mapped groups. For example, three
        // groups with two enabled give groupCount 3 and activeCount 2 unless the server sends its
        // own values.
        val license = run {
            val licenseJson = data.optJSONObject("license") ?: JSONObject()
            LicenseSummary(
                label = licenseJson.str("label").ifBlank { "按群授权" },
                expireText = licenseJson.str("expireText").ifBlank { "按群授权" },
                daysLeft = licenseJson.optInt("daysLeft", 0),
                permanent = licenseJson.optBoolean("permanent", false),
                groupCount = licenseJson.optInt("groupCount", groups.size),
                activeCount = licenseJson.optInt("activeCount", groups.count { it.enabled }),
                soonCount = licenseJson.optInt("soonCount", groups.count { it.expiringSoon }),
                expiredCount = licenseJson.optInt("expiredCount", 0),
                permanentCount = licenseJson.optInt("permanentCount", 0),
            )
        }

        // When the statistics object has a "sum" block, today's count is active plus passive from
        // it. Otherwise it is the sum of each bot's msgToday.
        val sum = msgStats?.optJSONObject("sum")
        val todayMessages = when {
            sum != null -> sum.optInt("todayActive", 0) + sum.optInt("todayPassive", 0)
            else -> bots.sumOf { it.first.messagesToday }
        }
        // The Elvis fallback only applies when "sum" is absent. If "sum" exists but has no
        // "total", the total is 0 rather than the length of the message array.
        val totalMessages = sum?.optInt("total", 0)
            ?: (data.optJSONArray("messages")?.length() ?: 0)
        // Counts handled messages across the whole messages array, not just the six that
        // mapMessages keeps.
        val handledMessages = run {
            val arr = data.optJSONArray("messages")
            var n = 0
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    if (m.optBoolean("handled", false)) n++
                }
            }
            n
        }
        // The handled count comes from the array while the total may come from the stats, so the
        // ratio can exceed 1 and is clamped. For example, 3 handled out of 4 gives 0.75. With no
        // messages the rate reads as 1.
        val processRate = if (totalMessages > 0) {
            (handledMessages.toFloat() / totalMessages).coerceIn(0f, 1f)
        } else {
            1f
        }

        val server = data.optJSONObject("server") ?: JSONObject()
        val settings = data.optJSONObject("settings") ?: JSONObject()

        return BootSnapshot(
            raw = data,
            me = me,
            bots = bots.map { it.first },
            botDetails = details,
            groups = groups,
            features = features,
            messages = messages,
            trend = trend,
            signinConfigs = signin,
            aiSettings = aiSettings,
            aiLogs = aiLogs,
            license = license,
            licenseGroups = ExtraMappers.licenseGroups(JSONObject().put("license", data.optJSONObject("license") ?: JSONObject())),
            cardLogs = ExtraMappers.cardLogs(data),
            siteName = settings.str("siteName").ifBlank { "QQ群管后台" },
            phpVersion = server.str("php").ifBlank { "-" },
            serverTime = server.str("time"),
            version = statusVersion.ifBlank { "5.16.0" },
            processRate = processRate,
            todayMessages = todayMessages,
            onlineBots = details.count { it.online },
            totalBots = details.size,
            handledMessages = handledMessages,
            totalMessages = totalMessages,
        )
    }

    /**
     * Each bot is paired with its raw id string so mapGroups can resolve a group's botId to a
     * name. The uin falls back from qq to appId to the id. Bots on the "official" platform are
     * always reported online, whatever their "online" flag says.
     */
    private fun mapBots(data: JSONObject): List<Pair<BotInfo, String>> {
        val arr = data.optJSONArray("bots") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                val id = b.any("id")
                val platform = b.str("platform")
                add(
                    BotInfo(
                        name = b.str("nick").ifBlank { "机器人 $id" },
                        uin = b.str("qq").ifBlank { b.str("appId") }.ifBlank { id },
                        online = if (platform == "official") true else b.optBoolean("online", false),
                        protocolAddress = b.str("endpoint")
                            .ifBlank { b.str("apiBase") }
                            .ifBlank { if (platform == "official") "QQ 开放平台 Webhook" else "OneBot v11" },
                        messagesToday = b.optInt("msgToday", 0),
                        uptime = b.str("uptime").ifBlank { "-" },
                    ) to id,
                )
            }
        }
    }

    /**
     * Parses the same "bots" array as mapBots but keeps every raw field. Null entries are skipped,
     * so the result can be shorter than the array.
     */
    private fun mapBotDetails(data: JSONObject): List<BotDetail> {
        val arr = data.optJSONArray("bots") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val b = arr.optJSONObject(i) ?: continue
                val platform = b.str("platform")
                add(
                    BotDetail(
                        id = b.any("id"),
                        nick = b.str("nick").ifBlank { "机器人" },
                        qq = b.str("qq"),
                        appId = b.str("appId"),
                        platform = platform,
                        endpoint = b.str("endpoint"),
                        apiBase = b.str("apiBase"),
                        online = if (platform == "official") true else b.optBoolean("online", false),
                        enabled = b.optBoolean("enabled", false),
                        msgToday = b.optInt("msgToday", 0),
                        totalMsg = b.optInt("totalMsg", 0),
                        uptime = b.str("uptime").ifBlank { "-" },
                        avatar = b.str("avatar"),
                    ),
                )
            }
        }
    }

    /**
     * Groups with a blank "no" are dropped, because the number serves as both the id and the
     * number. If two bots share an id, associate keeps the later one's name.
     */
    private fun mapGroups(data: JSONObject, bots: List<Pair<BotInfo, String>>): List<GroupInfo> {
        val arr = data.optJSONArray("groups") ?: return emptyList()
        val botNames = bots.associate { (bot, id) -> id to bot.name }
        return buildList {
            for (i in 0 until arr.length()) {
                val g = arr.optJSONObject(i) ?: continue
                val no = g.str("no")
                if (no.isBlank()) continue
                // expireInfo returns the formatted date and whether the group expires within a
                // week. These fill expireDate and expiringSoon.
                val expire = expireInfo(g.opt("expireAt"))
                add(
                    GroupInfo(
                        id = no,
                        name = g.str("name").ifBlank { "群 $no" },
                        number = no,
                        avatarIndex = paletteIndex(no),
                        memberCount = g.optInt("count", 0),
                        botName = botNames[g.any("botId")] ?: "未绑定",
                        expireDate = expire.first,
                        enabled = g.optBoolean("enabled", false),
                        expiringSoon = expire.second,
                        avatarUrl = g.str("avatar"),
                    ),
                )
            }
        }
    }

    /**
     * Always yields one feature per entry in FeatureKeys.ORDER, in that order, even when the
     * server sends no plugins. Plugin objects are indexed by "key", and a later duplicate replaces
     * an earlier one.
     */
    private fun mapFeatures(data: JSONObject): List<FeatureInfo> {
        val plugins = data.optJSONArray("plugins")
        val byKey = mutableMapOf<String, JSONObject>()
        if (plugins != null) {
            for (i in 0 until plugins.length()) {
                val p = plugins.optJSONObject(i) ?: continue
                byKey[p.str("key")] = p
            }
        }
        return FeatureKeys.ORDER.mapIndexed { i, key ->
            val p = byKey[key]
            // FALLBACK and EMOJI are read by the same position i as ORDER, so they must line up
            // with it entry for entry.
            val fallback = FeatureKeys.FALLBACK[i]
            val collection = FeatureKeys.COLLECTION[key].orEmpty()
            val rows = data.optJSONArray(collection)
            var groupCount = 0
            var hasRows = false
            // A row counts unless it is explicitly disabled. Group numbers are de-duplicated, so
            // enabled rows for groups 1001, 1001 and 1002 give a groupCount of 2.
            if (rows != null) {
                val seen = mutableSetOf<String>()
                for (j in 0 until rows.length()) {
                    val row = rows.optJSONObject(j) ?: continue
                    if (row.optBoolean("enabled", true)) {
                        hasRows = true
                        val groupNo = row.str("groupNo")
                        if (groupNo.isNotBlank()) seen.add(groupNo)
                    }
                }
                groupCount = seen.size
            }
            // Server-supplied name, description and icon win only when they are not blank. Without
            // a plugin entry, or without its "enabled" flag, a feature counts as enabled when it
            // has any enabled rows.
            FeatureInfo(
                id = key,
                name = p?.str("name")?.takeIf { it.isNotBlank() } ?: fallback.second,
                description = p?.str("desc")?.takeIf { it.isNotBlank() } ?: fallback.third,
                emoji = p?.str("icon")?.takeIf { it.isNotBlank() } ?: FeatureKeys.EMOJI[i],
                tintIndex = i,
                enabled = p?.optBoolean("enabled", hasRows) ?: hasRows,
                enabledGroupCount = groupCount,
                online = hasRows,
            )
        }
    }

    /**
     * Keeps at most the first six array entries. Null entries among them are skipped rather than
     * replaced, so fewer than six may appear.
     */
    private fun mapMessages(data: JSONObject): List<MessageInfo> {
        val arr = data.optJSONArray("messages") ?: return emptyList()
        return buildList {
            val limit = minOf(arr.length(), 6)
            for (i in 0 until limit) {
                val m = arr.optJSONObject(i) ?: continue
                add(
                    MessageInfo(
                        id = m.any("id"),
                        groupName = m.str("group").ifBlank { m.str("groupNo") }.ifBlank { "群消息" },
                        sender = m.str("from").ifBlank { "系统" },
                        content = m.str("content")
                            .replace(Regex("<@[^>]*>"), "")
                            .trim()
                            .ifBlank { "（空消息）" },
                        time = m.str("time").let { t ->
                            when {
                                // A timestamp of at least 16 characters in "yyyy-MM-dd HH:mm…"
                                // form yields its HH:mm part. A shorter non-blank value keeps its
                                // first five characters.
                                t.length >= 16 -> t.substring(11, 16)
                                t.isNotBlank() -> t.take(5)
                                else -> ""
                            }
                        }.ifBlank { "--:--" },
                        avatarIndex = paletteIndex(m.str("from")),
                        groupNo = m.str("groupNo").ifBlank { m.str("group") },
                        avatar = m.str("avatar").ifBlank { m.str("groupAvatar") },
                    ),
                )
            }
        }
    }

    /**
     * Always returns exactly seven points. The last seven days of the statistics come first;
     * otherwise the first seven entries of settings.trend; otherwise seven zero points labelled D1
     * to D7.
     */
    private fun mapTrend(msgStats: JSONObject?, data: JSONObject): List<TrendPoint> {
        val days = msgStats?.optJSONArray("days")
        val points = buildList {
            if (days != null) {
                // Takes the newest seven days. With ten days, indices 3 to 9 are used. With three
                // days, points D4 to D7 are padded in as zeros.
                val takeFrom = maxOf(0, days.length() - 7)
                for (i in takeFrom until days.length()) {
                    val d = days.optJSONObject(i) ?: continue
                    // Without a label, the last five characters of the date are used, for example
                    // the MM-dd part of a yyyy-MM-dd date.
                    val label = d.str("label").ifBlank { d.str("date").takeLast(5) }
                    val v = d.optInt("active", 0) + d.optInt("passive", 0)
                    add(TrendPoint(label, v))
                }
            }
        }
        // If "days" exists but every entry is null, points stays empty and the settings trend is
        // tried instead.
        if (points.isNotEmpty()) {
            return List(7) { i -> points.getOrElse(i) { TrendPoint("D${i + 1}", 0) } }
        }
        val trendJson = data.optJSONObject("settings")?.optJSONArray("trend")
        if (trendJson != null) {
            val parsed = buildList {
                for (i in 0 until minOf(trendJson.length(), 7)) {
                    val d = trendJson.optJSONObject(i) ?: continue
                    add(
                        TrendPoint(
                            day = d.str("label").ifBlank { "D${i + 1}" },
                            count = d.optInt("count", 0),
                        ),
                    )
                }
            }
            if (parsed.isNotEmpty()) {
                return List(7) { i -> parsed.getOrElse(i) { TrendPoint("D${i + 1}", 0) } }
            }
        }
        return List(7) { i -> TrendPoint("D${i + 1}", 0) }
    }

    /**
     * Missing numeric fields fall back to 5 points, a bonus of 2 and a 3-day streak threshold. A
     * missing "enabled" counts as enabled.
     */
    private fun mapSignin(data: JSONObject): List<SigninConfig> {
        val arr = data.optJSONArray("signin") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val s = arr.optJSONObject(i) ?: continue
                add(
                    SigninConfig(
                        id = s.any("id"),
                        groupNo = s.str("groupNo"),
                        enabled = s.optBoolean("enabled", true),
                        keyword = s.str("keyword"),
                        points = s.optInt("points", 5),
                        streakBonus = s.optInt("streakBonus", 2),
                        bonusText = s.str("bonusText"),
                        streakBonusDays = s.optInt("streakBonusDays", 3),
                    ),
                )
            }
        }
    }

    /**
     * Without an "aiSettings" object, the default AiSettings instance is returned. Otherwise each
     * field is read from its "ai"-prefixed key, and the trigger falls back to "at".
     */
    private fun mapAiSettings(data: JSONObject): AiSettings {
        val a = data.optJSONObject("aiSettings") ?: return AiSettings()
        return AiSettings(
            enabled = a.optBoolean("aiEnabled", false),
            provider = a.str("aiProvider"),
            model = a.str("aiModel"),
            apiBase = a.str("aiApiBase"),
            apiKey = a.str("aiApiKey"),
            systemPrompt = a.str("aiSystemPrompt"),
            trigger = a.str("aiTrigger").ifBlank { "at" },
            prefix = a.str("aiPrefix"),
            maxTokens = a.optInt("aiMaxTokens", 500),
            temperature = a.optDouble("aiTemperature", 0.7),
            context = a.optInt("aiContext", 6),
            dailyLimit = a.optInt("aiDailyLimit", 200),
        )
    }

    /**
     * Like mapMessages, only the first six entries are read. The time is cut to HH:mm only when it
     * is at least 16 characters long and is otherwise kept as sent.
     */
    private fun mapAiLogs(data: JSONObject): List<AiLog> {
        val arr = data.optJSONArray("aiLogs") ?: return emptyList()
        return buildList {
            for (i in 0 until minOf(arr.length(), 6)) {
                val l = arr.optJSONObject(i) ?: continue
                val time = l.str("time").let {
                    when {
                        it.length >= 16 -> it.substring(11, 16)
                        else -> it
                    }
                }
                add(
                    AiLog(
                        time = time,
                        nick = l.str("nick").ifBlank { "群成员" },
                        groupNo = l.str("groupNo"),
                        ask = l.str("ask"),
                        reply = l.str("reply"),
                        status = l.str("status"),
                    ),
                )
            }
        }
    }

    /**
     * Accepts a number or a numeric string. Anything else, an unparsable string, zero or a
     * negative value is treated as a permanent license that is never expiring soon.
     */
    private fun expireInfo(raw: Any?): Pair<String, Boolean> {
        val expireTs = when (raw) {
            is Number -> raw.toLong()
            is String -> raw.toLongOrNull() ?: 0L
            else -> 0L
        }
        if (expireTs <= 0L) return "永久授权" to false
        // Small values are seconds, larger ones already milliseconds.
        val ms = if (expireTs < 100_000_000_000L) expireTs * 1000 else expireTs
        // A new formatter is built on each call. It formats in the device's default time zone.
        val text = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ms))
        // Integer division truncates toward zero. An expiry 7.9 days away gives 7 and counts as
        // soon, and one already passed by less than a day gives 0 and still counts. Anything more
        // than a day past is negative and does not count.
        val days = (ms - System.currentTimeMillis()) / 86_400_000L
        return text to (days in 0..7)
    }

    /**
     * Missing keys and JSON null both become an empty string. Other values go through toString, so
     * the number 123 becomes "123", which lets numeric ids be compared as text.
     */
    private fun JSONObject.str(key: String): String =
        opt(key)?.takeIf { it != JSONObject.NULL }?.toString().orEmpty()

    private fun JSONObject.any(key: String): String = str(key)
}
