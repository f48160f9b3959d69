/*
 * Renders the pay button and the note under it, and turns the current form selections into one
 * create-order request. The caller owns every MutableState passed in: this class reads the
 * selections from them and writes each outcome back into busy, error, notice, delivered, launch,
 * order and polling. A click clears all outcome state, sends the payload through the model, and on
 * reply picks one of three results: shipped at once, no payment parameters, or waiting with
 * polling turned on.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.payOrderCreate
import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.data.PayDeliverInfo
import com.landelor.qqbot.data.PayLaunchInfo
import com.landelor.qqbot.data.PayOrderInfo
import com.landelor.qqbot.data.PayPublicInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import kotlin.Triple

import org.json.JSONObject

internal class PayBuyActionContent(
    private val fen: Int,
    private val options: List<Triple<String, String, String>>,
    private val publicInfo: PayPublicInfo,
    private val model: AppViewModel,
    private val extra: ExtraColors,
    private val busy: MutableState<Boolean>,
    private val type: MutableState<String>,
    private val groupNo: MutableState<String>,
    private val error: MutableState<String?>,
    private val notice: MutableState<String?>,
    private val delivered: MutableState<PayDeliverInfo?>,
    private val launch: MutableState<PayLaunchInfo?>,
    private val order: MutableState<PayOrderInfo?>,
    private val polling: MutableState<Boolean>,
    private val plan: MutableState<String>,
    private val channel: MutableState<String>,
    private val method: MutableState<String>,
    private val cardKind: MutableState<String>,
    private val authCode: MutableState<String>,
    private val qj45Type: MutableState<String>,
    private val couponCode: MutableState<String>,
) {
    @Composable
    fun ColumnScope.invoke() {
        // These order types require a group number before paying
        val needGroup = type.value in setOf("renew", "sign", "aiad", "live", "gamecast") && groupNo.value.isBlank()
        // The button is enabled only when the price in fen is positive, at least one option exists
        // and no required group number is missing. For example, type "renew" with a blank groupNo
        // leaves it disabled.
        GradientActionButton(
            text = if (busy.value) "正在下单…" else "立即支付",
            loading = busy.value,
            enabled = fen > 0 && options.isNotEmpty() && !needGroup,
            onClick = remember(publicInfo, model) {
                {
                    // Outcome state from an earlier attempt is cleared before the request, so a
                    // stale notice, launch or order cannot show next to the new result.
                    busy.value = true; error.value = null; notice.value = null; delivered.value = null; launch.value = null; order.value = null; polling.value = false
                    // A blank qj45Type, even all spaces, sends publicInfo.qj45Default instead. The
                    // coupon is trimmed, so " AB1 " goes out as "AB1". All other fields are sent
                    // exactly as held.
                    val payload = JSONObject()
                        .put("type", type.value).put("plan", plan.value).put("channel", channel.value).put("method", method.value)
                        .put("cardKind", cardKind.value).put("groupNo", groupNo.value).put("authCode", authCode.value)
                        .put("qj45Type", qj45Type.value.ifBlank { publicInfo.qj45Default })
                        .put("couponCode", couponCode.value.trim())
                    // busy is reset before branching, so the loading state ends on both the
                    // failure and the success path.
                    model.payOrderCreate(payload) { ok, raw ->
                        busy.value = false
                        if (!ok) {
                            // On failure the raw reply text is shown to the user unchanged as the
                            // error.
                            error.value = raw
                            return@payOrderCreate
                        }
                        // A success body that is not a JSON object makes this constructor throw
                        // JSONException. An absent "order" key leaves info null.
                        val root = JSONObject(raw)
                        val info = root.optJSONObject("order")?.let(BackendV532::order)
                        val launchInfo = BackendV532.launch(root)
                        order.value = info
                        launch.value = launchInfo
                        // The order status is checked before the launch info. A shipped order
                        // therefore reports success even when payment parameters were also
                        // returned.
                        if (info != null && info.status == "shipped") {
                            delivered.value = info.deliver
                            notice.value = "支付成功，权益已发放"
                        } else if (launchInfo == null) {
                            error.value = "下单未返回支付参数，请到「我的订单」查询"
                        } else {
                            // An unshipped order that has launch parameters is left for polling to
                            // finish.
                            polling.value = true
                        }
                    }
                }
            },
        )
        Spacer(Modifier.height(10.dp))
        Text("支付由微信支付 / 支付宝官方通道或码支付聚合通道完成，后台不收集银行卡信息；付款成功后系统自动发货，订单与发货记录可在「我的订单」查询。", color = extra.muted, style = AppTextStyles.labelRegular)
    }
}
