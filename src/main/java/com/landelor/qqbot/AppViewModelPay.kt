/*
 * Pay-related extensions on AppViewModel. Most of them send a fixed action name and a JSONObject
 * payload through backendCall and pass the raw reply to the caller's callback unparsed.
 * deliverOrder is the one that parses: it runs the reply through BackendV532.queryOrder and stores
 * the deliver part in the shared state, where the payDeliverInfo getter reads it back. It then
 * reports either that info or an error text.
 */
package com.landelor.qqbot

import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.data.PayDeliverInfo
import org.json.JSONObject

/** 支付开关、可购买类型与套餐、支付方式（BackendV532.payPublic 解析）。 */
fun AppViewModel.payPublic(cb: (ok: Boolean, raw: String) -> Unit) = backendCall(true, "pay_public", JSONObject(), cb)

/** 下单：payload 键为 type、plan、channel、method、cardKind、groupNo、authCode、qj45Type、couponCode。 */
fun AppViewModel.payOrderCreate(payload: JSONObject, cb: (ok: Boolean, raw: String) -> Unit) = backendCall(true, "pay_create", payload, cb)

/** 查询一笔订单（BackendV532.queryOrder 解析）。 */
fun AppViewModel.payOrderQuery(orderNo: String, cb: (ok: Boolean, raw: String) -> Unit) =
    backendCall(true, "pay_query", JSONObject().put("orderNo", orderNo), cb)

/** 已支付订单发货：结果写入 payDeliverInfo，回调 (发货信息, 错误信息)。 */
fun AppViewModel.deliverOrder(orderNo: String, cb: (PayDeliverInfo?, String?) -> Unit) =
    backendCall(true, "pay_deliver", JSONObject().put("orderNo", orderNo)) { ok, raw ->
        if (!ok) { cb(null, raw); return@backendCall }
        // Parsing can throw on non-JSON text or inside the mapper. The callback then gets the
        // exception message, or the raw reply when there is no message, and state is not touched.
        // A null order or a missing deliver yields d = null without an error.
        val d = runCatching { BackendV532.queryOrder(JSONObject(raw))?.deliver }
            .getOrElse { cb(null, it.message ?: raw); return@backendCall }
        // A null d still overwrites, so a delivery that returns nothing clears the earlier
        // payDeliverInfo.
        patch { it.copy(payDeliverInfo = d) }
        // Success path: the error argument is null, but d itself may be null.
        cb(d, null)
    }

/** 最近一次发货结果。 */
val AppViewModel.payDeliverInfo: PayDeliverInfo? get() = state.value.payDeliverInfo

/** 我的订单（BackendV532.orders 解析）。 */
fun AppViewModel.payOrders(cb: (ok: Boolean, raw: String) -> Unit) = backendCall(true, "pay_orders", JSONObject(), cb)
