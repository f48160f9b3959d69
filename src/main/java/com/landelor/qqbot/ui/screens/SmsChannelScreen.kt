/*
 * Renders an admin screen that shows the SMS channel configuration read-only and sends one
 * comparison message to judge whether the provider charges at once or appears to queue. When the
 * screen first appears it clears the view model error and requests the channel config. Results
 * come back through vm.state, and its smsChannel, smsDiag and error fields decide which cards
 * show. Phone number, charset and custom content stay in local remembered state and reach
 * vm.smsChannelDiag only when the action button is pressed. ChannelInfoRows and DiagResult turn
 * the two result objects into label/value rows through InfoLine.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.smsChannelCheck
import com.landelor.qqbot.smsChannelDiag
import com.landelor.qqbot.data.SmsChannelInfo
import com.landelor.qqbot.data.SmsDiagInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * 短信通道自检（管理员）：展示当前通道配置（只读），并发送一次对照短信，
 * 根据结果判断短信宝是即时扣费（快速通道）还是疑似排队。
 */
@Composable
fun SmsChannelScreen(vm: AppViewModel, onBack: () -> Unit) {
    // collectAsState recomposes the screen on every new state the view model emits, so channel
    // info, diagnostic results and errors appear here without any callback.
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The form fields are remembered only while this screen is composed, so leaving it drops the
    // typed number.
    var mobile by remember { mutableStateOf("") }
    // charset holds the lowercase key "utf8" or "gbk" that is passed to the diagnostic call; the
    // chips show the display labels instead.
    var charset by remember { mutableStateOf("utf8") }
    var customContent by remember { mutableStateOf("") }
    // localError is shown in preference to state.error. Every edit to either text field resets it
    // to null, and so does each send.
    var localError by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, this runs once when the screen enters composition, not on recomposition. The
    // error is cleared first so that a message left over from another screen does not sit above
    // the fresh config.
    LaunchedEffect(Unit) {
        vm.clearError()
        vm.smsChannelCheck()
    }

    PageScaffold(title = "短信通道自检", onBack = onBack, subtitle = "管理员 · 短信宝 v5.22.0") {
        // 内容样例卡：实际发送内容 + 对照结果的参照
        AppCard(Modifier.fillMaxWidth()) {
            Text("实际发送的内容（点对照确认后发给你）", style = AppTextStyles.labelRegular, color = extra.muted)
            Spacer(Modifier.height(4.dp))
            androidx.compose.material3.Text(
                text = "《QQ 机器人》对照测试：行{rowhc}行{row0a}IDQQ&626&状{rowhc}态{row0a}验证码，快速通道到手",
                style = AppTextStyles.bodyLarge,
                color = cs.primary,
            )
            Spacer(Modifier.height(AppDimens.itemGap))
            androidx.compose.material3.Text(
                "装饰符 ＋←↑↓→↵※↳☆ 不计费；实际计入按“{rowhc}{row0a}/税”复数长度截字后计费。",
                style = AppTextStyles.bodySmall,
                color = extra.muted,
            )
            Spacer(Modifier.height(AppDimens.itemGap))
            androidx.compose.material3.Text(
                "目标：确认短信宝是即时扣费（快速通道），还是误入排队表（排队通道）。",
                style = AppTextStyles.bodySmall,
                color = cs.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("当前通道配置（只读）")
        AppCard(Modifier.fillMaxWidth()) {
            val info = state.smsChannel
            when {
                // Branch order matters. The forbidden check uses a safe call, so a null info falls
                // through to the loading row. After the null branch, info is smart-cast to
                // non-null for the ok check.
                info?.error == "forbidden" -> androidx.compose.material3.Text("仅管理员可查看短信通道配置", color = extra.muted, style = AppTextStyles.bodyMedium)
                info == null -> Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    androidx.compose.material3.Text("正在读取短信宝配置…", style = AppTextStyles.labelRegular, color = extra.muted)
                }
                // When ok is false, the screen shows the server error text, or a generic failure
                // text if it is null. Retry only repeats smsChannelCheck.
                !info.ok -> {
                    androidx.compose.material3.Text(info.error ?: "读取失败", color = extra.danger, style = AppTextStyles.bodyMedium)
                    Spacer(Modifier.height(AppDimens.itemGap))
                    TextButton(onClick = { vm.smsChannelCheck() }) {
                        androidx.compose.material3.Text("重试")
                    }
                }
                else -> ChannelInfoRows(info)
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("通道对照测试")
        AppCard(Modifier.fillMaxWidth()) {
            androidx.compose.material3.Text("用短信宝官方批量发送，对照确认是否即时扣费。", style = AppTextStyles.bodySmall, color = extra.muted)
            Spacer(Modifier.height(AppDimens.blockGap))
            androidx.compose.material3.Text("测试内容", style = AppTextStyles.bodySmall, color = extra.muted)
            Spacer(Modifier.height(6.dp))
            // This field is multi-line. Blank input is sent as null, so whitespace-only text
            // counts as empty.
            androidx.compose.material3.OutlinedTextField(
                value = customContent,
                onValueChange = {
                    customContent = it
                    localError = null
                },
                placeholder = { androidx.compose.material3.Text("留空则用内置测试内容") },
                singleLine = false,
                shape = RoundedCornerShape(AppDimens.radius),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(AppDimens.itemGap))
            androidx.compose.material3.Text(
                "收信手机号",
                style = AppTextStyles.bodySmall,
                color = extra.muted,
            )
            Spacer(Modifier.height(6.dp))
            androidx.compose.material3.OutlinedTextField(
                value = mobile,
                onValueChange = {
                    mobile = it
                    localError = null
                },
                placeholder = { androidx.compose.material3.Text("仅本次测试发送，不保存") },
                singleLine = true,
                shape = RoundedCornerShape(AppDimens.radius),
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(AppDimens.itemGap))
            androidx.compose.material3.Text("内容编码", style = AppTextStyles.bodySmall, color = extra.muted)
            Spacer(Modifier.height(6.dp))
            Row {
                // Only these two clicks ever change charset, so exactly one chip is highlighted at
                // any time.
                CharsetChip("UTF-8", charset == "utf8") { charset = "utf8" }
                Spacer(Modifier.width(8.dp))
                CharsetChip("GBK", charset == "gbk") { charset = "gbk" }
            }
            Spacer(Modifier.height(AppDimens.cardGap))
            PrimaryCard(
                title = "单次对照测试",
                kicker = "PROTOCOL DIAGNOSTIC",
                subtitle = "批量发信息把内容发给收信手机号确认，测试号每日百条全程免费；加了短信签名会多烧一条，仅作参考。",
                actionText = "发送对照短信",
                secondaryText = null,
                enabled = true,
                onAction = {
                    localError = null
                    vm.clearError()
                    vm.smsChannelDiag(
                        mobile = mobile,
                        charset = charset,
                        customContent = customContent.ifBlank { null },
                    )
                },
            )
        }

        // Example: localError is null and state.error is "timeout", so "timeout" is shown. An
        // empty or whitespace error hides the row because of isNullOrBlank.
        val err = localError ?: state.error
        if (!err.isNullOrBlank()) {
            Spacer(Modifier.height(AppDimens.itemGap))
            androidx.compose.material3.Text(err, color = extra.danger, style = AppTextStyles.bodyMedium)
        }

        // The result card appears only once smsDiag is non-null. An earlier result stays on screen
        // until the state replaces it.
        state.smsDiag?.let { d ->
            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("对照结果")
            AppCard(Modifier.fillMaxWidth()) { DiagResult(d) }
        }
    }
}

/**
 * Blank string fields are replaced with placeholder text, so no row renders with an empty value
 * column.
 */
@Composable
internal fun ChannelInfoRows(info: SmsChannelInfo) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Text("实际发送内容样例", style = AppTextStyles.labelRegular, color = extra.muted)
    Spacer(Modifier.height(4.dp))
    Text(
        info.contentSample.ifBlank { "（未返回）" },
        style = AppTextStyles.bodyLarge,
        color = cs.primary,
    )
    Spacer(Modifier.height(AppDimens.itemGap))
    InfoLine("短信服务版本", info.version.ifBlank { "—" })
    // Two boolean flags share one row as a yes/no pair. For example, enabled true and configured
    // false gives "是 / 否".
    InfoLine("启用 / 已配置", "${if (info.enabled) "是" else "否"} / ${if (info.configured) "是" else "否"}")
    InfoLine("短信签名", info.sign.ifBlank { "—" })
    InfoLine("接口协议", info.scheme.ifBlank { "—" })
    InfoLine("内容编码", info.charset.ifBlank { "—" })
    InfoLine("当前模板", info.template.ifBlank { "留空 = 系统默认模板" })
    InfoLine("系统默认模板", info.defaultTemplate.ifBlank { "—" })
    InfoLine("产品ID / 扩展号", "${info.productId.ifBlank { "默认" }} / ${info.extNo.ifBlank { "无" }}")
    InfoLine("验证码有效", "${info.ttl} 分钟 · 单号每日 ${info.daily} 条")
    // The counts are shown only when balanceOk is true, with a blank count printed as "0".
    // Otherwise the row shows balanceMsg, or a generic failure text if that is blank.
    InfoLine(
        "余额 / 已发",
        if (info.balanceOk) "${info.balance.ifBlank { "0" }} 条 / ${info.sent.ifBlank { "0" }} 条" else info.balanceMsg.ifBlank { "查询失败" },
    )
    InfoLine("余额接口耗时", "${info.elapsedMs} ms")
    InfoLine("服务端 curl", if (info.curl) "可用" else "不可用")
}

/**
 * chargedImmediately alone picks the headline, its colour and the chip label: success colours when
 * true and warning colours when false.
 */
@Composable
internal fun DiagResult(diag: SmsDiagInfo) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val fast = diag.chargedImmediately
    // The headline takes the remaining width through weight, which keeps the status chip pinned to
    // the right edge.
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        androidx.compose.material3.Text(
            if (fast) "即时扣费 · 快速通道" else "未即时扣费 · 疑似排队队列",
            modifier = Modifier.weight(1f),
            style = AppTextStyles.titleMedium,
            color = if (fast) extra.success else extra.warning,
        )
        StatusChip(
            text = if (fast) "正常" else "需处理",
            accent = if (fast) extra.success else extra.warning,
        )
    }
    Spacer(Modifier.height(AppDimens.itemGap))
    InfoLine("短信宝返回码", diag.rawCode.ifBlank { "—" })
    InfoLine("本次通道耗时", "${diag.ms} ms")
    InfoLine("编码 / 协议", "${diag.charset.ifBlank { "—" }} / ${diag.scheme.ifBlank { "—" }}")
    // Each before/after pair is shown side by side. A blank side becomes "-", so sentBefore "10"
    // with an empty sentAfter renders "10 → -".
    InfoLine("已发条数", "${diag.sentBefore.ifBlank { "-" }} → ${diag.sentAfter.ifBlank { "-" }}")
    InfoLine("余额", "${diag.balanceBefore.ifBlank { "-" }} → ${diag.balanceAfter.ifBlank { "-" }}")
    Spacer(Modifier.height(6.dp))
    Text("本次发送正文", style = AppTextStyles.labelRegular, color = extra.muted)
    Spacer(Modifier.height(4.dp))
    Text(
        diag.content.ifBlank { "（未返回）" },
        style = AppTextStyles.bodyMedium,
        color = cs.onSurface,
    )
    // The verdict row and its spacer are left out entirely when the server sends a blank verdict.
    if (diag.verdict.isNotBlank()) {
        Spacer(Modifier.height(AppDimens.itemGap))
        Text(diag.verdict, style = AppTextStyles.labelRegular, color = cs.onSurfaceVariant)
    }
}

