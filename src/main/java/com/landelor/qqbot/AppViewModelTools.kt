/*
 * AppViewModel extensions for the admin and feature screens. Nearly all of them build a small
 * JSONObject and send it under a fixed action name through backendCall, returning the raw reply
 * text to the callback. Several are aliases that fix some arguments of another call. The news pair
 * works differently: it fetches HTML directly with ApiClient.fetchText in viewModelScope, parses
 * it with NewsHtmlParser, and writes loading, result and error fields into the shared state
 * through patch.
 */
package com.landelor.qqbot

import androidx.lifecycle.viewModelScope
import com.landelor.qqbot.data.ApiClient
import com.landelor.qqbot.data.ApiEndpoints
import com.landelor.qqbot.data.NewsHtmlParser
import kotlinx.coroutines.launch
import org.json.JSONObject

// ==== 连接自检 / 只读预览 / 跨群黑名单 ====

fun AppViewModel.connSelfcheck(cb: (Boolean, String) -> Unit) = backendCall(true, "conn_selfcheck", JSONObject(), cb)

fun AppViewModel.viewasStatus(cb: (Boolean, String) -> Unit) = backendCall(true, "viewas_status", JSONObject(), cb)

/**
 * viewasStart and viewasEnter send the same viewas_start action. This one names the target under
 * the "user" key; viewasEnter uses "id".
 */
fun AppViewModel.viewasStart(username: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "viewas_start", JSONObject().put("user", username), cb)

/** 按用户 id 进入预览（预览卡片用）。 */
fun AppViewModel.viewasEnter(userId: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "viewas_start", JSONObject().put("id", userId), cb)

fun AppViewModel.viewasStop(cb: (Boolean, String) -> Unit) = backendCall(true, "viewas_stop", JSONObject(), cb)

fun AppViewModel.gblList(cb: (Boolean, String) -> Unit) = backendCall(true, "gbl_list", JSONObject(), cb)

/** [decision]："approve" / "reject"。 */
fun AppViewModel.gblReview(id: String, decision: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "gbl_review", JSONObject().put("id", id).put("decision", decision), cb)

/**
 * Shorthand for gblReview with the decision fixed, so the decision strings live in one place.
 */
fun AppViewModel.gblApprove(id: String, cb: (Boolean, String) -> Unit) = gblReview(id, "approve", cb)

fun AppViewModel.gblReject(id: String, cb: (Boolean, String) -> Unit) = gblReview(id, "reject", cb)

// ==== 游戏播报 ====

fun AppViewModel.gamecastPage(cb: (Boolean, String) -> Unit) = backendCall(true, "gamecast_page", JSONObject(), cb)

fun AppViewModel.gamecastRedeem(code: String, groupNo: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "gamecast_redeem", JSONObject().put("code", code).put("groupNo", groupNo), cb)

/**
 * All three flags and days are sent unchanged. The wrappers below choose the combinations.
 */
fun AppViewModel.gamecastGrantAdmin(groupNo: String, days: Int, permanent: Boolean, revoke: Boolean, cb: (Boolean, String) -> Unit) =
    backendCall(true, "gamecast_grant_admin", JSONObject().put("groupNo", groupNo).put("days", days).put("permanent", permanent).put("revoke", revoke), cb)

/** 管理卡片的开通：0 天即永久。 */
fun AppViewModel.gamecastGroupGrant(groupNo: String, days: Int, cb: (Boolean, String) -> Unit) = gamecastGrantAdmin(groupNo, days, days <= 0, false, cb)

/**
 * Example: gamecastGroupGrant(g, 0) or (g, -3) sends permanent = true. This call sends days 0 with
 * permanent = false and revoke = true.
 */
fun AppViewModel.gamecastGroupRevoke(groupNo: String, cb: (Boolean, String) -> Unit) = gamecastGrantAdmin(groupNo, 0, false, true, cb)

fun AppViewModel.gamecastSecretRotate(cb: (Boolean, String) -> Unit) = backendCall(true, "gamecast_secret_rotate", JSONObject(), cb)

fun AppViewModel.gamecastLogsClear(cb: (Boolean, String) -> Unit) = backendCall(true, "gamecast_logs_clear", JSONObject(), cb)

// ==== 资讯动态（news/ 页面 HTML） ====

/** 列表页；已加载过且非 [force] 时不重拉。 */
fun AppViewModel.loadNews(force: Boolean = false) {
    // Skips only after a successful load with force false. A failed load leaves newsLoaded false,
    // so the next call retries.
    if (!force && _state.value.newsLoaded) return
    viewModelScope.launch {
        // Clears the old error but keeps the previous newsItems visible while reloading.
        patch { it.copy(newsLoading = true, newsError = null) }
        try {
            // Any exception from fetching (ApiException on network failure or HTTP >= 400) or from
            // parsing falls into the catch below.
            val items = NewsHtmlParser.parseList(ApiClient.fetchText(ApiEndpoints.NEWS))
            patch { it.copy(newsItems = items, newsLoading = false, newsLoaded = true) }
        } catch (e: Exception) {
            // Items stay as they were. The message falls back to fixed text when the exception has
            // none.
            patch { it.copy(newsLoading = false, newsError = e.message ?: "加载失败") }
        }
    }
}

