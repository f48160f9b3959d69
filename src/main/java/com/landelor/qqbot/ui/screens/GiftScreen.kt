/*
 * Renders the group gift-code management page. GiftScreen loads a gift view into remembered state,
 * then shows a summary card, a three-way tab bar and whichever inline action cards are open. The
 * state holders are created once and passed as MutableState objects to the shared loadGiftScreen
 * and handleResult functions, so those functions can change the same values the screen reads. Most
 * action buttons set busy, call an AppViewModel gift function with an (ok, raw) callback and route
 * the result through handleResult with a success message. OverviewTab, CodesTab and ConfigTab only
 * read the view they are given; ConfigTab reports edits through callbacks, and GiftScreen keeps
 * those edits as an unsaved draft until save builds a payload from it.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Grain
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.giftCfgSave
import com.landelor.qqbot.giftGrant
import com.landelor.qqbot.giftImport
import com.landelor.qqbot.giftLowStockTwofa
import com.landelor.qqbot.giftRedeem
import com.landelor.qqbot.giftTestSend
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONObject
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Send
import androidx.compose.ui.graphics.Color
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.StatTile
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import androidx.compose.material3.HorizontalDivider
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.ui.text.input.KeyboardType
import com.landelor.qqbot.ui.components.SelectableChip

/**
 * Stateful entry point of the page. It owns every piece of UI state, triggers the first load and
 * decides which of four bodies to show: error, loading, no group, or the full page with tabs and
 * inline action cards. onBack is only passed to PageScaffold.
 */
