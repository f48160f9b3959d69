/*
 * Turns backend JSON replies for WECOM and wx bindings, group pickers, logs, crypto and
 * connectivity self-checks, list entries, view-as users and group grants into DTOs. Each function
 * takes the decoded root object, reads one nested object or array with optX defaults and the local
 * str helper, and returns a new DTO or list. Array items that are not objects are skipped rather
 * than raising errors. The wx functions reuse the WECOM types by mapping the room key onto chatid.
 * The self-check parsers share checkItems and counts. No state is kept between calls.
 */
package com.landelor.qqbot.data

import org.json.JSONObject

/// 后端扩展：WECOM / 微信对接 / 日志 / 自检 等的只读 JSON→DTO 解析。仅做解析，不含状态。
/// 解析走 optX 容错（缺字段不崩）。
object BackendV564 {

    /** 取字符串字段，缺失或值为 "null" 时返回空串 */
    private fun JSONObject.str(k: String) = optString(k, "").let { if (it == "null") "" else it }

    /** WECOM conf */
    fun wecomConf(root: JSONObject): WecomConfInfo {
        // A missing conf object becomes an empty one, so the result is a disabled, empty config
        // rather than an exception.
        val j = root.optJSONObject("conf") ?: JSONObject()
        val binds = buildList {
            val a = j.optJSONArray("binds")
            if (a != null) for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                // Each bind pairs a chatid with a groupNo, and entries that are not objects are
                // skipped.
                add(WecomBindInfo(chatid = o.str("chatid"), groupNo = o.str("groupNo")))
            }
        }
        // A blank replyMode defaults to "stream". Every other field falls back to false or an
        // empty string.
        return WecomConfInfo(
            enabled = j.optBoolean("enabled", false),
            hasToken = j.optBoolean("hasToken", false),
            configured = j.optBoolean("configured", false),
            corpId = j.str("corpId"),
            cbToken = j.str("cbToken"),
            aesKey = j.str("aesKey"),
            replyMode = j.str("replyMode").ifBlank { "stream" },
            binds = binds,
            lastVerifyAt = j.str("lastVerifyAt"),
            lastPushAt = j.str("lastPushAt"),
            createdAt = j.str("createdAt"),
            updatedAt = j.str("updatedAt")
        )
    }

    /** WECOM grants 列表 */
    fun wecomGrants(root: JSONObject): List<WecomGrantInfo> = buildList {
        // Grants are read from the root, not from conf. raw keeps the source JSONObject so that
        // fields the DTO does not map are still reachable.
        val a = root.optJSONArray("grants")
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            add(
                WecomGrantInfo(
                    chatid = o.str("chatid"), groupNo = o.str("groupNo"),
                    active = o.optBoolean("active", false), permanent = o.optBoolean("permanent", false),
                    expireAt = o.optLong("expireAt", 0L), expireText = o.str("expireText"),
                    daysLeft = o.optInt("daysLeft", 0), source = o.str("source"), raw = o
                )
            )
        }
    }

    /** WECOM groups 列表（同 groupOptions） */
    fun wecomGroups(root: JSONObject): List<Pair<String, String>> = groupOptions(root)

    /** groups 列表（用于授权群号下拉，返回 Pair(no,name)） */
    fun groupOptions(root: JSONObject): List<Pair<String, String>> = buildList {
        val a = root.optJSONArray("groups")
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // Entries with a blank "no" are dropped, and a blank name falls back to the number, so
            // {"no":"123"} becomes ("123", "123").
            val no = o.str("no"); if (no.isBlank()) continue
            val nm = o.str("name").ifBlank { no }
            add(no to nm)
        }
    }

    /** 微信对接 binds（字段名 room，映射到 WecomBindInfo.chatid） */
    fun wxBinds(root: JSONObject): List<WecomBindInfo> = buildList {
        // Reads binds under conf as wecomConf does, but takes the id from room and also fills
        // name, which wecomConf leaves at its default.
        val conf = root.optJSONObject("conf") ?: JSONObject()
        val a = conf.optJSONArray("binds")
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            add(WecomBindInfo(chatid = o.str("room"), groupNo = o.str("groupNo"), name = o.str("name")))
        }
    }

    /** 微信对接 conf */
    fun wxConf(root: JSONObject): WxConfInfo {
        // A missing conf gives enabled and hasToken false, while endpoint and token can still be
        // filled from the root.
        val j = root.optJSONObject("conf") ?: JSONObject()
        // riskAccepted is true only when riskAcceptedAt is non-blank. endpoint and token are read
        // from the root, not from conf.
        return WxConfInfo(
            enabled = j.optBoolean("enabled", false),
            hasToken = j.optBoolean("hasToken", false),
            riskAccepted = j.str("riskAcceptedAt").isNotBlank(),
            endpoint = root.str("endpoint"),
            token = root.str("token"),
            updatedAt = j.str("updatedAt")
        )
    }

    /** 微信授权 grants（字段名 room，映射到通用 WecomGrantInfo.chatid） */
    fun wxGrants(root: JSONObject): List<WecomGrantInfo> = buildList {
        // Same as wecomGrants except the id key is room. The value lands in chatid, so both grant
        // lists share WecomGrantInfo.
        val a = root.optJSONArray("grants")
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            add(
                WecomGrantInfo(
                    chatid = o.str("room"), groupNo = o.str("groupNo"),
                    active = o.optBoolean("active", false), permanent = o.optBoolean("permanent", false),
                    expireAt = o.optLong("expireAt", 0L), expireText = o.str("expireText"),
                    daysLeft = o.optInt("daysLeft", 0), source = o.str("source"), raw = o
                )
            )
        }
    }

    /** 通用日志列表：按 key 取对象数组（默认 logs） */
    fun logs(root: JSONObject, key: String = "logs"): List<JSONObject> = buildList {
        // The key parameter lets one helper read any array of log objects. Items come back as raw
        // JSONObjects with no field mapping, and non-objects are skipped.
        val a = root.optJSONArray(key)
        if (a != null) for (i in 0 until a.length()) a.optJSONObject(i)?.let { add(it) }
    }

    /** 加解密自检结果 */
    fun cryptoTest(root: JSONObject): WecryptoTestInfo = WecryptoTestInfo(
        sign = root.optBoolean("sign", false),
        encrypt = root.optBoolean("encrypt", false),
        decrypt = root.optBoolean("decrypt", false),
        replyPackage = root.optBoolean("replyPackage", false),
        msg = root.str("msg")
    )

    /** 自检共用 items（含 fix/act） */
    fun checkItems(root: JSONObject): List<BackendCheckItem> = buildList {
        // Every field is a string, so a missing fix or act reads as an empty string rather than
        // null.
        val a = root.optJSONArray("items")
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            add(
                BackendCheckItem(
                    key = o.str("key"), title = o.str("title"), level = o.str("level"),
                    detail = o.str("detail"), fix = o.str("fix"), act = o.str("act")
                )
            )
        }
    }

    /** counts 通用 */
    fun counts(root: JSONObject): CheckCounts =
        root.optJSONObject("counts")
            ?.let { CheckCounts(it.optInt("ok", 0), it.optInt("warn", 0), it.optInt("fail", 0)) }
            ?: CheckCounts()

    /** WECOM 自检（verdict/summary/counts + items） */
    fun wecomSelfCheck(root: JSONObject): WecomSelfCheckInfo = WecomSelfCheckInfo(
        items = checkItems(root),
        verdict = root.str("verdict"),
        summary = root.str("summary"),
        counts = counts(root)
    )

    /** 连通性自检（含 ips / hookUrl / cronUrl） */
    fun connCheck(root: JSONObject): ConnCheckInfo {
        // A missing ips object yields empty strings and synced false. Verdict, summary, counts and
        // items are read from the same root through the shared helpers.
        val ip = root.optJSONObject("ips") ?: JSONObject()
        return ConnCheckInfo(
            verdict = root.str("verdict"),
            summary = root.str("summary"),
            counts = counts(root),
            items = checkItems(root),
            ips = ConnCheckIps(
                client = ip.str("client"), report = ip.str("report"),
                resolved = ip.str("resolved"), host = ip.str("host"),
                port = ip.str("port"), reportAt = ip.str("reportAt"),
                synced = ip.optBoolean("synced", false)
            ),
            hookUrl = root.str("hookUrl"),
            cronUrl = root.str("cronUrl")
        )
    }

    /** list → GblEntryInfo 列表 */
    fun gblEntries(root: JSONObject): List<GblEntryInfo> = buildList {
        // Reads the list array, and raw keeps each source object next to the mapped fields.
        val a = root.optJSONArray("list")
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            add(
                GblEntryInfo(
                    id = o.str("id"), state = o.str("state"), qq = o.str("qq"), nickname = o.str("nickname"),
                    groupNo = o.str("groupNo"), reason = o.str("reason"),
                    by = o.str("by"), time = o.str("time"), raw = o
                )
            )
        }
    }

    /** 查看身份 · 当前会话 */
    fun viewAs(j: JSONObject): ViewAsInfo =
        ViewAsInfo(j.optBoolean("active", false), j.str("user"), j.str("name"))

    /** users → 可选用户（过滤 admin） */
    fun viewAsUsers(rawData: JSONObject): List<ViewAsUser> = buildList {
        // A user is kept only with a non-blank id and a role other than admin, so admin rows and
        // rows without an id never appear.
        val a = rawData.optJSONArray("users")
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // A blank id drops the entry before its role is checked.
            val id = o.str("id"); if (id.isBlank()) continue
            if (o.str("role") == "admin") continue  // 跳过管理员
            add(
                ViewAsUser(
                    id = id, user = o.str("user"), name = o.str("name"),
                    role = o.str("role"), enabled = o.optBoolean("enabled", false), proxy = o.optBoolean("proxy", false)
                )
            )
        }
    }

    /** 按 key 取群授权视图列表 */
    fun grantViews(rawData: JSONObject, key: String): List<GroupGrantView> = buildList {
        // The caller passes the array key, so one parser serves every grant list with this shape.
        val a = rawData.optJSONArray(key)
        if (a != null) for (i in 0 until a.length()) {
            val o = a.optJSONObject(i) ?: continue
            // Unlike groupOptions, entries with a blank "no" are kept. A blank name falls back to
            // "no", so {"no":"8"} gets the name "8".
            val no = o.str("no")
            add(
                GroupGrantView(
                    no = no, name = o.str("name").ifBlank { o.str("no") },
                    active = o.optBoolean("active", false), effective = o.optBoolean("effective", false),
                    permanent = o.optBoolean("permanent", false), expireAt = o.optLong("expireAt", 0L),
                    expireText = o.str("expireText"), daysLeft = o.optInt("daysLeft", 0),
                    legacy = o.optBoolean("legacy", false), source = o.str("source"), mode = o.str("mode")
                )
            )
        }
    }
}
