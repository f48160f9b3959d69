package com.landelor.qqbot

import org.json.JSONObject

/* 渠道与运维：企业微信、个人微信、直播监控、群成员。回调为 ok 与原始 JSON / 错误信息。 */

/* ── 企业微信 ── */
fun AppViewModel.wecomConfGet(cb: (Boolean, String) -> Unit) = backendCall(true, "wecom_conf_get", JSONObject(), cb)

fun AppViewModel.wecomConfSave(payload: JSONObject, cb: (Boolean, String) -> Unit) =
    backendCall(true, "wecom_conf_save", payload, cb)

fun AppViewModel.wecomCardRedeem(code: String, chatId: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "wecom_card_redeem", JSONObject().put("code", code).put("chatid", chatId), cb)

/** 管理员按群授权：payload 为 chatid 加 days / permanent / revoke 之一。 */
fun AppViewModel.wecomGrantAdmin(payload: JSONObject, cb: (Boolean, String) -> Unit) =
    backendCall(true, "wecom_grant_admin", payload, cb)

fun AppViewModel.wecomLogsClear(cb: (Boolean, String) -> Unit) = backendCall(true, "wecom_logs_clear", JSONObject(), cb)

fun AppViewModel.wecomSelftest(cb: (Boolean, String) -> Unit) = backendCall(true, "wecom_selftest", JSONObject(), cb)

fun AppViewModel.wecomSelfcheck(cb: (Boolean, String) -> Unit) = backendCall(true, "wecom_selfcheck", JSONObject(), cb)

fun AppViewModel.wecomTokenReset(cb: (Boolean, String) -> Unit) = backendCall(true, "wecom_token_reset", JSONObject(), cb)

/* ── 个人微信 ── */
fun AppViewModel.wxConfGet(cb: (Boolean, String) -> Unit) = backendCall(true, "wx_conf_get", JSONObject(), cb)

/** payload：enabled、acceptRisk、binds。 */
fun AppViewModel.wxConfSave(payload: JSONObject, cb: (Boolean, String) -> Unit) = backendCall(true, "wx_conf_save", payload, cb)

fun AppViewModel.wxCardRedeem(code: String, room: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "wx_card_redeem", JSONObject().put("code", code).put("room", room), cb)

fun AppViewModel.wxLogsClear(cb: (Boolean, String) -> Unit) = backendCall(true, "wx_logs_clear", JSONObject(), cb)

fun AppViewModel.wxSelfcheck(cb: (Boolean, String) -> Unit) = backendCall(true, "wx_selfcheck", JSONObject(), cb)

/* ── 直播监控 ── */
fun AppViewModel.liveOverview(cb: (Boolean, String) -> Unit) = backendCall(true, "live_overview", JSONObject(), cb)

fun AppViewModel.liveRedeem(code: String, groupNo: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "live_redeem", JSONObject().put("code", code).put("groupNo", groupNo), cb)

fun AppViewModel.liveSeatCreate(payload: JSONObject, cb: (Boolean, String) -> Unit) = backendCall(true, "live_seat_create", payload, cb)

fun AppViewModel.liveSeatUpdate(payload: JSONObject, cb: (Boolean, String) -> Unit) = backendCall(true, "live_seat_update", payload, cb)

fun AppViewModel.liveSeatDelete(id: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "live_seat_delete", JSONObject().put("id", id), cb)

/** payload：groupNo、days、permanent、revoke。 */
fun AppViewModel.liveGrantAdmin(payload: JSONObject, cb: (Boolean, String) -> Unit) = backendCall(true, "live_grant_admin", payload, cb)

fun AppViewModel.liveConfigSave(payload: JSONObject, cb: (Boolean, String) -> Unit) = backendCall(true, "live_config_save", payload, cb)

/** 时长验收；force = true 为管理员强制通过。 */
fun AppViewModel.liveTaskVerify(id: String, force: Boolean, cb: (Boolean, String) -> Unit) =
    backendCall(true, "live_task_verify", JSONObject().put("id", id).put("force", force), cb)

fun AppViewModel.liveTaskDelete(id: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "live_task_delete", JSONObject().put("id", id), cb)

/* ── 群成员 ── */
fun AppViewModel.membersList(groupNo: String, cb: (Boolean, String) -> Unit) =
    backendCall(true, "members_list", JSONObject().put("groupNo", groupNo), cb)

/** op：ban（禁言 minutes 分钟）、unban、kick、blacklist。 */
fun AppViewModel.memberAction(groupNo: String, qq: String, op: String, minutes: Int, cb: (Boolean, String) -> Unit) =
    backendCall(true, "member_action", JSONObject().put("groupNo", groupNo).put("qq", qq).put("op", op).put("minutes", minutes), cb)
