/*
 * Renders the result panel of a payment screen: a header with a status pill, a three-step progress
 * bar, an order summary, then either the delivery result or a payment action chosen by the launch
 * kind, and a sync indicator with a manual refresh. Shared state arrives as MutableState holders
 * that this class reads during composition, so writes to them from elsewhere redraw the panel. The
 * refresh button writes back into the same holders. Its chain runs from the order query, to
 * parsing with BackendV532.queryOrder, to deliverOrder when the order is paid, and ends by copying
 * vm.payDeliverInfo into deliveredState, which swaps the action area for the delivery card.
 */
package com.landelor.qqbot.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.deliverOrder
import com.landelor.qqbot.payDeliverInfo
import com.landelor.qqbot.payOrderQuery
import com.landelor.qqbot.data.PayDeliverInfo
import com.landelor.qqbot.data.PayLaunchInfo
import com.landelor.qqbot.data.PayOrderInfo
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import org.json.JSONObject

/**
 * succeeded, info and the colors are plain vals fixed at construction, so a change to them only
 * shows through a new instance. The four MutableState holders are read inside invoke, so writing
 * to them recomposes whichever composition invoked this object.
 */
internal class PayBuyScreenContent(
    private val succeeded: Boolean,
    private val info: PayOrderInfo?,
    private val extra: ExtraColors,
    private val colorScheme: ColorScheme,
    private val onOpenOrders: () -> Unit,
    private val vm: AppViewModel,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val resultTone: Color,
    private val deliveredState: MutableState<PayDeliverInfo?>,
    private val launchState: MutableState<PayLaunchInfo?>,
    private val pollingState: MutableState<Boolean>,
    private val orderState: MutableState<PayOrderInfo?>
) {
    /**
     * The operator form lets a caller write content(scope) inside its own Column. Every section
     * below is emitted in order into that column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // ---- 状态条 ----
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // weight(1f) takes all width the pill does not need, which keeps the pill at the right
            // edge even though the row arranges from the start.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text("支付结果", style = AppTextStyles.titleMedium, color = colorScheme.onSurface)
                Text(
                    "订单状态与权益发放实时同步",
                    style = AppTextStyles.labelRegular,
                    color = extra.muted
                )
            }
            // succeeded overrides any server label. With no order info and no success, the fixed
            // fallback label is shown.
            val pillLabel = when {
                succeeded -> "已完成"
                else -> info?.statusLabel ?: "处理中"
            }
            PayStatusPill(text = pillLabel, color = resultTone)
        }
        Spacer(Modifier.height(14.dp))
        // Picks the active step from the two inputs. succeeded gives 2; status "paid" without
        // succeeded gives 1; anything else, including a null info, gives 0.
        val progressStep = when {
            succeeded -> 2
            info?.status == "paid" -> 1
            else -> 0
        }
        PayProgress(activeIndex = progressStep)

        // ---- 订单摘要 ----
        if (info != null) {
            Spacer(Modifier.height(14.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                color = extra.surfaceVariant.copy(alpha = 0.6f)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    // A blank display label falls back to the raw type code; the channel row below
                    // follows the same rule.
                    Text(info.typeLabel.ifBlank { info.type }, style = AppTextStyles.titleSmall, color = colorScheme.onSurface)
                    Spacer(Modifier.height(6.dp))
                    PayKeyValue("订单号", "#${info.orderNo}")
                    PayKeyValue("支付方式", info.channelLabel.ifBlank { info.channel })
                    // amount is in fen and formatPayFen does the display conversion.
                    PayKeyValue("应付金额", formatPayFen(info.amount))
                    PayKeyValue("支付状态", info.statusLabel)
                }
            }
        }

        // ---- 发放结果 ----
        Spacer(Modifier.height(14.dp))
        // Copying to a local val lets the null check smart-cast, and reading .value here is what
        // recomposes the panel when delivery finishes. A non-null value replaces the whole
        // payment-action area.
        val delivered = deliveredState.value
        if (delivered != null) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                color = extra.success.copy(alpha = 0.10f)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        "● 发放成功",
                        style = AppTextStyles.labelStrong,
                        color = extra.success
                    )
                    Spacer(Modifier.height(6.dp))
                    // Each detail row is skipped when its text is blank, so a delivery with no
                    // texts shows only the success header.
                    if (delivered.text.isNotBlank()) {
                        Text(delivered.text, style = AppTextStyles.body, color = colorScheme.onSurface)
                    }
                    if (delivered.expireText.isNotBlank()) {
                        PayKeyValue("会员期限", delivered.expireText)
                    }
                    // Only a positive gain is listed; zero or a negative value hides the row.
                    if (delivered.quotaWalletGain > 0) {
                        PayKeyValue("钱包余额", "${delivered.quotaWalletGain} 点")
                    }
                }
            }
            // The card-code block appears only for a non-blank code. The copy button puts exactly
            // that code on the clipboard and confirms with a toast.
            if (delivered.cardCode.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.field,
                    color = colorScheme.surfaceVariant
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text("卡密", style = AppTextStyles.labelRegular, color = colorScheme.onSurfaceVariant)
                        Spacer(Modifier.height(4.dp))
                        Text(delivered.cardCode, style = AppTextStyles.body, color = colorScheme.onSurface)
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(
                            onClick = {
                                clipboard.setText(AnnotatedString(delivered.cardCode))
                                vm.showToast("已复制")
                            },
                            modifier = Modifier.fillMaxWidth(),
                            shape = AppShapes.button,
                            content = { Text("复制卡密") }
                        )
                    }
                }
            }
            // The orders button follows every delivery result, whether or not a card code was
            // shown.
            Spacer(Modifier.height(10.dp))
            FilledTonalButton(
                onClick = onOpenOrders,
                modifier = Modifier.fillMaxWidth(),
                content = { Text("查看我的订单") }
            )
        } else {
            // ---- 支付动作区域 ----
            val launch = launchState.value
            // The branch is chosen from the launch kind string. A null launch or an unrecognized
            // kind falls through to the final waiting hint.
            when {
                launch?.kind == "qr" -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShapes.cardSmall,
                        color = extra.surfaceVariant.copy(alpha = 0.5f)
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("请使用支付宝 / 微信扫码完成支付", style = AppTextStyles.body)
                            Spacer(Modifier.height(10.dp))
                            // The QR image encodes the launch url at 220 dp. The copy button below
                            // re-reads launchState at click time rather than using the captured
                            // launch.
                            PayQrCode(content = launchState.value!!.url, sizeDp = 220)
                            Spacer(Modifier.height(10.dp))
                            Text(
                                "支付完成后页面会自动检测并发放权益",
                                style = AppTextStyles.bodySmall
                            )
                            Spacer(Modifier.height(8.dp))
                            OutlinedButton(
                                onClick = {
                                    clipboard.setText(AnnotatedString(launchState.value!!.url))
                                    vm.showToast("支付链接已复制")
                                },
                                shape = AppShapes.button,
                                content = { Text("复制支付链接") }
                            )
                        }
                    }
                }
                // redirect and scheme share one layout. "前往支付" hands the url to
                // payBuyScreenOpenUrl together with vm and context.
                launch?.kind == "redirect" || launch?.kind == "scheme" -> {
                    PayHintRow(
                        "已生成支付页面，点击下方按钮完成付款（${launch?.payLabel ?: ""}）"
                    )
                    Spacer(Modifier.height(10.dp))
                    PrimaryActionButton(
                        text = "前往支付",
                        onClick = { payBuyScreenOpenUrl(vm, context, launchState.value!!.url) }
                    )
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(launchState.value!!.url))
                            vm.showToast("支付链接已复制")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("复制支付链接") }
                    )
                }
                // Form launches copy the action address, not url, because the cashier must be
                // submitted from a browser.
                launch?.kind == "form" -> {
                    PayHintRow(
                        "该通道返回表单收银台（需在浏览器中提交）。可复制收银台地址到浏览器完成付款，付款后本页会自动检测发货。"
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(launchState.value!!.action))
                            vm.showToast("收银台地址已复制")
                        },
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("复制收银台地址") }
                    )
                }
                // jsapi launches get only a danger-tinted notice with no button, so the user must
                // switch channel or open the page elsewhere.
                launch?.kind == "jsapi" -> {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShapes.cardSmall,
                        color = extra.danger.copy(alpha = 0.08f)
                    ) {
                        Text(
                            "检测到 JSAPI 微信内支付通道（浏览器内拉起微信支付），本设备暂不支持直接拉起，请改用扫码支付或在微信内打开本页。",
                            modifier = Modifier.padding(12.dp),
                            style = AppTextStyles.bodySmall,
                            color = extra.danger
                        )
                    }
                }
                else -> {
                    // Reached when launch is null or its kind matches none of the cases above.
                    PayHintRow(
                        "设备已受理，等待用户完成支付…"
                    )
                }
            }
        }

        // ---- 轮询指示 ----
        if (pollingState.value) {
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                color = colorScheme.primary.copy(alpha = 0.07f)
            ) {
                Row(
                    modifier = Modifier.padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.height(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            "正在同步支付状态",
                            style = AppTextStyles.labelStrong,
                            color = colorScheme.onSurface
                        )
                        Text(
                            "支付完成后会自动补齐权益发放结果，无需手动刷新。",
                            style = AppTextStyles.bodySmall,
                            color = colorScheme.onSurfaceVariant
                        )
                    }
                    TextButton(
                        onClick = {
                            val o = orderState.value ?: return@TextButton
                            pollingState.value = true
                            vm.payOrderQuery(o.orderNo) { ok, raw ->
                                pollingState.value = false
                                // Parsing runs only on success. A parse exception becomes null,
                                // and err is also null in that case, so a malformed response ends
                                // silently with no toast.
                                val fresh = if (ok) runCatching { BackendV532.queryOrder(JSONObject(raw)) }.getOrNull() else null
                                // On failure the raw callback payload is used as the error
                                // message.
                                val err = if (ok) null else raw
                                if (fresh != null) {
                                    orderState.value = fresh
                                    // Only the "paid" status starts delivery. Any other status
                                    // just reports its label, for example a pending order toasts
                                    // "当前状态：" followed by its statusLabel.
                                    if (fresh.status == "paid") {
                                        // The callback ignores its first argument and takes the
                                        // result from vm.payDeliverInfo. It assigns that value
                                        // even when deliverErr is set, so deliveredState may stay
                                        // or become null.
                                        vm.deliverOrder(fresh.orderNo) { _, deliverErr ->
                                            deliveredState.value = vm.payDeliverInfo
                                            if (deliverErr != null) vm.showToast(deliverErr)
                                        }
                                    } else {
                                        vm.showToast("当前状态：${fresh.statusLabel}")
                                    }
                                } else if (err != null) {
                                    // Reached only when the query failed, because a successful but
                                    // unparseable response leaves err null.
                                    vm.showToast(err)
                                }
                            }
                        },
                        content = { Text("刷新") },
                        shape = AppShapes.button
                    )
                }
            }
        }
    }
}
