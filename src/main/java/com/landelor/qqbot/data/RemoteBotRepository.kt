/*
 * Maps each remote operation (account, profile, card and batch, group, bot, AI, invite, feedback,
 * QQ linking, game zone and SMS) to an action string and a JSONObject payload, then forwards both
 * to ApiClient and returns its JSONObject reply as is. Most methods go through call, which passes
 * straight to api.call. The main exceptions are status, login, boot and msgStats, callWithSession,
 * the QQ app login (which targets a separate endpoint URL) and the two SMS code senders. The class
 * holds no state of its own beyond the api reference, so calls need no particular order on this
 * side.
 */
package com.landelor.qqbot.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * 通过底层客户端执行远端账号、卡密、群和机器人动作。
 */
class RemoteBotRepository(private val api: ApiClient) : BotRepository {
  /**
   * This and the next three overrides call api.call directly rather than going through call, so a
   * subclass that overrides call does not affect them.
   */
  override suspend fun status(): JSONObject = api.call("status")
  override suspend fun login(user: String, pass: String): JSONObject = api.call("login", JSONObject().put("user", user).put("pass", pass))
  override suspend fun boot(): JSONObject = api.call("boot")
  override suspend fun msgStats(): JSONObject = api.call("msg_stats")

  /**
   * Central routing point for nearly every convenience method below; the payload is handed to
   * api.call unchanged, including when it is null.
   */
  override suspend fun call(action: String, payload: JSONObject?): JSONObject = api.call(action, payload)

  /**
   * This is the only method here that sets withSession to true, and no other method in this class
   * calls it.
   */
  suspend fun callWithSession(action: String, payload: JSONObject? = null): JSONObject = api.call(action, payload, withSession = true)