@Composable
fun GiftScreen(
    vm: AppViewModel,
    onBack: () -> Unit
) {
    // Collected so that the screen recomposes when the view model state changes, though the value
    // itself is not read in this function.
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // === 状态 ===
    val viewState = remember { mutableStateOf<BackendV6356.GiftView?>(null) }; var view by viewState
    // Holds the load error text. The body shows it only while no view has been loaded, so a failed
    // refresh that leaves an older view in place keeps showing that older view.
    val loadErrorState = remember { mutableStateOf<String?>(null) }; var loadError by loadErrorState
    // Shared busy flag. While it is true, the retry, refresh and dialog confirm buttons are
    // disabled. In this file busy is cleared again only in the preview callback, or wherever
    // busyState is passed to the shared helpers.
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    // One-line message banner shown at the top of the body. It is overwritten by each new result
    // and cleared only by its close button.
    val noticeState = remember { mutableStateOf<String?>(null) }; var notice by noticeState
    // Selected tab key. It must match one of the keys in the tabs list, because the body's when
    // has no branch for any other value.
    var tab by remember { mutableStateOf("overview") }   // overview / codes / config

    // 导入弹窗：是否打开 + 文本 + 备注
    var importOpen by remember { mutableStateOf(false) }
    // The import text and note are kept after the import card closes, so reopening it shows the
    // last input again.
    var importText by remember { mutableStateOf("") }
    var importNote by remember { mutableStateOf("") }

    // 兑换弹窗：是否打开 + 输入框
    var redeemOpen by remember { mutableStateOf(false) }
    // The redeem code is likewise kept after a successful redeem closes the card.
    var redeemCode by remember { mutableStateOf("") }

    // 管理员发放：是否打开 + 天数 + 永久
    var grantOpen by remember { mutableStateOf(false) }
    // The grant duration is kept as raw text and passed to giftGrant as a String, so it is not
    // parsed on this screen.
    var grantDays by remember { mutableStateOf("30") }
    // When this is true the days field is disabled, but giftGrant still receives grantDays
    // together with the flag.
    var grantPermanent by remember { mutableStateOf(false) }

    // 配置草稿
    val cfgDraftState = remember { mutableStateOf<BackendV6356.GiftCfg?>(null) }; var cfgDraft by cfgDraftState
    // The draft config and its group are kept separate from the loaded view. The config tab shows
    // the draft when one exists, so unsaved edits survive tab switches within this screen.
    val cfgDraftGroupState = remember { mutableStateOf("") }; var cfgDraftGroup by cfgDraftGroupState

    // 加载与结果处理：共用 LoadGiftScreen.kt 的 loadGiftScreen / handleResult
    fun load() = loadGiftScreen(vm, busyState, viewState, loadErrorState, cfgDraftState, cfgDraftGroupState)
    // The qualified name makes this call reach the package-level handleResult instead of the local
    // function declared here. Each call site then only has to supply ok, raw and a success
    // message.
    fun handleResult(ok: Boolean, raw: String, successMsg: String) =
        com.landelor.qqbot.ui.screens.handleResult(busyState, noticeState, vm, viewState, loadErrorState, cfgDraftState, cfgDraftGroupState, ok, raw, successMsg)

    // 低库存 2FA 确认
    var twofa by remember { mutableStateOf("") }
    // Opens the inline 2FA card. The config tab's sample-alert button sets it, and the card's
    // confirm or cancel button closes it.
    var lowStockTwofaOpen by remember { mutableStateOf(false) }

    // A Unit key runs the effect once, when the screen enters composition, so recompositions do
    // not reload. Later reloads come from the refresh and retry buttons.
    LaunchedEffect(Unit) {
        load()
    }

    // Copied into a local val because a delegated property cannot be smart-cast. After the null
    // checks below, v is typed as non-null for the rest of the body and in the click lambdas.
    val v = view

    // === Tab 选项 ===
    val tabs = listOf(
        "overview" to "概览",
        "codes" to "礼包码",
        "config" to "领取设置"
    )

    // The body below is a sequence of blocks. Each early return@PageScaffold stops rendering at
    // that point, so later sections appear only when a view with at least one allowed group has
    // loaded.
    PageScaffold(
        title = "进群礼包",
        onBack = onBack,
        subtitle = "新人进群发指令领取 · 机器人私聊发码",
        actions = {
            IconButton(onClick = { load() }) {
                // The top-bar icon reloads without checking busy, unlike the refresh button in the
                // header card.
                Icon(
                    imageVector = Icons.Outlined.Grain,
                    contentDescription = "刷新礼包"
                )
            }
        }
    ) {
        // === 提示横幅 ===
        notice?.let { msg ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                color = cs.primaryContainer
            ) {
                // The text takes weight(1f), so a long message wraps and still leaves room for the
                // close button at the end of the row.
                Row(
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = msg,
                        color = cs.onPrimaryContainer,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f)
                    )
                    // Dismissing only clears the banner and does not change any other state.
                    IconButton(onClick = { notice = null }) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = null,
                            tint = cs.onPrimaryContainer
                        )
                    }
                }
            }
            // The spacer sits inside the let block, so the gap is there only while a notice is
            // shown.
            Spacer(Modifier.height(12.dp))
        }

        // === 加载失败 / loading ===
        if (loadError != null && v == null) {
            AppCard {
                // The elvis fallback is needed because loadError is a delegated var that cannot be
                // smart-cast after the null check above.
                Text(loadError ?: "", color = cs.error, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                // Retry is disabled while busy, so taps during a running load do not start another
                // request.
                Button(onClick = { load() }, enabled = !busy) { Text("重试") }
            }
            // Stops here, so the loading card, header and tabs are not drawn while only an error
            // is available.
            return@PageScaffold
        }

        // Reached when there is no view and no error, for example on first composition before the
        // LaunchedEffect load has produced anything.
        if (v == null) {
            AppCard {
                Text("加载中…", color = extra.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            return@PageScaffold
        }

        // allowed 为空时只显示提示
        if (v.allowed.isEmpty()) {
            // An empty allowed list ends the page at this card, and no tab or action card is
            // shown.
            AppCard {
                Text("当前账号没有可用的群", color = extra.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            return@PageScaffold
        }

        // === 头部汇总卡 ===
        GradientCard(modifier = Modifier.fillMaxWidth()) {
            // The title shows the single group the view was loaded for; this screen has no control
            // for changing the group.
            Text("群 ${v.groupNo}", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { load() }, enabled = !busy) { Text("刷新") }
                // The redeem button opens its card regardless of busy; only the card's confirm
                // button checks busy.
                OutlinedButton(onClick = { redeemOpen = true }) { Text("兑换") }
                // The grant button is shown only to admins. The grant card below also checks
                // isAdmin, so a card that is still open disappears if a reload returns a non-admin
                // view.
                if (v.isAdmin) {
                    OutlinedButton(onClick = { grantOpen = true }) { Text("发放") }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // === Tab 切换条 ===
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.cardSmall,
            color = extra.surfaceVariant
        ) {
            // The row draws a segmented control: each tab takes an equal share of the width, and
            // the selected one gets the primary background and onPrimary text.
            Row(modifier = Modifier.padding(4.dp)) {
                // Tabs are drawn in list order, and each click writes the key, so the pair's first
                // element must match a branch of the when below.
                tabs.forEach { (key, label) ->
                    val selected = tab == key
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .background(if (selected) cs.primary else extra.surfaceVariant, AppShapes.cardSmall)
                            .clickable { tab = key }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = label,
                            color = if (selected) cs.onPrimary else cs.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(14.dp))

        // === Tab 内容 ===
        when (tab) {
            "overview" -> {
                // The trailing lambda only opens the import card; the import request itself is
                // made from that card.
                OverviewTab(v, busy) {
                    importOpen = true
                }
            }
            "codes" -> CodesTab(v)
            "config" -> {
                // 配置编辑：本页用 cfgDraft 保存改动；未编辑时回落到 v.cfg
                val cfg = cfgDraft ?: v.cfg
                // Positional callbacks in order: draft update, save, preview, then low-stock test.
                // Edits only replace cfgDraft, so nothing reaches the backend until the save
                // callback runs.
                ConfigTab(
                    v,
                    cfg,
                    { newCfg -> cfgDraft = newCfg },
                    {
                        busy = true
                        // Reads the draft again at click time rather than using the cfg captured
                        // above. When nothing was edited, the loaded config is sent unchanged for
                        // the current group.
                        val payload = BackendV6356.giftCfgPayload(cfgDraft ?: v.cfg, v.groupNo)
                        // The save result goes through handleResult with a "saved" message, like
                        // the other actions that change data.
                        vm.giftCfgSave(payload) { ok, raw ->
                            handleResult(ok, raw, "设置已保存")
                        }
                    },
                    {
                        // Preview does not use handleResult. It clears busy itself and shows the
                        // server's preview text in the notice banner.
                        busy = true
                        vm.giftTestSend(v.groupNo) { ok, raw ->
                            busy = false
                            // runCatching turns a body that is not JSON into null instead of
                            // throwing inside the callback.
                            val j = runCatching { JSONObject(raw) }.getOrNull()
                            // The preview text is shown only when the call succeeded and the JSON
                            // carries ok = true. Example: a body with ok true and preview "hi"
                            // shows "预览：hi"; a missing preview key gives an empty string from
                            // optString.
                            notice = if (ok && j != null && j.optBoolean("ok", false)) {
                                "预览：" + j.optString("preview")
                            } else {
                                // Any other case, including a failed call or non-JSON text, shows
                                // the raw response as the notice.
                                raw
                            }
                        }
                    },
                    { lowStockTwofaOpen = true }
                )
            }
        }

        // === 导入弹窗 ===
        if (importOpen) {
            // Action cards are drawn inline under the tab content, not as real dialogs, so more
            // than one can be open at the same time.
            Spacer(Modifier.height(12.dp))
            AppCard {
                Text("导入礼包码", style = MaterialTheme.typography.titleSmall, color = cs.onSurface)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = importText,
                    onValueChange = { importText = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("礼包码") }
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = importNote,
                    onValueChange = { importNote = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("备注") }
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            busy = true
                            vm.giftImport(v.groupNo, importText, importNote) { ok, raw ->
                                if (ok) importOpen = false
                                // importOpen is cleared before handleResult runs, so a successful
                                // import closes the card in the same callback that shows the
                                // result. On failure the card stays open with the input intact.
                                handleResult(ok, raw, "已导入")
                            }
                        },
                        enabled = !busy
                    ) { Text("导入") }
                    // Cancel only hides the card and keeps the typed text.
                    TextButton(onClick = { importOpen = false }) {
                        Text("取消", color = extra.textSecondary)
                    }
                }
            }
        }

        // === 兑换弹窗 ===
        if (redeemOpen) {
            Spacer(Modifier.height(12.dp))
            AppCard {
                Text("兑换", style = MaterialTheme.typography.titleSmall, color = cs.onSurface)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = redeemCode,
                    onValueChange = { redeemCode = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("兑换码") }
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            busy = true
                            vm.giftRedeem(v.groupNo, redeemCode) { ok, raw ->
                                if (ok) redeemOpen = false
                                // Same order as the import card: close the card on success, then
                                // hand the result to handleResult.
                                handleResult(ok, raw, "已兑换")
                            }
                        },
                        enabled = !busy
                    ) { Text("兑换") }
                    TextButton(onClick = { redeemOpen = false }) { Text("取消") }
                }
            }
        }

        // === 管理员发放弹窗 ===
        if (grantOpen && v.isAdmin) {
            Spacer(Modifier.height(12.dp))
            AppCard {
                Text("发放", style = MaterialTheme.typography.titleSmall, color = cs.onSurface)
                Spacer(Modifier.height(8.dp))
                // The field shows the current grantDays even while disabled by the permanent
                // checkbox.
                OutlinedTextField(
                    value = grantDays,
                    onValueChange = { grantDays = it },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !grantPermanent,
                    label = { Text("天数") }
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = grantPermanent, onCheckedChange = { grantPermanent = it })
                    Text("永久", color = cs.onSurface)
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            busy = true
                            vm.giftGrant(v.groupNo, grantDays, grantPermanent) { ok, raw ->
                                if (ok) grantOpen = false
                                // Closes the grant card on success, then hands the result to
                                // handleResult.
                                handleResult(ok, raw, "已发放")
                            }
                        },
                        enabled = !busy
                    ) { Text("发放") }
                    TextButton(onClick = { grantOpen = false }) { Text("取消") }
                }
            }
        }

        // === 低库存 2FA 确认弹窗 ===
        if (lowStockTwofaOpen) {
            Spacer(Modifier.height(12.dp))
            AppCard {
                Text("2FA", style = MaterialTheme.typography.titleSmall, color = cs.onSurface)
                Spacer(Modifier.height(8.dp))
                // The code typed here stays in twofa after the card closes.
                OutlinedTextField(
                    value = twofa,
                    onValueChange = { twofa = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("2FA", color = extra.textSecondary) }
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = {
                            busy = true
                            vm.giftLowStockTwofa(v.groupNo, twofa) { ok, raw ->
                                if (ok) lowStockTwofaOpen = false
                                // A successful confirmation closes the card, then handleResult
                                // shows the "confirmed" message.
                                handleResult(ok, raw, "已确认")
                            }
                        },
                        enabled = !busy
                    ) { Text("确认") }
                    TextButton(onClick = { lowStockTwofaOpen = false }) { Text("取消") }
                }
            }
        }
    }
}