/**
 * The fixed 112dp label column keeps values aligned across every row. The value takes the rest of
 * the width and wraps, and Top alignment keeps the label on the value's first line. Each row ends
 * with a 4dp spacer.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    val extra = LocalExtraColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = androidx.compose.ui.Alignment.Top) {
        Text(label, modifier = Modifier.width(112.dp), style = AppTextStyles.labelRegular, color = extra.muted)
        Text(value, modifier = Modifier.weight(1f), style = AppTextStyles.labelRegular, color = MaterialTheme.colorScheme.onSurface)
    }
    Spacer(Modifier.height(4.dp))
}

/**
 * Selection swaps fill, border and text colour together. clip comes before background so the fill
 * and ripple follow the circle. padding comes after clickable so the whole pill, including its
 * padding, responds to taps.
 */
@Composable
internal fun CharsetChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Box(
        modifier = Modifier
            .clip(CircleShape)
            .background(if (selected) cs.primary else cs.surface)
            .border(
                width = 1.dp,
                color = if (selected) cs.primary else extra.outlineSoft,
                shape = CircleShape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 7.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            style = AppTextStyles.labelRegular,
            color = if (selected) cs.onPrimary else cs.onSurfaceVariant,
        )
    }
}

/** 主色强调卡：小标题 kicker、标题、说明与一个主操作按钮（可选次要说明）。 */
@Composable
private fun PrimaryCard(
    title: String,
    kicker: String,
    subtitle: String,
    actionText: String,
    secondaryText: String?,
    enabled: Boolean,
    onAction: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The container is the primary colour at 6% alpha. secondaryText is drawn only when non-null,
    // and this screen passes null. The button forwards onAction unchanged and respects enabled.
    AppCard(Modifier.fillMaxWidth(), container = cs.primary.copy(alpha = 0.06f)) {
        Text(kicker, style = AppTextStyles.labelRegular, color = cs.primary)
        Spacer(Modifier.height(4.dp))
        Text(title, style = AppTextStyles.titleMedium, color = cs.onSurface)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, style = AppTextStyles.bodySmall, color = extra.muted)
        secondaryText?.let { Text(it, style = AppTextStyles.labelRegular, color = extra.muted) }
        Spacer(Modifier.height(AppDimens.itemGap))
        androidx.compose.material3.Button(onClick = onAction, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(actionText) }
    }
}
