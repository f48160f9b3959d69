package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.data.PayOrderInfo
import com.landelor.qqbot.payOrders
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONObject

/** 我的订单：订单状态、金额与发货结果（卡密可复制）。 */
@Composable
fun PayOrdersScreen(vm: AppViewModel, onBack: () -> Unit, onBuy: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val clipboard = LocalClipboardManager.current
    var orders by remember { mutableStateOf<List<PayOrderInfo>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }

    fun load() {
        vm.payOrders { ok, raw ->
            val j = if (ok) runCatching { JSONObject(raw) }.getOrNull() else null
            if (j == null) { loadError = if (ok) "解析失败" else raw; return@payOrders }
            orders = BackendV532.orders(j)
            loadError = null
        }
    }
    LaunchedEffect(Unit) { load() }

    PageScaffold(
        title = "我的订单",
        subtitle = "订单状态与发货记录",
        onBack = onBack,
        trailing = { TextButton(onClick = { load() }) { Text("刷新") } },
    ) {
        val list = orders
        if (list == null) {
            AppCard(Modifier.fillMaxWidth()) {
                Text(loadError ?: "加载中…", color = if (loadError != null) extra.danger else extra.muted, style = AppTextStyles.bodyMedium)
            }
            return@PageScaffold
        }
        if (list.isEmpty()) {
            AppCard(Modifier.fillMaxWidth()) {
                Text("暂无订单", color = extra.muted, style = AppTextStyles.bodyMedium)
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = onBuy) { Text("去购买") }
            }
            return@PageScaffold
        }
        list.forEach { o ->
            AppCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(o.typeLabel.ifBlank { o.type }, color = cs.onSurface, style = AppTextStyles.titleMedium, modifier = Modifier.weight(1f))
                    val tone = when (o.status) {
                        "shipped" -> extra.success
                        "paid" -> cs.primary
                        "pending" -> extra.warning
                        else -> extra.muted
                    }
                    OrderCardTag(o.statusLabel, tone)
                }
                OrderCardSummary(extra, o, cs)
                PayInfoLine("订单号", o.orderNo, true)
                PayInfoLine("通道", o.channelLabel.ifBlank { o.channel })
                PayInfoLine("下单时间", o.createdAt)
                o.deliver?.let { d ->
                    if (d.text.isNotBlank()) PayInfoLine("发货", d.text)
                    if (d.cardCode.isNotBlank()) {
                        PayInfoLine("卡密", d.cardCode, true)
                        TextButton(onClick = {
                            clipboard.setText(AnnotatedString(d.cardCode))
                            vm.showToast("已复制")
                        }) { Text("复制卡密") }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
