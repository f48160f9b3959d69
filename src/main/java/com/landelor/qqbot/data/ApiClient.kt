/*
 * Sends HTTP requests through HttpURLConnection on the IO dispatcher and turns failures into
 * ApiException. Instance calls read the token from the supplied function on every request, then go
 * through the companion's post. fetchText and fetchImage are static GET helpers. Every path opens
 * its connection through open, which applies rebase and the timeouts. IO errors map to code 0,
 * which sets them apart from HTTP or server codes.
 */
package com.landelor.qqbot.data

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 底层 HTTP 客户端。
 *
 * 动作统一 POST 到 [ApiEndpoints.API]：body 为 `{"action": ..., ...payload}`，会话 token 放在
 * `Authorization: Bearer` 头里。回复为 JSON；HTTP 状态 >= 400 或 `"ok": false` 时抛
 * [ApiException]（code 取回复的 "code"，否则 HTTP 状态；message 取 "msg"），401 表示会话已失效。
 * 成功时原样返回回复对象，由 data/ 的映射器解析。
 *
 * 系统属性 `qqbot.baseUrl`（如 `http://127.0.0.1:8080`）设置后，[ApiEndpoints.BASE] 与
 * `https://service.example` 开头的地址都改指向它（保留路径）；未设置时用代码里的地址。
 */
class ApiClient(private val token: () -> String) {

    /** [withSession] 为 true 时要求已有 token，没有则直接按 401 处理。 */
    suspend fun call(
        action: String,
        payload: JSONObject? = null,
        readTimeoutMs: Int = READ_TIMEOUT_MS,
        withSession: Boolean = false,
    ): JSONObject {
        // The token is read once per call, so a session change takes effect on the next request.
        val t = token()
        if (withSession && t.isBlank()) throw ApiException(401, "登录已失效，请重新登录")
        // Re-parsing the payload text makes a copy, so adding "action" leaves the caller's object
        // unchanged. An "action" key already in the payload is overwritten.
        val body = JSONObject(payload?.toString() ?: "{}").put("action", action)
        return post(ApiEndpoints.API, body, t, readTimeoutMs)
    }

    /** 独立端点（如 QQ 应用页），body 原样发送。 */
    suspend fun callEndpoint(url: String, body: JSONObject): JSONObject = post(url, body, token(), READ_TIMEOUT_MS)

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        internal const val READ_TIMEOUT_MS = 15_000
        private const val SERVICE_BASE = "https://service.example"

        /** 按 `qqbot.baseUrl` 改写地址。 */
        fun rebase(url: String): String {
            val base = System.getProperty("qqbot.baseUrl")?.trimEnd('/')
            if (base.isNullOrBlank()) return url
            // The first matching prefix wins, with BASE checked before SERVICE_BASE. URLs matching
            // neither are returned unchanged.
            return listOf(ApiEndpoints.BASE, SERVICE_BASE).firstOrNull { url.startsWith(it) }
                ?.let { base + url.removePrefix(it) } ?: url
        }

        internal suspend fun post(url: String, body: JSONObject, token: String, readTimeoutMs: Int): JSONObject =
            withContext(Dispatchers.IO) {
                // Only IOException maps to code 0. Other exceptions propagate unchanged.
                val (code, text) = try {
                    open(url, readTimeoutMs).run {
                        requestMethod = "POST"
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        if (token.isNotBlank()) setRequestProperty("Authorization", "Bearer $token")
                        try {
                            // A failed write disconnects here, because read(), which would
                            // otherwise close the connection, is never reached.
                            outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                        } catch (e: IOException) {
                            disconnect()
                            throw e
                        }
                        read()
                    }
                } catch (e: IOException) {
                    throw ApiException(0, "网络连接失败：" + (e.message ?: e.javaClass.simpleName))
                }
                // A non-JSON body keeps the HTTP status as its code. Example: an HTML 502 page
                // gives ApiException(502, server error), while a 200 with non-JSON text gives code
                // 200 and the format message.
                val json = runCatching { JSONObject(text) }.getOrNull()
                    ?: throw ApiException(code, if (code >= 400) "服务器错误（HTTP $code）" else "服务器响应格式错误")
                // A missing "ok" counts as success. Example: HTTP 200 with {"ok":false,"msg":"x"}
                // gives code 400 and message x; HTTP 500 with {"code":7} gives code 7 and the
                // default message naming HTTP 500.
                if (code >= 400 || !json.optBoolean("ok", true)) {
                    throw ApiException(json.optInt("code", if (code >= 400) code else 400), json.optString("msg", "请求失败（HTTP $code）"))
                }
                json
            }

        /** GET 文本（update.json / splash.php / news 页面）；HTTP 失败抛 [ApiException]。 */
        suspend fun fetchText(url: String): String = withContext(Dispatchers.IO) {
            val (code, text) = try {
                open(url, READ_TIMEOUT_MS).read()
            } catch (e: IOException) {
                throw ApiException(0, "网络连接失败：" + (e.message ?: e.javaClass.simpleName))
            }
            // The error body is read but dropped; only the status reaches the message.
            if (code >= 400) throw ApiException(code, "请求失败（HTTP $code）")
            text
        }

        /** 下载图片字节，任何失败都回 null。 */
        suspend fun fetchImage(url: String): ByteArray? = withContext(Dispatchers.IO) {
            // runCatching turns every failure (bad URL, IO, non-2xx) into null. The finally block
            // disconnects in all cases.
            runCatching {
                val c = open(url, READ_TIMEOUT_MS)
                try {
                    if (c.responseCode in 200..299) c.inputStream.use { it.readBytes() } else null
                } finally { c.disconnect() }
            }.getOrNull()
        }

        // openConnection does not connect yet; the request starts on the first access to
        // responseCode or outputStream.
        private fun open(url: String, readTimeoutMs: Int): HttpURLConnection =
            (URL(rebase(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = readTimeoutMs
            }

        /** 读状态码与正文（错误时读 errorStream）。 */
        private fun HttpURLConnection.read(): Pair<Int, String> = try {
            // For status >= 400 the body is in errorStream, which may be null; the text then
            // becomes empty.
            val code = responseCode
            val stream = if (code >= 400) errorStream else inputStream
            code to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally { disconnect() }
    }
}
