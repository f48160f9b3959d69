/*
 * Renders a payment-status panel with a small spinner beside a status line, then a manual-query
 * button and a stop button. The class is itself a composable lambda that holds three MutableState
 * objects and writes to them from button callbacks, so anything else observing those states sees
 * the changes. The manual query sends the current order number through vm.payOrderQuery, parses
 * the raw reply into a PayOrderInfo, stores it, and clears pollingState once the order is
 * terminal. The stop button clears pollingState directly and shows a toast.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.payOrderQuery
import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.data.PayDeliverInfo
import com.landelor.qqbot.data.PayOrderInfo
import com.landelor.qqbot.ui.theme.AppTextStyles

import org.json.JSONObject

/**
 * 支付状态区：「正在自动查询」提示 + [CircularProgressIndicator] + 手动查询 / 停止轮询两颗按钮。
 *
 * [scheme] 提供提示文字颜色，[vm] 供按钮回调调用。
 */
internal class PayBuyStatusContent(
    private val scheme: ColorScheme,
    private val vm: AppViewModel,
    private val orderState: MutableState<PayOrderInfo?>,
    private val deliveredState: MutableState<PayDeliverInfo?>,
    private val pollingState: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(
                    modifier = Modifier.size(15.dp),
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(9.dp))
                // weight(1f) gives the text whatever width remains after the 15dp spinner and the
                // 9dp gap, so long text wraps inside the row.
                Text(
                    text = "正在自动查询支付状态 · 每 3 秒一次",
                    modifier = Modifier.weight(1f),
                    color = scheme.onSurface,
                    style = AppTextStyles.labelRegular,
                )
            }

            Spacer(Modifier.height(8.dp))

            // Both buttons use weight(1f), so they split the row width equally after the 8dp gap.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // orEmpty turns a missing order into an empty string, so the single blank check
                // skips the query both when there is no order and when its number is blank.
                OutlinedButton(
                    onClick = {
                        val no = orderState.value?.orderNo.orEmpty()
                        if (no.isNotBlank()) {
                            // Only an ok reply is used. If either the JSON parse or queryOrder
                            // throws, runCatching drops the result and all three states keep their
                            // values.
                            vm.payOrderQuery(no) { ok, raw ->
                                if (ok) {
                                    // 解析失败时忽略本次结果
                                    runCatching { JSONObject(raw) }
                                        .getOrNull()
                                        ?.let { runCatching { BackendV532.queryOrder(it) }.getOrNull() }
                                        ?.let { q ->
                                            orderState.value = q
                                            // Delivery info is written only for status "shipped".
                                            // Other statuses leave any earlier deliveredState
                                            // untouched.
                                            if (q.status == "shipped") deliveredState.value = q.deliver
                                            // A terminal result found by a manual query clears
                                            // pollingState, the same signal the stop button sends.
                                            if (q.isTerminal) pollingState.value = false  // 终态停轮询
                                        }
                                }
                            }
                        }
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("手动查询")
                }
                // Stopping flips only pollingState and shows a toast. orderState and
                // deliveredState keep their last values.
                TextButton(
                    onClick = {
                        pollingState.value = false
                        vm.showToast("已停止自动查询，可在「我的订单」继续查看")
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("停止轮询")
                }
            }
        }
    }
}
