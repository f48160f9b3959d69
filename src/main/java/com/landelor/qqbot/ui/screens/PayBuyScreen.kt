/*
 * Runs the online purchase flow: it fetches the public payment config once, picks default
 * selections from it, and then shows one of several views (loading or error, closed, order result
 * or the three-step order form). All choices and results live in remembered MutableStates created
 * in PayBuyScreen and handed by reference to the content classes, which both read and write them.
 * Once an order exists, setting polling to true drives a three-second status query loop that
 * records the order, asks for delivery when it is paid and stops at a terminal status. The helpers
 * below are the small composables and functions the screens and dialogs share.
 */
package com.landelor.qqbot.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.data.CouponPreview
import com.landelor.qqbot.data.PayDeliverInfo
import com.landelor.qqbot.data.PayLaunchInfo
import com.landelor.qqbot.data.PayOrderInfo
import com.landelor.qqbot.data.PayPublicInfo
import com.landelor.qqbot.deliverOrder
import com.landelor.qqbot.payDeliverInfo
import com.landelor.qqbot.payOrderQuery
import com.landelor.qqbot.payPublic
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import kotlinx.coroutines.delay
import org.json.JSONObject

/** 需要选择生效群的订单类型（与 PayBuyActionContent 的校验一致）。 */
private val GroupTypes = setOf("renew", "sign", "aiad", "live", "gamecast")

/**
 * 在线购买：01 选择项目、02 套餐、03 支付方式，下单后展示支付结果与自动查询，已支付的订单自动发货。
 */
