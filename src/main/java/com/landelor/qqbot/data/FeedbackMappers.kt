/*
 * Maps a feedback JSON response to FeedbackItem values: findArray locates the array across several
 * accepted layouts, list converts each object element, and fbStr reads fields as text so absent
 * keys become empty strings.
 */
package com.landelor.qqbot.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 反馈 JSON → 领域对象映射，解析容错。
 */
object FeedbackMappers {

    /** 同时兼容顶层 `{list:[]}` / `{data:{list:[]}}` / `{data:{feedbacks:[]}}`。 */
    fun list(json: JSONObject): List<FeedbackItem> {
        val arr = findArray(json) ?: return emptyList()
        // Non-object elements are dropped, so the result can be shorter than the array.
        return (0 until arr.length()).mapNotNull { i ->
            arr.optJSONObject(i)?.let { o ->
                FeedbackItem(
                    id = fbStr(o, "id"),
                    user = fbStr(o, "user"),
                    name = fbStr(o, "name"),
                    type = fbStr(o, "type"),
                    content = fbStr(o, "content"),
                    contact = fbStr(o, "contact"),
                    status = fbStr(o, "status").ifBlank { "pending" },
                    reply = fbStr(o, "reply"),
                    createdAt = fbStr(o, "createdAt"),
                    updatedAt = fbStr(o, "updatedAt"),
                    replyAt = fbStr(o, "replyAt"),
                    replyBy = fbStr(o, "replyBy"),
                )
            }
        }
    }

    private fun findArray(json: JSONObject): JSONArray? {
        json.optJSONArray("list")?.let { return it }
        // data is tried before a top-level feedbacks; each may be the array itself or an object
        // wrapping one.
        for (key in listOf("data", "feedbacks")) {
            json.opt(key)?.let { v ->
                when (v) {
                    is JSONArray -> return v
                    is JSONObject -> {
                        // Inside a wrapper, list beats feedbacks, then items.
                        v.optJSONArray("list")?.let { return it }
                        v.optJSONArray("feedbacks")?.let { return it }
                        v.optJSONArray("items")?.let { return it }
                    }
                    else -> Unit
                }
            }
        }
        return null
    }

    private fun fbStr(obj: JSONObject, key: String): String {
        val v = obj.opt(key) ?: return ""
        // JSON null yields an empty string, not "null"; numbers become their text, e.g. 42 → "42".
        if (v == JSONObject.NULL) return ""
        return v.toString()
    }
}