  suspend fun me(): JSONObject = call("me")
  /**
   * The group number is sent under both "groupNo" and "no". The same dual-key pattern recurs in
   * cardRedeem, groupRenew, groupOpen, groupBindBot, groupDelete and groupFetchName.
   */
  suspend fun toggleGroup(no: String): JSONObject = call("group_toggle", JSONObject().put("groupNo", no).put("no", no))
  /**
   * A generic keyed save; saveBots is a thin wrapper that uses the key "bots".
   */
  suspend fun saveCollection(key: String, value: JSONArray): JSONObject = call("save", JSONObject().put("key", key).put("value", value))
  suspend fun testBot(botId: String): JSONObject = call("bot_test", JSONObject().put("botId", botId))
  suspend fun testAi(): JSONObject = call("ai_test")
  suspend fun saveAi(settings: JSONObject): JSONObject = call("ai_save", settings)
  suspend fun aiLogs(): JSONObject = call("ai_logs")
  suspend fun saveProfile(nick: String, gender: String, email: String, avatar: String): JSONObject =
    call("profile_save", JSONObject().put("nick", nick).put("gender", gender).put("email", email).put("avatar", avatar))
  suspend fun changePassword(old: String, newPass: String): JSONObject =
    call("chpass", JSONObject().put("old", old).put("new", newPass))
  suspend fun logout(): JSONObject = call("logout")
  suspend fun licenseInfo(): JSONObject = call("license_info")
  suspend fun cardsList(): JSONObject = call("cards_list")
  /**
   * customDays is added only when plan is exactly "custom", and twofa only when it is non-blank,
   * after trimming. For example, plan "custom" with customDays 30 and twofa " 123456 " sends
   * customDays 30 and twofa "123456", while plan "month" with customDays 30 sends no customDays
   * key at all.
   */
  suspend fun cardGenerate(plan: String, count: Int, note: String, kind: String, twofa: String = "", customDays: Int = 0): JSONObject {
    val payload = JSONObject().put("plan", plan).put("count", count).put("note", note).put("kind", kind)
    if (plan == "custom") payload.put("customDays", customDays)
    if (twofa.isNotBlank()) payload.put("twofa", twofa.trim())
    return call("card_generate", payload)
  }
  suspend fun cardVoid(id: String): JSONObject = call("card_void", JSONObject().put("id", id))
  suspend fun cardDelete(id: String): JSONObject = call("card_delete", JSONObject().put("id", id))
  suspend fun batchList(): JSONObject = call("batch_list")
  /**
   * twofa follows the same rule as in cardGenerate: it is omitted when blank and trimmed
   * otherwise.
   */
  suspend fun batchCreate(batch: JSONObject, twofa: String = ""): JSONObject {
    val payload = JSONObject().put("batch", batch)
    if (twofa.isNotBlank()) payload.put("twofa", twofa.trim())
    return call("batch_create", payload)
  }
  suspend fun batchDel(id: String): JSONObject = call("batch_del", JSONObject().put("id", id))
  /**
   * A blank id leaves the payload as an empty object instead of sending an empty "id" string.
   */
  suspend fun batchLogs(id: String = ""): JSONObject = call("batch_logs", JSONObject().apply { if (id.isNotBlank()) put("id", id) })
  suspend fun cardRedeem(no: String, code: String): JSONObject = call("card_redeem", JSONObject().put("groupNo", no).put("no", no).put("code", code))
  suspend fun groupRenew(no: String, code: String): JSONObject = call("group_renew", JSONObject().put("groupNo", no).put("no", no).put("code", code))
  suspend fun signCardRedeem(code: String): JSONObject = call("sign_card_redeem", JSONObject().put("code", code))
  /**
   * Unlike groupBindBot, this puts botId first, but the server receives the same dual group keys.
   */
  suspend fun groupOpen(botId: String, no: String, code: String): JSONObject =
    call("group_open", JSONObject().put("botId", botId).put("no", no).put("groupNo", no).put("code", code))
  suspend fun groupBindBot(no: String, botId: String): JSONObject =
    call("group_bind_bot", JSONObject().put("groupNo", no).put("no", no).put("botId", botId))
  suspend fun groupDelete(no: String): JSONObject = call("group_delete", JSONObject().put("groupNo", no).put("no", no))
  /**
   * force defaults to true, so callers must pass false explicitly to request a non-forced fetch.
   */
  suspend fun groupFetchName(no: String, force: Boolean = true): JSONObject =
    call("group_fetch_name", JSONObject().put("groupNo", no).put("no", no).put("force", force))
  suspend fun refreshAvatars(): JSONObject = call("refresh_avatars")
  suspend fun botProfileRefresh(botId: String): JSONObject = call("bot_profile_refresh", JSONObject().put("botId", botId))
  suspend fun groupSync(): JSONObject = call("group_sync")
  suspend fun inviteInfo(): JSONObject = call("invite_info")
  suspend fun inviteStats(): JSONObject = call("invite_stats")
  /**
   * This explicitly passes an empty object as the payload, whereas the other parameterless actions
   * pass none.
   */
  suspend fun feedbackList(): JSONObject = call("feedback_list", JSONObject())
  suspend fun feedbackSubmit(type: String, content: String, contact: String): JSONObject =
    call("feedback_submit", JSONObject().put("type", type).put("content", content).put("contact", contact))
  suspend fun saveBots(bots: JSONArray): JSONObject = saveCollection("bots", bots)
  /**
   * inviteCode and the other fields are put even when blank, so an empty invite code reaches the
   * server as an empty string rather than being left out.
   */
  suspend fun register(user: String, pass: String, name: String, email: String, code: String, inviteCode: String): JSONObject =
    call("register", JSONObject().put("user", user).put("pass", pass).put("name", name).put("email", email).put("code", code).put("inviteCode", inviteCode))
  suspend fun registerSendCode(email: String, nick: String): JSONObject =
    call("register_send_code", JSONObject().put("email", email).put("nick", nick))
  suspend fun emailSendCode(email: String): JSONObject =
    call("email_send_code", JSONObject().put("email", email))
  suspend fun emailVerify(code: String): JSONObject =
    call("email_verify", JSONObject().put("code", code))
  // QQ 应用登录走独立的端点，而不是常规动作接口
  suspend fun qqAppLogin(accessToken: String): JSONObject =
    api.callEndpoint("https://service.example/qqapp.php", JSONObject().put("action", "login").put("accessToken", accessToken))
  suspend fun qqConnectStatus(): JSONObject = call("qq_connect_status")
  suspend fun qqConnectCheck(): JSONObject = call("qq_connect_check")
  /**
   * This and the following qqConnect send, bind and register methods each carry the same ticket
   * field, which the caller must keep between these steps.
   */
  suspend fun qqConnectTicket(ticket: String): JSONObject = call("qq_connect_ticket", JSONObject().put("ticket", ticket))
  suspend fun qqConnectSendCode(ticket: String, email: String): JSONObject =
    call("qq_connect_send_code", JSONObject().put("ticket", ticket).put("email", email))
  suspend fun qqConnectBind(ticket: String, user: String, pass: String): JSONObject =
    call("qq_connect_bind", JSONObject().put("ticket", ticket).put("user", user).put("pass", pass))
  /**
   * This mirrors register, with the ticket as an extra field.
   */
  suspend fun qqConnectRegister(ticket: String, user: String, name: String, pass: String, email: String, code: String, inviteCode: String): JSONObject =
    call("qq_connect_register", JSONObject().put("ticket", ticket).put("user", user).put("name", name).put("pass", pass).put("email", email).put("code", code).put("inviteCode", inviteCode))
  suspend fun qqConnectUnbind(): JSONObject = call("qq_connect_unbind")
  suspend fun gameZones(): JSONObject = call("game_zones")
  /**
   * enabled is sent as a JSON boolean, and config is nested as an object under "config".
   */
  suspend fun gameZoneSave(id: String, name: String, enabled: Boolean, config: JSONObject): JSONObject =
    call("game_zone_save", JSONObject().put("id", id).put("name", name).put("enabled", enabled).put("config", config))
  /**
   * The action name is "game_zone_del", not "game_zone_delete".
   */
  suspend fun gameZoneDelete(id: String): JSONObject = call("game_zone_del", JSONObject().put("id", id))
  suspend fun gameZoneSetActive(id: String): JSONObject = call("game_zone_active", JSONObject().put("id", id))
  suspend fun smsStatus(): JSONObject = call("sms_status")
  /**
   * This bypasses call and passes SMS_READ_TIMEOUT_MS as an extra third argument, which no other action in this
   * class supplies. An override of call does not reach it.
   */
  suspend fun smsSendCode(scene: String, mobile: String): JSONObject =
    api.call("sms_send_code", JSONObject().put("scene", scene).put("mobile", mobile), SMS_READ_TIMEOUT_MS)
  /**
   * This goes through call, so unlike smsSendCode it gets no extra timeout argument.
   */
  suspend fun smsRegSendEmailCode(email: String): JSONObject =
    call("sms_reg_send_email_code", JSONObject().put("email", email))
  /**
   * The payload keys are inserted in a different order from the parameter list; JSONObject
   * serialization does not depend on that order for correctness.
   */
  suspend fun smsRegister(user: String, name: String, pass: String, mobile: String, smsCode: String, email: String, emailCode: String, inviteCode: String): JSONObject =
    call("sms_register", JSONObject().put("mobile", mobile).put("smsCode", smsCode).put("email", email).put("emailCode", emailCode).put("user", user).put("name", name).put("pass", pass).put("inviteCode", inviteCode))
  /**
   * Phone-based login pairs with a code obtained from smsSendCode.
   */
  suspend fun smsLogin(mobile: String, smsCode: String): JSONObject =
    call("sms_login", JSONObject().put("mobile", mobile).put("smsCode", smsCode))
  /**
   * Like smsSendCode, this goes straight to api.call with SMS_READ_TIMEOUT_MS as a third argument.
   */
  suspend fun smsBindSendCode(mobile: String): JSONObject =
    api.call("sms_bind_send_code", JSONObject().put("mobile", mobile), SMS_READ_TIMEOUT_MS)
  /**
   * The code sent here would come from smsBindSendCode, which, unlike this method, passes the
   * extended timeout.
   */
  suspend fun smsBind(mobile: String, smsCode: String): JSONObject =
    call("sms_bind", JSONObject().put("mobile", mobile).put("smsCode", smsCode))
  suspend fun smsUnbind(): JSONObject = call("sms_unbind")
  suspend fun smsBaoCheck(): JSONObject = call("sms_bao_check")
  /**
   * content defaults to an empty string and is still sent, and charset defaults to "utf8".
   */
  suspend fun smsBaoDiag(mobile: String, content: String = "", charset: String = "utf8"): JSONObject =
    call("sms_bao_diag", JSONObject().put("mobile", mobile).put("content", content).put("charset", charset))
  /**
   * A blank zoneId leaves the key out entirely, as batchLogs does with its id.
   */
  suspend fun gameBridgeSource(zoneId: String): JSONObject =
    call("game_bridge_source", JSONObject().apply { if (zoneId.isNotBlank()) put("zoneId", zoneId) })
}