// Overview tab of the gift screen: stat tiles, distribution notes and the list of pending members.
@Composable
private fun OverviewTab(v: BackendV6356.GiftView, busy: Boolean, onImport: () -> Unit) {
    // Reads only the view passed in; its one outgoing action is onImport, and busy serves only as
    // the import button's loading state.
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // Two rows of two equally weighted tiles show four counts: total, unused and sent codes, plus
    // registered newcomers.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatTile("礼包码总数", v.stats.total.toString(), Icons.Default.Redeem, cs.primary, Modifier.weight(1f))
        StatTile("未发放", v.stats.unused.toString(), Icons.Default.Inventory2, Color(0xFF1B8A5A), Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatTile("已发放", v.stats.sent.toString(), Icons.Default.Send, Color(0xFF0A8FC9), Modifier.weight(1f))
        StatTile("已登记新人", v.joined.toString(), Icons.Default.PersonAdd, Color(0xFF8B5CF6), Modifier.weight(1f))
    }
    Spacer(Modifier.height(12.dp))

    AppCard {
        Text("发放说明", color = cs.onSurface, style = AppTextStyles.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "按 QQ / OpenID 识别成员：退群重进仍是同一人，首次进群时间不刷新，不能重复领取。" +
                "待加好友补发是已取码但私聊失败的成员，加好友后自动补发。",
            color = extra.muted, style = AppTextStyles.bodyMedium
        )
        Spacer(Modifier.height(10.dp))
        // The chip text and color both come from cfg.enabled, so they always change together.
        StatusChip(
            if (v.cfg.enabled) "领取指令已开启" else "领取指令已关闭",
            if (v.cfg.enabled) Color(0xFF1B8A5A) else cs.error
        )
        Spacer(Modifier.height(6.dp))
        // Any mode other than "auto", including an empty one, is described as the claim-command
        // mode. This matches how ConfigTab selects its mode chips.
        Text("发放模式：" + if (v.cfg.mode == "auto") "进群即发（旧方式）" else "指令领取（推荐）", color = cs.onSurface, style = AppTextStyles.bodyMedium)
        // A blank claim command shows a placeholder instead of an empty value.
        Text("领取指令：" + v.cfg.claimCmd.ifBlank { "未设置" }, color = cs.onSurface, style = AppTextStyles.bodyMedium)
        Spacer(Modifier.height(12.dp))
        PrimaryActionButton("批量导入礼包码", onImport, loading = busy)
    }

    // The pending card is left out entirely when the list is empty, including its spacer.
    if (v.pending.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        AppCard {
            Text("待加好友补发（" + v.pending.size + "）", color = cs.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(8.dp))
            v.pending.forEach { p ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank nickname falls back to a generic member label, so the row is
                        // never left without a name.
                        Text(p.nick.ifBlank { "成员" }, color = cs.onSurface, style = AppTextStyles.bodyMedium)
                        Text("预留码：" + p.code, color = extra.muted, style = AppTextStyles.label)
                    }
                }
            }
        }
    }
}

