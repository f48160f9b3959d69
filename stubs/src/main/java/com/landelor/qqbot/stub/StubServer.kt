// 测试与演示用的后端替身（stand-in back end）：HTTP 服务 + 内存状态，不随应用发布。
package com.landelor.qqbot.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 后端替身：127.0.0.1 上的 HTTP 服务，状态全在 [db]（由 seed JSON 解析而来）。
 *
 * 线上格式（与 data/ApiClient 一致）：
 * - 动作：`POST /api.php`，body 为 `{"action": "...", ...payload}`，会话 token 放在请求头
 *   `Authorization: Bearer <token>`。其它 POST 地址（如 `/qqapp.php`）按 `"qqapp.php:<action>"` 注册。
 * - 成功：HTTP 200，handler 返回的对象（没有 "ok" 时补 `"ok": true`）。
 * - 失败：HTTP code（400/401/403/404/500），body `{"ok": false, "code": code, "msg": "..."}`；
 *   authed 动作没有有效 token 时服务自己回 401。
 *
 * 注册：
 * - [handle]`(action, authed) { req -> JSONObject }` 注册一个动作；[fail] 抛出错误回复。
 * - [page]`(path) { query -> String }` 注册一个 GET 地址，path 不含 host，例如
 *   `"/redesign/update.json"`、`"/redesign/splash.php"`、`"/news/"`；path 以星号结尾时按前缀匹配
 *   （如 "/news/" 加星号，匹配所有文章页）；
 *   返回文本（JSON 或 HTML）。查询参数以 Map 给出，前缀匹配时整段路径在 `query["path"]`。
 * - 各领域在自己的 `<Area>Actions.kt` 里写 `internal fun StubServer.registerX()`，并在下面 init 里加一行。
 *
 * 会话：`db.sessions` 为 token -> user；`db.accounts` 为账号数组（user/pass/role/...）。
 * [log] 记录替身“发出”的短信/邮件验证码等（同时打印到 stdout），测试从中读取。
 */
class StubServer(seedJson: String) {
    val db: JSONObject = JSONObject(seedJson)
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    private val actions = HashMap<String, Pair<Boolean, (Req) -> JSONObject>>()
    private val pages = LinkedHashMap<String, (Map<String, String>) -> String>()
    private var http: HttpServer? = null

    init {
        // 注册表：每个领域一行
        registerCore()
        registerAdmin()
        registerPay()
        registerGroups()
        registerFeatures()
        registerChannels()
        registerAccount()
        registerTools()
        registerBots()
    }

    fun handle(action: String, authed: Boolean = true, fn: (Req) -> JSONObject) { actions[action] = authed to fn }

    fun page(path: String, fn: (query: Map<String, String>) -> String) { pages[path] = fn }

    /** 记录一条“发出”的消息（验证码等）。 */
    fun send(msg: String) { log.add(msg); println("[stub] $msg") }

    /** 账号数组里 user 为 [user] 的对象。 */
    fun account(user: String): JSONObject? {
        val arr = db.optJSONArray("accounts") ?: return null
        return (0 until arr.length()).map { arr.getJSONObject(it) }.firstOrNull { it.optString("user") == user }
    }

    /** 为 [user] 新建会话，返回 token。 */
    fun newToken(user: String): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        obj("sessions").put(token, user)
        return token
    }

    /** db 里的顶层对象 / 数组，缺失时创建。 */
    fun obj(key: String): JSONObject = db.optJSONObject(key) ?: JSONObject().also { db.put(key, it) }
    fun arr(key: String): JSONArray = db.optJSONArray(key) ?: JSONArray().also { db.put(key, it) }

    fun start(port: Int = 0): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { ex -> try { serve(ex) } catch (e: Exception) { e.printStackTrace() } finally { ex.close() } }
        s.start()
        http = s
        return s.address.port
    }

    fun stop() { http?.stop(0); http = null }

    private fun serve(ex: HttpExchange) {
        val startNs = System.nanoTime()
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (ex.requestMethod == "GET") {
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.contains('=') }
                .associate { it.substringBefore('=').dec() to it.substringAfter('=').dec() } + ("path" to path)
            val fn = pages[path] ?: pages.entries.firstOrNull { it.key.endsWith("*") && path.startsWith(it.key.dropLast(1)) }?.value
            if (fn == null) return reply(ex, 404, "not found", "text/plain")
            val text = synchronized(this) { fn(query) }
            return reply(ex, 200, text, if (text.trimStart().startsWith("{") || text.trimStart().startsWith("[")) "application/json" else "text/html")
        }
        val out = try {
            val json = if (body.isBlank()) JSONObject() else JSONObject(body)
            val action = json.optString("action")
            val key = if (path.endsWith("/api.php")) action else path.substringAfterLast('/') + ":" + action
            val (authed, fn) = actions[key] ?: throw StubError(404, "未知动作: $key")
            val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
            synchronized(this) {
                // 只读预览中：以被预览的账号作答，并拒绝写动作（ToolActions.kt）
                val user = viewAsUser(token, action) ?: db.optJSONObject("sessions")?.optString(token, "").orEmpty()
                val acc = if (token.isBlank() || user.isBlank()) null else account(user)
                if (authed && acc == null) fail("登录已失效，请重新登录", 401)
                fn(Req(this, action, json, acc, token, ex, startNs)).also { if (!it.has("ok")) it.put("ok", true) }
            }
        } catch (e: StubError) {
            return reply(ex, e.code, JSONObject().put("ok", false).put("code", e.code).put("msg", e.message).toString())
        } catch (e: Exception) {
            return reply(ex, 500, JSONObject().put("ok", false).put("code", 500).put("msg", e.toString()).toString())
        }
        reply(ex, 200, out.toString())
    }

    private fun reply(ex: HttpExchange, code: Int, text: String, type: String = "application/json") {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun String.dec() = URLDecoder.decode(this, "UTF-8")
}

/**
 * 一次动作请求：[body] 为 App 发来的 payload，[account] 为当前登录账号在 db 里的对象（无有效 token 时为 null），
 * [http] 为这次 HTTP 交换（来源地址、请求头），[startNs] 为收到请求的时刻。
 */
class Req(val server: StubServer, val action: String, val body: JSONObject, val account: JSONObject?, val token: String = "",
          val http: HttpExchange? = null, private val startNs: Long = System.nanoTime()) {
    /** 从收到请求到此刻的实测毫秒数。 */
    val elapsedMs: Long get() = (System.nanoTime() - startNs) / 1_000_000
    /** 当前账号（authed 动作里必有）。 */
    val me: JSONObject get() = account ?: fail("登录已失效，请重新登录", 401)
    val isAdmin: Boolean get() = account?.optString("role") == "admin"
    /** 非管理员回 403。 */
    fun requireAdmin() { if (!isAdmin) fail("无权限", 403) }
}

class StubError(val code: Int, message: String) : RuntimeException(message)

fun fail(msg: String, code: Int = 400): Nothing = throw StubError(code, msg)