@Composable
fun PayBuyScreen(vm: AppViewModel, onBack: () -> Unit, onOrders: () -> Unit) {
    // Collected app state; only its group list is read here, to offer the target-group chips.
    val s by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current

    // Held with remember, so these values survive recomposition but are lost when the screen
    // leaves composition; each one is shared with the content classes, which mutate it directly.
    val busy = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val pub = remember { mutableStateOf<PayPublicInfo?>(null) }
    val type = remember { mutableStateOf("") }
    val plan = remember { mutableStateOf("") }
    val channel = remember { mutableStateOf("") }
    val method = remember { mutableStateOf("") }
    val cardKind = remember { mutableStateOf("group") }
    val groupNo = remember { mutableStateOf("") }
    val authCode = remember { mutableStateOf("") }
    val qj45Type = remember { mutableStateOf("") }
    val couponCode = remember { mutableStateOf("") }
    val couponPreview = remember { mutableStateOf<CouponPreview?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val delivered = remember { mutableStateOf<PayDeliverInfo?>(null) }
    val launch = remember { mutableStateOf<PayLaunchInfo?>(null) }
    val order = remember { mutableStateOf<PayOrderInfo?>(null) }
    val polling = remember { mutableStateOf(false) }

    // Keyed on Unit, so the public config is requested only once per entry into composition.
    LaunchedEffect(Unit) { payBuyScreenLoadPublic(vm, busy, loadError, pub) }
    // 首次拿到配置时默认选中第一个开放的类型、其首个已定价套餐与第一种支付方式
    LaunchedEffect(pub.value) {
        // Runs again whenever a new config object arrives; nothing happens until one exists.
        val p = pub.value ?: return@LaunchedEffect
        // The isBlank checks keep a selection already made, so only the first config fills in
        // defaults.
        if (type.value.isBlank()) p.types.firstOrNull { it.enabled }?.let { t ->
            type.value = t.type
            // Takes the first plan with a positive price, or falls back to "month" when none is
            // priced (for example, plans priced 0 and 0 give "month").
            plan.value = t.plans.firstOrNull { it.fen > 0 }?.plan ?: "month"
        }
        // Each option is a triple of channel, method and label; only the first two are stored.
        if (channel.value.isBlank()) BackendV532.methodOptions(p).firstOrNull()?.let { channel.value = it.first; method.value = it.second }
    }
    // 待支付时每 3 秒查询一次；已支付即发货，终态停止
    LaunchedEffect(polling.value) {
        // Keyed on polling.value, so setting polling to false changes the key, cancels the running
        // loop during its delay, and the restarted effect leaves the loop at once.
        while (polling.value) {
            // The delay comes first, so the first status query is sent three seconds after polling
            // starts.
            delay(3000)
            // Ends the loop if there is no current order to query.
            val no = order.value?.orderNo ?: break
            // The callback is asynchronous and the loop does not wait for it, so queries keep
            // going out every three seconds whether or not earlier answers have come back.
            vm.payOrderQuery(no) { ok, raw ->
                val q = if (ok) runCatching { BackendV532.queryOrder(JSONObject(raw)) }.getOrNull() else null
                if (q != null) {
                    order.value = q
                    // A shipped order already carries its delivery info, so no delivery call is
                    // made for it.
                    if (q.status == "shipped") delivered.value = q.deliver
                    // A paid order triggers delivery; afterwards delivered is read from the view
                    // model whether or not an error came back.
                    if (q.status == "paid") vm.deliverOrder(q.orderNo) { _, err ->
                        delivered.value = vm.payDeliverInfo
                        if (err != null) error.value = err
                    }
                    // A terminal status stops polling, which in turn cancels this effect through
                    // its key.
                    if (q.isTerminal) polling.value = false
                }
            }
        }
    }

    // The content below picks exactly one view and returns early from the scaffold after drawing
    // it.
    PageScaffold(
        title = "购买授权",
        subtitle = "在线支付 · 自动发货",
        onBack = onBack,
        trailing = { TextButton(onClick = onOrders) { Text("我的订单") } },
    ) {
        val p = pub.value
        // With no config yet, the card shows the load error if there is one, otherwise a loading
        // text.
        if (p == null) {
            AppCard(Modifier.fillMaxWidth()) {
                if (loadError.value != null) with(PayBuyLoadErrorContent(extra, vm, loadError, busy, pub)) { invoke() }
                else Text("加载中…", color = extra.muted, style = AppTextStyles.bodyMedium)
            }
            return@PageScaffold
        }
        // A config that is loaded but disabled replaces the whole form with the closed notice.
        if (!p.enabled) {
            AppCard(Modifier.fillMaxWidth()) { PayBuyClosedContent(cs, p, extra)(this) }
            return@PageScaffold
        }
        // The message card sits above whichever view follows, including the order result.
        if (error.value != null || notice.value != null) {
            AppCard(Modifier.fillMaxWidth(), container = cs.primaryContainer) { PayBuyMessageContent(extra, cs, error, notice)(this) }
            Spacer(Modifier.height(12.dp))
        }

        // An existing order replaces the selection form until the user resets it.
        val o = order.value
        if (o != null) {
            // 下单结果：订单摘要、支付动作与发货结果
            val succeeded = delivered.value != null || o.status == "shipped"
            AppCard(Modifier.fillMaxWidth()) {
                PayBuyContent(o, extra, cs)()
                PayBuyScreenContent(
                    succeeded, o, extra, cs, onOrders, vm, context, clipboard,
                    if (succeeded) extra.success else extra.warning, delivered, launch, polling, order,
                ).invoke(this)
                // The status block is shown only while polling is active.
                if (polling.value) PayBuyStatusContent(cs, vm, order, delivered, polling)()
                // Clears only the order and its results and stops polling; the type, plan, channel
                // and other choices are kept, so the form reopens with them.
                TextButton(onClick = {
                    order.value = null; launch.value = null; delivered.value = null; polling.value = false
                }) { Text("重新选择") }
            }
            return@PageScaffold
        }

        val options = BackendV532.methodOptions(p)
        val currentType = p.types.firstOrNull { it.type == type.value }
        val currentPlan = currentType?.plans?.firstOrNull { it.plan == plan.value }
        // The shown price is the coupon's final amount when the preview is ok, otherwise the plan
        // price, otherwise 0. For example, a plan at 990 fen with an ok preview of 500 shows 500,
        // and with a preview that is not ok shows 990.
        val fen = couponPreview.value?.takeIf { it.ok }?.finalFen ?: currentPlan?.fen ?: 0

        GradientCard(Modifier.fillMaxWidth()) {
            Box { with(PayBuyGradientCardContent(fen, currentType, currentPlan, options, couponPreview, channel, method)) { invoke() } }
        }
        Spacer(Modifier.height(12.dp))
        AppCard(Modifier.fillMaxWidth()) { PayBuyTypeContent(p, type, plan, couponPreview)(this) }
        Spacer(Modifier.height(12.dp))
        AppCard(Modifier.fillMaxWidth()) {
            PayStepHeader(step = "02", title = "选择套餐", subtitle = "按时长计价 · 未定价的套餐不可选")
            // When the selected type is not found among the config's types, no plans are listed.
            currentType?.plans?.forEachIndexed { idx, pl ->
                if (idx > 0) Spacer(Modifier.height(8.dp))
                // Unpriced plans are drawn but disabled; picking a plan clears the coupon preview,
                // because the preview's final amount was computed for the previous plan.
                PayChoiceCard(
                    mark = pl.days.toString(), title = pl.label, subtitle = pl.priceText,
                    selected = plan.value == pl.plan, enabled = pl.fen > 0,
                    onClick = { plan.value = pl.plan; couponPreview.value = null },
                )
            }
            // The card-kind chips appear only for the card type.
            if (type.value == "card") {
                Spacer(Modifier.height(12.dp))
                Text("卡密类型", color = extra.muted, style = AppTextStyles.labelRegular)
                OptionChips(CardKinds, cardKind.value) { cardKind.value = it }
            }
            // These types need a target group; the chips are still drawn when the list is empty,
            // with the hint above them.
            if (type.value in GroupTypes) {
                Spacer(Modifier.height(12.dp))
                Text("生效群", color = extra.muted, style = AppTextStyles.labelRegular)
                if (s.groups.isEmpty()) Text("暂无可选的群", color = extra.muted, style = AppTextStyles.bodyMedium)
                // The chip value stored is the group number, while the label shows the name with
                // the number.
                OptionChips(s.groups.map { it.number to "${it.name}（${it.number}）" }, groupNo.value) { groupNo.value = it }
            }
        }
        Spacer(Modifier.height(12.dp))
        AppCard(Modifier.fillMaxWidth()) {
            PayStepHeader(step = "03", title = "支付方式", subtitle = "后台开放的官方 / 聚合通道")
            if (options.isEmpty()) Text("暂无可用的支付方式", color = extra.muted, style = AppTextStyles.bodyMedium)
            // Each option destructures into channel, method and label.
            options.forEachIndexed { idx, (ch, m, label) ->
                if (idx > 0) Spacer(Modifier.height(8.dp))
                PayChoiceCard(
                    mark = payTypeTag(ch), title = label, subtitle = ch,
                    selected = channel.value == ch && method.value == m, enabled = true,
                    onClick = { channel.value = ch; method.value = m },
                )
            }
            // The shown qj45 type falls back to the config default while qj45Type is still blank;
            // qj45Type stays blank until a chip is tapped.
            if (channel.value == "qj45" && p.qj45Types.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                OptionChips(p.qj45Types, qj45Type.value.ifBlank { p.qj45Default }) { qj45Type.value = it }
            }
            if (method.value == "face") {
                Spacer(Modifier.height(8.dp))
                // Non-digit characters are stripped as they are typed, so the payment code holds
                // digits only.
                OutlinedTextField(
                    value = authCode.value, onValueChange = { authCode.value = it.filter(Char::isDigit) },
                    modifier = Modifier.fillMaxWidth(), label = { Text("付款码") }, singleLine = true, shape = AppShapes.field,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Any edit to the coupon code drops the preview, so a discount worked out for the old
            // code is no longer applied to the price.
            OutlinedTextField(
                value = couponCode.value, onValueChange = { couponCode.value = it; couponPreview.value = null },
                modifier = Modifier.fillMaxWidth(), label = { Text("优惠码（可选）") }, singleLine = true, shape = AppShapes.field,
            )
        }
        Spacer(Modifier.height(12.dp))
        AppCard(Modifier.fillMaxWidth()) {
            // Receives every selection and result state, since placing the order reads the choices
            // and writes the order, launch, message and polling values.
            with(
                PayBuyActionContent(
                    fen, options, p, vm, extra, busy, type, groupNo, error, notice, delivered, launch, order, polling,
                    plan, channel, method, cardKind, authCode, qj45Type, couponCode,
                )
            ) { invoke() }
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** 拉取支付公开配置，结果写入 [pub]；失败写入 [loadError]。 */
internal fun payBuyScreenLoadPublic(
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    loadError: MutableState<String?>,
    pub: MutableState<PayPublicInfo?>,
) {
    // Busy is set before the request and cleared in its callback.
    busy.value = true
    vm.payPublic { ok, raw ->
        busy.value = false
        // A request that failed and a body that did not parse both leave j null.
        val j = if (ok) runCatching { JSONObject(raw) }.getOrNull() else null
        // The message is a fixed parse-failure text when the request succeeded, otherwise the raw
        // response body.
        if (j == null) { loadError.value = if (ok) "解析失败" else raw; return@payPublic }
        pub.value = BackendV532.payPublic(j)
        // A successful load clears any earlier error.
        loadError.value = null
    }
}

/** 用系统浏览器 / 支付 App 打开支付链接。 */
internal fun payBuyScreenOpenUrl(vm: AppViewModel, context: Context, url: String) {
    // NEW_TASK lets the intent start from a context that is not an activity; any exception, for
    // example when no app can handle the link, ends in a toast instead of a crash.
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { vm.showToast("无法打开支付页面，请复制链接到浏览器") }
}

/** 套餐包的选择结果：套餐 id、支付通道与方式，以及是否为自定义金额和其值。 */
internal data class PayResult(
    val packId: String = "",
    val channel: String = "",
    val method: String = "",
    val custom: Boolean = false,
    val value: String = "",
)

/** 套餐包的选择回调：(是否自定义金额, 值)；自定义金额不超过 [customMax]，结果记入 [onResult]。 */
internal fun applyPackChoice(
    packId: MutableState<String>,
    method: MutableState<String>,
    channel: MutableState<String>,
    onResult: MutableState<PayResult?>,
    custom: MutableState<Boolean>,
    customValue: MutableState<String>,
    customMax: MutableState<String>,
    isCustom: Boolean,
    value: String?,
) {
    custom.value = isCustom
    if (isCustom) {
        // A blank or non-numeric maximum removes the cap.
        val max = customMax.value.toIntOrNull() ?: Int.MAX_VALUE
        // For example, a maximum of "500" and a value of "800" give "500"; a value of "abc" gives
        // an empty string.
        customValue.value = value.orEmpty().toIntOrNull()?.coerceAtMost(max)?.toString().orEmpty()
    }
    /**
     * For a non-custom choice the value is stored as given and customValue is left unchanged.
     */
    onResult.value = PayResult(packId.value, channel.value, method.value, isCustom, if (isCustom) customValue.value else value.orEmpty())
}

/** 分 → "¥x.yy"。 */
internal fun formatPayFen(fen: Int): String = BackendV532.yuan(fen)

/** 类型 / 通道的短标记。 */
internal fun payTypeTag(type: String): String = when (type) {
    "card" -> "卡"
    "renew" -> "续"
    "sign" -> "签"
    "aiad" -> "AI"
    "live" -> "播"
    "gamecast" -> "游"
    "wxpay" -> "微"
    "alipay" -> "支"
    "qj45" -> "码"
    else -> type.take(2).uppercase()
}

/**
 * Shows a large step number beside a title and a muted subtitle.
 */
@Composable
internal fun PayStepHeader(step: String, title: String, subtitle: String) {
    val cs = MaterialTheme.colorScheme
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(bottom = 10.dp)) {
        Text(step, color = cs.primary, style = AppTextStyles.titleLarge)
        Spacer(Modifier.width(10.dp))
        Column {
            Text(title, color = cs.onSurface, style = AppTextStyles.titleMedium)
            Text(subtitle, color = LocalExtraColors.current.muted, style = AppTextStyles.labelRegular)
        }
    }
}

/** 可选卡片：选中时描主色边框；不可用时变灰且不响应点击。 */
@Composable
internal fun PayChoiceCard(mark: String, title: String, subtitle: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Disabled cards tint their mark with the muted colour instead of the primary one.
    val tint = if (enabled) cs.primary else extra.muted
    // Selected cards get a 2 dp primary border and the others a 1 dp outline; clickable with
    // enabled false ignores taps.
    Row(
        Modifier.fillMaxWidth()
            .border(if (selected) 2.dp else 1.dp, if (selected) cs.primary else extra.outline, AppShapes.field)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(36.dp).background(tint.copy(alpha = 0.12f), AppShapes.field), contentAlignment = Alignment.Center) {
            Text(mark, color = tint, style = AppTextStyles.labelRegular)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = if (enabled) cs.onSurface else extra.muted, style = AppTextStyles.bodyMedium)
            Text(subtitle, color = extra.muted, style = AppTextStyles.labelRegular)
        }
        if (selected) Text("✓", color = cs.primary, style = AppTextStyles.titleMedium)
    }
}

@Composable
internal fun GradientActionButton(text: String, loading: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // The button is disabled while loading, and a small spinner then appears before the text.
    Button(onClick = onClick, enabled = enabled && !loading, modifier = Modifier.fillMaxWidth().height(48.dp), shape = AppShapes.button) {
        if (loading) { CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp, color = Color.White); Spacer(Modifier.width(8.dp)) }
        Text(text)
    }
}

@Composable
internal fun PayInfoLine(label: String, value: String, strong: Boolean = false) {
    val extra = LocalExtraColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The fixed 64 dp label width lines up the values of stacked lines.
        Text(label, color = extra.muted, style = AppTextStyles.labelRegular, modifier = Modifier.width(64.dp))
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = if (strong) AppTextStyles.labelStrong else AppTextStyles.labelRegular)
    }
}

