/*
 * Builds the admin cards screen: four stat tiles, the generator panel, the freshly generated
 * codes, the card list and the batch panel, stacked in one PageScaffold. Every form field of the
 * generator and the batch panel is a remembered holder created here and passed down to
 * CardsGeneratorContent and CardsScreenAppCardContent. Their values therefore survive collapsing a
 * panel and recomposition, but reset once the screen leaves composition. Card data, counts and
 * busy flags come from the view model state, and the copy, void, delete and clear actions call the
 * view model directly. CardKinds, BatchKinds and Plans are value-to-label pairs shared with those
 * panels.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.clearGeneratedCodes
import com.landelor.qqbot.data.CardBatchInfo
import com.landelor.qqbot.data.CardInfo
import com.landelor.qqbot.deleteCard
import com.landelor.qqbot.loadBatches
import com.landelor.qqbot.loadCards
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import com.landelor.qqbot.voidCard

/** 卡密类型（值, 标签）。 */
internal val CardKinds = listOf(
    "group" to "群授权", "sign" to "签到系统", "aiad" to "AI 广告拦截",
    "live" to "直播监控", "wecom" to "企业微信渠道", "wx" to "个人微信渠道",
)

/** 批次可选的卡密用途：不含 AD- 卡密。 */
internal val BatchKinds = CardKinds.filter { it.first != "aiad" }

/** 时长面额；"custom" 时生成器显示自定义天数。 */
internal val Plans = listOf("day" to "1 天", "week" to "1 周", "month" to "1 个月", "year" to "1 年", "custom" to "自定义天数")

/**
 * 卡密管理（管理员）：统计、生成器、新生成的卡密、卡密列表（作废 / 删除）与批次。
 */