/**
 * Loads can overlap when the user opens one article and then another. newsArticleSlug holds the
 * latest request, and each completion checks it before writing.
 */
fun AppViewModel.loadNewsArticle(slug: String) {
    viewModelScope.launch {
        // The current article is kept only when it has the same slug, so a reload shows the old
        // content and a different slug never shows another article's text.
        patch { it.copy(newsArticleSlug = slug, newsArticleLoading = true, newsArticleError = null, newsArticle = it.newsArticle?.takeIf { a -> a.slug == slug }) }
        try {
            // The URL is NEWS + slug + ".html"; for example, slug "a1" gives NEWS + "a1.html".
            val article = NewsHtmlParser.parseArticle(ApiClient.fetchText(ApiEndpoints.NEWS + slug + ".html"), slug)
            // Stale guard: if another slug was requested meanwhile, state is returned unchanged. A
            // null parse result becomes an error text.
            patch { if (it.newsArticleSlug != slug) it else it.copy(newsArticle = article, newsArticleLoading = false, newsArticleError = if (article == null) "文章解析失败" else null) }
        } catch (e: Exception) {
            // Same stale guard for failures, so an old request's error cannot land on a newer
            // article.
            patch { if (it.newsArticleSlug != slug) it else it.copy(newsArticleLoading = false, newsArticleError = e.message ?: "加载失败") }
        }
    }
}

// ==== 续费提醒 ====

fun AppViewModel.xufeiBoot(cb: (Boolean, String) -> Unit) = backendCall(true, "xufei_boot", JSONObject(), cb)

/**
 * The config is nested under "cfg" rather than merged into the top-level payload.
 */
fun AppViewModel.xufeiCfgSave(cfg: JSONObject, cb: (Boolean, String) -> Unit) = backendCall(true, "xufei_cfg_save", JSONObject().put("cfg", cfg), cb)

/**
 * The record is nested under "record", the same way xufeiCfgSave nests "cfg".
 */
fun AppViewModel.xufeiRecordSave(record: JSONObject, cb: (Boolean, String) -> Unit) = backendCall(true, "xufei_record_save", JSONObject().put("record", record), cb)

// ==== 等级排行 ====

fun AppViewModel.gameRank(zoneId: String, by: String, top: Int, cb: (Boolean, String) -> Unit) =
    backendCall(true, "game_rank", JSONObject().put("zoneId", zoneId).put("by", by).put("top", top), cb)

// ==== 进群礼包 ====

fun AppViewModel.giftPage(groupNo: String, cb: (Boolean, String) -> Unit) = backendCall(true, "gift_page", JSONObject().put("groupNo", groupNo), cb)

/**
 * The caller's payload is sent as is; the other gift calls build their own objects.
 */
fun AppViewModel.giftCfgSave(payload: JSONObject, cb: (Boolean, String) -> Unit) = backendCall(true, "gift_cfg_save", payload, cb)

fun AppViewModel.giftTestSend(groupNo: String, cb: (Boolean, String) -> Unit) = backendCall(true, "gift_test_send", JSONObject().put("groupNo", groupNo), cb)

fun AppViewModel.giftImport(groupNo: String, text: String, note: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "gift_import", JSONObject().put("groupNo", groupNo).put("text", text).put("note", note), cb)

/**
 * Alias of giftImport, using the same gift_import action.
 */
fun AppViewModel.giftCodeImport(groupNo: String, text: String, note: String, cb: (Boolean, String) -> Unit) = giftImport(groupNo, text, note, cb)

fun AppViewModel.giftRedeem(groupNo: String, code: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "gift_redeem", JSONObject().put("groupNo", groupNo).put("code", code), cb)

/** 管理员直接开通 / 撤销；[days] 为整数或原样输入的文本。 */
private fun AppViewModel.giftGrantCall(groupNo: String, days: Any, permanent: Boolean, revoke: Boolean, cb: (Boolean, String) -> Unit) =
    backendCall(true, "gift_grant_admin", JSONObject().put("groupNo", groupNo).put("days", days).put("permanent", permanent).put("revoke", revoke), cb)

/**
 * days is an Int here, so it goes out as a JSON number.
 */
fun AppViewModel.giftGrantAdmin(groupNo: String, days: Int, permanent: Boolean, revoke: Boolean, cb: (Boolean, String) -> Unit) = giftGrantCall(groupNo, days, permanent, revoke, cb)

/**
 * days is the text as typed, sent as a JSON string. revoke is always false on this path.
 */
fun AppViewModel.giftGrant(groupNo: String, days: String, permanent: Boolean, cb: (Boolean, String) -> Unit) = giftGrantCall(groupNo, days, permanent, false, cb)

fun AppViewModel.giftLowStockTwofa(groupNo: String, twofa: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "gift_low_stock_twofa", JSONObject().put("groupNo", groupNo).put("twofa", twofa), cb)
