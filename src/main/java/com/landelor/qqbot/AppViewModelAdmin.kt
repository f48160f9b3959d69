package com.landelor.qqbot

import com.landelor.qqbot.data.ExtraMappers
import org.json.JSONObject

private val cardsBusy: (AppUiState, Boolean) -> AppUiState = { s, b -> s.copy(cardsBusy = b) }
private val batchBusy: (AppUiState, Boolean) -> AppUiState = { s, b -> s.copy(batchBusy = b) }

// ==== 卡密 ====

/** 卡密列表与统计。 */
fun AppViewModel.loadCards() = botCall("", { repo.cardsList() }, cardsBusy) { resp ->
    val cards = ExtraMappers.cards(resp)
    patch { it.copy(cards = cards, cardStat = ExtraMappers.cardStat(resp, cards), cardsLoaded = true) }
}

/** 生成卡密：新码放进 generatedCodes，并刷新列表。 */
fun AppViewModel.generateCards(plan: String, count: Int, note: String, kind: String, twofa: String, customDays: Int) =
    botCall("", { repo.cardGenerate(plan, count, note, kind, twofa, customDays) }, cardsBusy) { resp ->
        val codes = ExtraMappers.generatedCodes(resp)
        patch { it.copy(generatedCodes = codes) }
        showToast("已生成 ${codes.size} 张卡密")
        loadCards()
    }

fun AppViewModel.clearGeneratedCodes() = patch { it.copy(generatedCodes = emptyList()) }

fun AppViewModel.voidCard(id: String) = botCall("", { repo.cardVoid(id) }, cardsBusy) {
    showToast("卡密已作废"); loadCards()
}

fun AppViewModel.deleteCard(id: String) = botCall("", { repo.cardDelete(id) }, cardsBusy) {
    showToast("卡密已删除"); loadCards()
}

// ==== 批次 ====

/** 批次列表与兑付记录。 */
fun AppViewModel.loadBatches() = botCall("", { JSONObject().put("list", repo.batchList()).put("logs", repo.batchLogs()) }, batchBusy) { resp ->
    patch { it.copy(batches = ExtraMappers.batches(resp.getJSONObject("list")), batchLogs = ExtraMappers.batchLogs(resp.getJSONObject("logs"))) }
}

/** 新建批次：回调拿到原始回复（含 cards）。 */
fun AppViewModel.createBatch(batch: JSONObject, twofa: String, cb: (ok: Boolean, raw: String) -> Unit) =
    botCall("", { repo.batchCreate(batch, twofa) }, batchBusy, { cb(false, it) }) { resp ->
        cb(true, resp.toString())
        showToast("批次已生成")
        loadBatches(); loadCards()
    }

fun AppViewModel.deleteBatch(id: String) = botCall("", { repo.batchDel(id) }, batchBusy) {
    showToast("批次已删除"); loadBatches(); loadCards()
}

// ==== 优惠码 ====

fun AppViewModel.couponList(cb: (ok: Boolean, raw: String) -> Unit) = backendCall(true, "coupon_list", JSONObject(), cb)

fun AppViewModel.couponGenerate(
    kind: String, value: Int, scope: String, maxUse: Int, maxPerUser: Int, validDays: Int,
    note: String, count: Int, twofa: String, cb: (ok: Boolean, raw: String) -> Unit,
) = backendCall(true, "coupon_generate", JSONObject()
    .put("kind", kind).put("value", value).put("scope", scope).put("maxUse", maxUse)
    .put("perUserLimit", maxPerUser).put("validDays", validDays).put("note", note)
    .put("count", count).put("twofa", twofa), cb)

/** [isVoid] 为 false 时删除。 */
fun AppViewModel.couponVoid(code: String, isVoid: Boolean, twofa: String, cb: (ok: Boolean, raw: String) -> Unit) =
    backendCall(true, if (isVoid) "coupon_void" else "coupon_del", JSONObject().put("code", code).put("twofa", twofa), cb)

// ==== 用户专属折扣 ====

fun AppViewModel.udiscList(cb: (ok: Boolean, raw: String) -> Unit) = backendCall(true, "udisc_list", JSONObject(), cb)

/** 新增（id 为空）或编辑一条折扣。 */
fun AppViewModel.udiscSave(payload: JSONObject, cb: (ok: Boolean, raw: String) -> Unit) = backendCall(true, "udisc_save", payload, cb)

fun AppViewModel.udiscAdd(uid: String, kind: String, value: String, scope: String, start: String, end: String, note: String, cb: (Boolean, String) -> Unit) =
    udiscSave(udiscPayload("", uid, kind, value, scope, start, end, note), cb)

fun AppViewModel.udiscUpdate(id: String, kind: String, value: String, scope: String, start: String, end: String, note: String, cb: (Boolean, String) -> Unit) =
    udiscSave(udiscPayload(id, "", kind, value, scope, start, end, note), cb)

/** 与 BackendV6356.udiscSavePayload 同键；start / end 可为相对时间（如 "+1M"）。 */
private fun udiscPayload(id: String, uid: String, kind: String, value: String, scope: String, start: String, end: String, note: String) =
    JSONObject().put("id", id).put("uid", uid).put("kind", kind).put("value", value).put("scope", scope)
        .put("startAt", start).put("endAt", end).put("note", note)

/** [action] 为 "del" 或 "void"。 */
fun AppViewModel.udiscAct(action: String, id: String, twofa: String, cb: (ok: Boolean, raw: String) -> Unit) =
    backendCall(true, "udisc_$action", JSONObject().put("id", id).put("twofa", twofa), cb)

// ==== 安全自检 ====

fun AppViewModel.securityCheck(cb: (ok: Boolean, raw: String) -> Unit) = backendCall(true, "security_check", JSONObject(), cb)

fun AppViewModel.securityFix(target: String, twofa: String, cb: (ok: Boolean, raw: String) -> Unit) =
    backendCall(true, "security_fix", JSONObject().put("target", target).put("twofa", twofa), cb)