// The gift codes tab: lists the codes of the group with their status,
// sorted so that sent codes come last.

@Composable
private fun CodesTab(view: BackendV6356.GiftView) {
    // Read-only list of the view's codes, with no actions.
    val cs = MaterialTheme.colorScheme
    val ext = LocalExtraColors.current
    // sortedBy on a Boolean puts false before true, and the sort is stable. Example: statuses
    // [sent, unused, pending] become [unused, pending, sent].
    val codes = view.codes.sortedBy { it.status == "sent" } // 待发在前，已发在后
    AppCard {
        // The count uses the unsorted list, which has the same size as the sorted copy.
        Text("礼包码池（${view.codes.size}）", style = AppTextStyles.titleMedium, color = cs.onSurface)
        Spacer(Modifier.height(8.dp))
        // An empty pool shows a hint instead of the list.
        if (codes.isEmpty()) {
            Text("本群还没有礼包码，请在「概览」或配置页导入。",
                style = AppTextStyles.bodyMedium, color = ext.muted)
        } else {
            codes.forEach { c ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(c.code, style = AppTextStyles.bodyMedium, color = cs.onSurface)
                        // The recipient name is appended only when it is not blank. Example:
                        // status label "已发放" with toName "Tom" gives "已发放 · Tom".
                        val sub = c.statusLabel + if (c.toName.isNotBlank()) " · ${c.toName}" else ""
                        Text(sub, style = AppTextStyles.label, color = ext.muted)
                    }
                    // The chip color depends on the raw status key, not on the label: "sent" and
                    // "pending" each have their own color, and every other status shares a third.
                    StatusChip(
                        c.statusLabel,
                        when (c.status) {
                            "sent" -> Color(0xFF0A8FC9)
                            "pending" -> Color(0xFFB26A00)
                            else -> Color(0xFF1B8A5A)
                        },
                    )
                }
                // Every code row, including the last, is followed by a divider.
                HorizontalDivider(color = ext.outlineSoft)
            }
        }
    }
}