@Composable
internal fun PayThinDivider() = HorizontalDivider(color = LocalExtraColors.current.outline.copy(alpha = 0.4f))

@Composable
internal fun PayKeyValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        // The weighted label takes the free width, pushing the value to the right edge.
        Text(label, color = LocalExtraColors.current.muted, style = AppTextStyles.labelRegular, modifier = Modifier.weight(1f))
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.labelRegular)
    }
}

@Composable
internal fun PayStatusPill(text: String, color: Color) {
    // The background is the text colour at 12 percent alpha, so the pill matches its text.
    Text(
        text, color = color, style = AppTextStyles.labelStrong,
        modifier = Modifier.background(color.copy(alpha = 0.12f), AppShapes.chip).padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** 三步进度：下单 → 支付 → 发放。 */
@Composable
internal fun PayProgress(activeIndex: Int) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // A step is lit when its index is at most activeIndex; for example, 1 lights the first two
        // bars, -1 lights none and 2 or more lights all three.
        listOf("已下单", "已支付", "已发放").forEachIndexed { i, label ->
            val on = i <= activeIndex
            Column(Modifier.weight(1f)) {
                Box(Modifier.fillMaxWidth().height(4.dp).background(if (on) cs.primary else extra.outline, AppShapes.chip))
                Text(label, color = if (on) cs.primary else extra.muted, style = AppTextStyles.labelRegular)
            }
        }
    }
}

@Composable
internal fun PayHintRow(text: String) {
    Text(
        text, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodySmall,
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f), AppShapes.cardSmall).padding(12.dp),
    )
}

/** 用 zxing 编码后逐格绘制的二维码。 */
@Composable
internal fun PayQrCode(content: String, sizeDp: Int) {
    // Re-encodes only when content changes; an encoding failure gives null and leaves a blank
    // white square.
    val matrix = remember(content) { runCatching { QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0) }.getOrNull() }
    Canvas(Modifier.size(sizeDp.dp).background(Color.White)) {
        val m = matrix ?: return@Canvas
        // Cell size comes from the width alone and is used for both axes; for example, a 290 px
        // canvas and a 29-cell matrix give 10 px cells.
        val cell = size.width / m.width
        for (x in 0 until m.width) for (y in 0 until m.height) {
            if (m.get(x, y)) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell, cell))
        }
    }
}
