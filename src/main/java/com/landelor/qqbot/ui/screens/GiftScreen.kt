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
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONObject

@Composable
fun GiftScreen(
    vm: AppViewModel,
    onBack: () -> Unit
) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // === 状态 ===
    var view by remember { mutableStateOf<BackendV6356.GiftView?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var notice by remember { mutableStateOf<String?>(null) }
    // These keys must match the `tabs` list and the `when` branches below; any other value renders
    // no tab content.
    var tab by remember { mutableStateOf("overview") }   // overview / codes / config

    // 导入弹窗：是否打开 + 文本 + 备注
    var importOpen by remember { mutableStateOf(false) }
    var importText by remember { mutableStateOf("") }
    var importNote by remember { mutableStateOf("") }

    // 兑换弹窗：是否打开 + 输入框
    var redeemOpen by remember { mutableStateOf(false) }
    var redeemCode by remember { mutableStateOf("") }

    // 管理员发放：是否打开 + 天数 + 永久
    var grantOpen by remember { mutableStateOf(false) }
    // Kept as raw text and sent as typed; it starts at 30 days.
    var grantDays by remember { mutableStateOf("30") }
    var grantPermanent by remember { mutableStateOf(false) }

    // 配置草稿
    var cfgDraft by remember { mutableStateOf<BackendV6356.GiftCfg?>(null) }
    var cfgDraftGroup by remember { mutableStateOf("") }

    // 低库存 2FA 确认
    var twofa by remember { mutableStateOf("") }
    var lowStockTwofaOpen by remember { mutableStateOf(false) }

    // Keyed on Unit, so this runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    // Local snapshot of the delegated `view`, so the null checks below can smart-cast it and the
    // rest of the page sees one consistent value.
    val v = view

    // === Tab 选项 ===
    val tabs = listOf(
        "overview" to "概览",
        "codes" to "礼包码",
        "config" to "领取设置"
    )

    PageScaffold(
        title = "进群礼包",
        onBack = onBack,
        subtitle = "新人进群发指令领取 · 机器人私聊发码",
        actions = {
            IconButton(onClick = { load() }) {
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
                    // Closing only clears the current message; the next result can set a new one.
                    IconButton(onClick = { notice = null }) {
                        Icon(
                            imageVector = Icons.Outlined.Close,
                            contentDescription = null,
                            tint = cs.onPrimaryContainer
                        )
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // === 加载失败 / loading ===
        if (loadError != null && v == null) {
            AppCard {
                // `loadError` is a delegated property, so it cannot be smart-cast here even though
                // it was just checked.
                Text(loadError ?: "", color = cs.error, style = MaterialTheme.typography.bodyMedium)
                Spacer(Modifier.height(10.dp))
                // Disabled while busy so repeated taps cannot stack load requests.
                Button(onClick = { load() }, enabled = !busy) { Text("重试") }
            }
            // Ends the content lambda early so nothing below, which needs a non-null `v`, is
            // built.
            return@PageScaffold
        }

        // Also covers the first frames before the initial load returns; past this point `v` is
        // non-null.
        if (v == null) {
            AppCard {
                Text("加载中…", color = extra.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            return@PageScaffold
        }

        // allowed 为空时只显示提示
        if (v.allowed.isEmpty()) {
            AppCard {
                Text("当前账号没有可用的群", color = extra.textSecondary, style = MaterialTheme.typography.bodyMedium)
            }
            return@PageScaffold
        }

        // === 头部汇总卡 ===
        GradientCard(modifier = Modifier.fillMaxWidth()) {
            Text("群 ${v.groupNo}", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { load() }, enabled = !busy) { Text("刷新") }
                OutlinedButton(onClick = { redeemOpen = true }) { Text("兑换") }
                // Only admins get the grant button; the grant panel checks `isAdmin` again.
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
            Row(modifier = Modifier.padding(4.dp)) {
                // Each tab takes `weight(1f)`, so the three tabs split the width evenly.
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
                OverviewTab(v, busy) {
                    importOpen = true
                }
            }
            "codes" -> CodesTab(v)
            "config" -> {
                // 配置编辑：本页用 cfgDraft 保存改动；未编辑时回落到 v.cfg
                val cfg = cfgDraft ?: v.cfg
                ConfigTab(
                    v,
                    cfg,
                    { newCfg -> cfgDraft = newCfg },
                    {
                        busy = true
                        // Sends the draft if there is one, otherwise the config as loaded, so
                        // saving without edits resends the current settings.
                        val payload = BackendV6356.giftCfgPayload(cfgDraft ?: v.cfg, v.groupNo)
                        vm.giftCfgSave(payload) { ok, raw ->
                            handleResult(ok, raw, "设置已保存")
                        }
                    },
                    {
                        // Unlike the other actions, this callback clears `busy` itself instead of
                        // passing the result to `handleResult`.
                        busy = true
                        vm.giftTestSend(v.groupNo) { ok, raw ->
                            busy = false
                            // The reply may not be JSON; a parse failure becomes null and the raw
                            // text is shown as the notice.
                            val j = runCatching { JSONObject(raw) }.getOrNull()
                            // A preview is shown only if the call succeeded and the body's "ok" is
                            // true; a missing "ok" counts as false.
                            notice = if (ok && j != null && j.optBoolean("ok", false)) {
                                "预览：" + j.optString("preview")
                            } else {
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
            // These panels are appended below the tab content, not shown as overlays, so several
            // can be open at once.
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
                                handleResult(ok, raw, "已导入")
                            }
                        },
                        enabled = !busy
                    ) { Text("导入") }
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
                // Disabled when "permanent" is ticked, but the days text is still passed to
                // `giftGrant` together with the flag.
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