// Configuration tab of the gift screen: claim mode and copy,
// the feature switches, the low-stock alert settings and the action buttons.
@Composable
private fun ConfigTab(
    v: BackendV6356.GiftView,
    cfg: BackendV6356.GiftCfg,
    onCfgChange: (BackendV6356.GiftCfg) -> Unit,
    onSave: () -> Unit,
    onPreview: () -> Unit,
    onLowStockTest: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ex = LocalExtraColors.current
    // Stateless editor. Each control builds a copy of cfg with one field changed and passes it to
    // onCfgChange; the parent feeds the result back in as cfg on the next recomposition.
    AppCard {
        Text("领取方式与文案", style = AppTextStyles.titleMedium, color = cs.onSurface)
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("功能开关", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                Text("关闭后本群领取指令不再响应", style = AppTextStyles.label, color = ex.muted)
            }
            Switch(
                checked = cfg.enabled,
                onCheckedChange = { onCfgChange(cfg.copy(enabled = it)) },
            )
        }
        Spacer(Modifier.height(12.dp))
        Text("发放模式", style = AppTextStyles.label, color = ex.muted)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The claim chip is selected whenever mode is not "auto" and writes "claim", so
            // exactly one of the two chips is always selected.
            SelectableChip("指令领取", selected = cfg.mode != "auto", onClick = { onCfgChange(cfg.copy(mode = "claim")) })
            SelectableChip("进群即发", selected = cfg.mode == "auto", onClick = { onCfgChange(cfg.copy(mode = "auto")) })
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(value = cfg.claimCmd, onValueChange = { onCfgChange(cfg.copy(claimCmd = it)) },
                shape = AppShapes.field, label = { Text("领取指令") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // Text that is not a number becomes 0. Example: clearing the field stores 0, so it then
        // shows "0" rather than staying empty.
        OutlinedTextField(value = cfg.validHours.toString(), onValueChange = { onCfgChange(cfg.copy(validHours = it.toIntOrNull() ?: 0)) },
                shape = AppShapes.field, label = { Text("有效期（小时）") }, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = cfg.testAccounts, onValueChange = { onCfgChange(cfg.copy(testAccounts = it)) },
                shape = AppShapes.field, label = { Text("测试号（免冷却不计数，可清除）") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp))
        // 库存不足提醒：低于阈值时私聊群主 + 邮件提醒
        Text("库存不足提醒", style = AppTextStyles.label, color = ex.muted)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("低库存提醒", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                Text("低于阈值时私聊群主 + 邮件提醒", style = AppTextStyles.label, color = ex.muted)
            }
            Switch(
                checked = cfg.lowStockEnabled,
                onCheckedChange = { onCfgChange(cfg.copy(lowStockEnabled = it)) },
            )
        }
        Spacer(Modifier.height(8.dp))
        // Text that is not a number becomes 5, and every value is clamped to 1–999. Examples: ""
        // gives 5, "0" gives 1, "1500" gives 999.
        OutlinedTextField(
            value = cfg.lowStockThreshold.toString(),
            onValueChange = { onCfgChange(cfg.copy(lowStockThreshold = (it.toIntOrNull() ?: 5).coerceIn(1, 999))) },
            shape = AppShapes.field, label = { Text("低库存阈值（剩余≤此值触发）") }, modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = cfg.lowStockDmTo, onValueChange = { onCfgChange(cfg.copy(lowStockDmTo = it)) },
            shape = AppShapes.field, label = { Text("提醒私聊QQ") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        // This only opens the 2FA card in GiftScreen; the request is sent from that card's confirm
        // button.
        OutlinedButton(onClick = onLowStockTest, modifier = Modifier.fillMaxWidth()) { Text("发送示例提醒") }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(value = cfg.text, onValueChange = { onCfgChange(cfg.copy(text = it)) },
                shape = AppShapes.field, label = { Text("领取成功文案") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp))
        // The backslash is escaped in the Kotlin string, so the hint shows a literal backslash-n
        // to the user.
        Text("变量：{nick} 昵称 · {group} 群名 · {code} 礼包码 · \\n 换行",
                style = AppTextStyles.label, color = ex.muted)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = cfg.okReply, onValueChange = { onCfgChange(cfg.copy(okReply = it)) },
                shape = AppShapes.field, label = { Text("成功私聊前群内提示") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(value = cfg.failReply, onValueChange = { onCfgChange(cfg.copy(failReply = it)) },
                shape = AppShapes.field, label = { Text("不可领取 / 已领取提示") },
                modifier = Modifier.fillMaxWidth().heightIn(min = 80.dp))
        Spacer(Modifier.height(14.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The buttons only call back. Saving reads the parent's draft, and preview sends the
            // group number without any config, so unsaved edits do not affect the preview call.
            Button(onClick = onSave, modifier = Modifier.weight(1f)) { Text("保存配置") }
            OutlinedButton(onClick = onPreview, modifier = Modifier.weight(1f)) { Text("预览发放") }
        }
    }
}