@Composable
fun CardsScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The State holder itself is passed to the child panels so they read its current value on
    // their own, while s below is this composition's snapshot.
    val uiState = vm.state.collectAsState()
    // Lambdas built below capture this snapshot, so copy-all copies the list as it was when this
    // composition ran. Any state change recomposes and rebuilds them.
    val s = uiState.value
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val clipboard = LocalClipboardManager.current

    // 生成器
    val generatorOpen = remember { mutableStateOf(true) }
    // Starts on "group", the first value in CardKinds.
    val kind = remember { mutableStateOf("group") }
    // "month" is a Plans value other than "custom", so the custom-days field starts hidden.
    val plan = remember { mutableStateOf("month") }
    val customDays = remember { mutableStateOf("") }
    // Starts at "1", the same value the generator falls back to for an empty or unparsable count.
    val count = remember { mutableStateOf("1") }
    val note = remember { mutableStateOf("") }
    val twofa = remember { mutableStateOf("") }
    // 批次
    val batchOpen = remember { mutableStateOf(false) }
    // The batch panel starts collapsed (batchOpen false), but its form is set to open for when it
    // expands.
    val batchFormOpen = remember { mutableStateOf(true) }
    val bName = remember { mutableStateOf("") }
    val bPlan = remember { mutableStateOf("month") }
    val bKind = remember { mutableStateOf("group") }
    val bCount = remember { mutableStateOf("10") }
    val bDiscount = remember { mutableStateOf("100") }
    val bTrial = remember { mutableStateOf(false) }
    val bValidFrom = remember { mutableStateOf("") }
    val bValidUntil = remember { mutableStateOf("") }
    val bNote = remember { mutableStateOf("") }
    val bTwofa = remember { mutableStateOf("") }
    // Codes shown by the batch panel live only in this local holder, not in the view model state,
    // so they are lost when the screen leaves composition.
    val batchCodes = remember { mutableStateOf<List<String>>(emptyList()) }
    val pendingBatchDelete = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the effect runs once each time the screen enters composition and never on
    // recomposition. Both loads run in order in one coroutine.
    LaunchedEffect(Unit) { vm.loadCards(); vm.loadBatches() }

    PageScaffold(title = "卡密管理", subtitle = "生成 · 作废 · 批次 · 兑付记录", onBack = onBack) {
        // Each tile has weight 1f, so the four share the row width equally.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            BatchStatTile("全部", s.cardStat.all, cs.primary, Modifier.weight(1f))
            BatchStatTile("未使用", s.cardStat.unused, extra.success, Modifier.weight(1f))
            BatchStatTile("已使用", s.cardStat.used, extra.accentPurple, Modifier.weight(1f))
            BatchStatTile("已作废", s.cardStat.void, extra.muted, Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        AppCard(Modifier.fillMaxWidth()) {
            // A fresh CardsGeneratorContent is built on every recomposition and invoked at once
            // with this ColumnScope. It only holds references to the holders, so no field value is
            // lost.
            CardsGeneratorContent(vm, cs, extra, generatorOpen, kind, plan, customDays, count, note, uiState, twofa)(this)
        }
        // The card is shown only while the state's generatedCodes list is non-empty, so clearing
        // that list through the view model also hides it.
        if (s.generatedCodes.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // Copy-one puts a single code on the clipboard. Copy-all joins the codes one per line,
            // so three codes give three lines and the toast "已复制 3 张卡密".
            GeneratedCodesCard(
                codes = s.generatedCodes,
                onCopyOne = { code ->
                    clipboard.setText(AnnotatedString(code))
                    vm.showToast("卡密已复制：$code")
                },
                onCopyAll = {
                    clipboard.setText(AnnotatedString(s.generatedCodes.joinToString("\n")))
                    vm.showToast("已复制 ${s.generatedCodes.size} 张卡密")
                },
                onClear = { vm.clearGeneratedCodes() },
            )
        }
        Spacer(Modifier.height(12.dp))
        AppCard(Modifier.fillMaxWidth()) {
            PageSectionLabel("卡密列表 · ${s.cards.size} 张")
            // The loading and empty hints are exclusive, but the forEach below runs either way.
            // Cards already in state still render while cardsLoaded is false.
            if (!s.cardsLoaded) {
                Text("加载中…", style = AppTextStyles.labelRegular, color = extra.muted)
            } else if (s.cards.isEmpty()) {
                Text("暂无卡密，在上方生成。", style = AppTextStyles.labelRegular, color = extra.muted)
            }
            // Each row's callbacks capture that card's id. Void and delete go straight to the view
            // model with no confirmation step, unlike batch deletion.
            s.cards.forEach { c ->
                CardRow(
                    card = c,
                    onCopy = {
                        clipboard.setText(AnnotatedString(c.code))
                        vm.showToast("卡密已复制：${c.code}")
                    },
                    onVoid = { vm.voidCard(c.id) },
                    onDelete = { vm.deleteCard(c.id) },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        AppCard(Modifier.fillMaxWidth()) {
            // Arguments are positional, and many share the type MutableState<String>. Their order
            // must match that constructor's parameters, because a swap would still compile.
            CardsScreenAppCardContent(
                vm, clipboard, extra, cs, batchOpen, uiState, batchFormOpen, bName, bPlan, bKind, bCount,
                bDiscount, bTrial, bValidFrom, bValidUntil, bNote, bTwofa, batchCodes, pendingBatchDelete,
            )(this)
        }
        Spacer(Modifier.height(16.dp))
    }
}

/** 统计格：数字在上、标题在下，底色为 [tint] 的浅色。 */
@Composable
internal fun BatchStatTile(title: String, value: Int, tint: Color, modifier: Modifier = Modifier) {
    // The background is applied before the padding, so the 10% tint fills the whole tile including
    // the padded area.
    Column(
        modifier = modifier.background(tint.copy(alpha = 0.1f), AppShapes.field).padding(vertical = 10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("$value", color = tint, style = AppTextStyles.titleMedium)
        Text(title, color = tint, style = AppTextStyles.labelRegular)
    }
}

/** 新生成的卡密：逐张复制、全部复制、清空。 */
@Composable
internal fun GeneratedCodesCard(codes: List<String>, onCopyOne: (String) -> Unit, onCopyAll: () -> Unit, onClear: () -> Unit) {
    val extra = LocalExtraColors.current
    AppCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("新生成 ${codes.size} 张", style = AppTextStyles.titleMedium, modifier = Modifier.weight(1f))
            TextButton(onClick = onCopyAll) { Text("全部复制") }
            TextButton(onClick = onClear) { Text("清空") }
        }
        codes.forEach { code ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(code, style = AppTextStyles.bodyMedium, modifier = Modifier.weight(1f))
                TextButton(onClick = { onCopyOne(code) }) { Text("复制", color = extra.muted) }
            }
        }
    }
}

/** 一个批次：名称、面额与用途、兑付进度；复制卡密与两步删除。 */
@Composable
internal fun BatchRow(
    batch: CardBatchInfo,
    onCopy: () -> Unit,
    onSelect: () -> Unit,
    isPending: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Column(Modifier.fillMaxWidth().background(cs.surfaceVariant.copy(alpha = 0.5f), AppShapes.field).padding(10.dp)) {
        // A blank batch name falls back to the batch id.
        Text(batch.name.ifBlank { batch.id }, style = AppTextStyles.bodyMedium, color = cs.onSurface)
        // For example, a trial batch with 3 of 10 codes used ends with "已兑付 3/10 · 试用".
        Text(
            "${batch.planLabel} · ${batch.kindLabel} · 已兑付 ${batch.used}/${batch.count}" + (if (batch.trial) " · 试用" else ""),
            style = AppTextStyles.labelRegular, color = extra.muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The pending flag swaps the button pair. Delete only calls onSelect to enter the
            // confirm state, and the batch is removed only through onConfirm, while cancel leaves
            // it.
            if (isPending) {
                OutlinedButton(onClick = onConfirm) { Text("确认删除", color = extra.danger) }
                TextButton(onClick = onCancel) { Text("取消") }
            } else {
                // Copy is disabled when the batch carries no codes.
                TextButton(onClick = onCopy, enabled = batch.codes.isNotEmpty()) { Text("复制卡密") }
                TextButton(onClick = onSelect) { Text("删除", color = extra.danger) }
            }
        }
    }
}

/** 卡密列表的一行：状态未使用时可作废。 */
@Composable
private fun CardRow(card: CardInfo, onCopy: () -> Unit, onVoid: () -> Unit, onDelete: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(card.code, style = AppTextStyles.bodyMedium, color = cs.onSurface)
        // A blank label falls back to the raw plan value, and the note is appended only when it is
        // not blank.
        Text(
            "${card.kindLabel} · ${card.label.ifBlank { card.plan }} · ${card.statusLabel}" +
                (if (card.note.isNotBlank()) " · ${card.note}" else ""),
            style = AppTextStyles.labelRegular,
            color = if (card.status == "void") extra.danger else extra.muted,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            TextButton(onClick = onCopy) { Text("复制") }
            // The void button appears only when the status is exactly the string "unused", and the
            // text turns the danger colour only for "void". Both depend on the status strings the
            // data uses.
            if (card.status == "unused") TextButton(onClick = onVoid) { Text("作废") }
            TextButton(onClick = onDelete) { Text("删除", color = extra.danger) }
        }
    }
}
