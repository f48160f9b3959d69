/*
 * Builds the live-monitoring page: it fetches an overview from the backend, parses it with
 * BackendV5880.overview, and renders group grant status, key redemption, streamer seats, tasks
 * and, for admins only, direct grants and default settings. Form inputs live in remembered Compose
 * state inside LiveScreen. Each action follows the same pattern: check inputs, build an org.json
 * payload, set busy, call the view-model method, then on success toast, clear fields and reload,
 * or on failure store the message in err. The top-level functions at the end repeat those actions
 * for callers that hold the same state as MutableState objects, and they chain into loadLive the
 * same way the screen's local functions chain into load().
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.liveConfigSave
import com.landelor.qqbot.liveGrantAdmin
import com.landelor.qqbot.liveOverview
import com.landelor.qqbot.liveRedeem
import com.landelor.qqbot.liveSeatCreate
import com.landelor.qqbot.liveSeatDelete
import com.landelor.qqbot.liveSeatUpdate
import com.landelor.qqbot.liveTaskDelete
import com.landelor.qqbot.liveTaskVerify
import com.landelor.qqbot.data.BackendV5880
import com.landelor.qqbot.data.LiveGrantStatus
import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.data.LiveSeat
import com.landelor.qqbot.data.LiveTask
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * 直播监控：主播席位 / 时长验收 / 卡密兑换 / 强制通过 / 按群授权看板 / 管理员按群直接开通 / 默认配置。
 *
 * 管理员专属区块按后端返回的 overview.admin 决定显示。
 */
@Composable
fun LiveScreen(vm: AppViewModel, onBack: () -> Unit) {
    // 订阅全局状态，使页面随之重组
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // Starts true, so the first frame shows the loading card until the LaunchedEffect-driven
    // load() answers.
    var loading by remember { mutableStateOf(true) }
    // Parsing an empty JSONObject gives the screen an overview value before any response arrives;
    // a successful load replaces it.
    var overview by remember { mutableStateOf(BackendV5880.overview(org.json.JSONObject())) }
    // Any non-null message hides every content section (see the check on !loading && err == null)
    // and leaves only the error card with its retry button.
    var err by remember { mutableStateOf<String?>(null) }
    // One flag shared by every action: while any request is in flight, all action buttons are
    // disabled, and whichever callback returns first sets it back to false.
    var busy by remember { mutableStateOf(false) }

    // 卡密兑换
    var redeemCode by remember { mutableStateOf("") }
    // Filled with the first group's number by load() only while blank, so a group the user picked
    // survives later reloads.
    var redeemGroup by remember { mutableStateOf("") }
    // 主播席位
    var seatName by remember { mutableStateOf("") }
    // Same prefill rule as redeemGroup; createSeat() keeps this value after success, so several
    // seats can be added to one group in a row.
    var seatGroup by remember { mutableStateOf("") }
    var seatPlatform by remember { mutableStateOf("") }
    var seatRoom by remember { mutableStateOf("") }
    // Kept as text; createSeat() parses and clamps it and falls back to 60, the same value shown
    // here.
    var seatMin by remember { mutableStateOf("60") }
    var seatReward by remember { mutableStateOf("") }
    // 管理员直接授权
    var adminGroup by remember { mutableStateOf("") }
    // Parsed and clamped to 1..3650 in grantAdmin(); ignored for input while adminPermanent is on
    // because the field is disabled, but still sent.
    var adminDays by remember { mutableStateOf("30") }
    // When true, the days field is disabled and the payload carries permanent = true.
    var adminPermanent by remember { mutableStateOf(false) }
    // 默认配置
    var cfgMin by remember { mutableStateOf("60") }
    // Grace minutes may be zero, unlike minimum minutes; saveConfig() clamps it to 0..720.
    var cfgGrace by remember { mutableStateOf("30") }
    // The three cfg fields are overwritten with server defaults on every successful load(), so
    // unsaved edits are lost when any other action triggers a reload.
    var cfgReward by remember { mutableStateOf("") }

    // Reload entry point called on first show, on refresh and retry, and after every successful
    // mutating action except saveConfig(); it clears err first so the error card goes away while
    // loading.
    fun load() {
        loading = true; err = null
        // The callback's second argument is treated as JSON text when ok is true and as a message
        // to show when ok is false.
        vm.liveOverview { ok, s ->
            loading = false
            if (ok) {
                overview = BackendV5880.overview(org.json.JSONObject(s))
                // Each group is a Pair whose first part is the group number sent to the backend;
                // e.g. groups [("123","A"),("456","B")] with an empty redeemGroup sets it to
                // "123".
                if (redeemGroup.isBlank() && overview.groups.isNotEmpty()) redeemGroup = overview.groups.first().first
                if (seatGroup.isBlank() && overview.groups.isNotEmpty()) seatGroup = overview.groups.first().first
                if (adminGroup.isBlank() && overview.groups.isNotEmpty()) adminGroup = overview.groups.first().first
                // Unlike the group fields, these are assigned unconditionally, so the admin form
                // always mirrors the latest server defaults.
                cfgMin = overview.defaults.minMinutes.toString()
                cfgGrace = overview.defaults.graceMin.toString()
                cfgReward = overview.defaults.reward
            } else err = s
        }
    }
    // Keyed on Unit, so the fetch runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { load() }

    // Validation runs before busy is set, so a blank code or group only toasts and sends nothing.
    fun redeem() {
        if (redeemCode.isBlank()) { vm.showToast("请输入 LV- 卡密"); return }
        if (redeemGroup.isBlank()) { vm.showToast("请选择目标群"); return }
        busy = true
        // The raw code text is sent as typed; only the group is guaranteed non-blank here.
        vm.liveRedeem(redeemCode, redeemGroup) { ok, s ->
            busy = false
            if (ok) {
                // Only the code is cleared; the chosen group stays for the next redemption.
                redeemCode = ""
                // msgOf pulls the "msg" field from the response JSON and falls back to the given
                // text when the field is blank, missing or the body is not JSON; e.g.
                // {"msg":"30天"} shows 兑换成功：30天.
                vm.showToast("兑换成功：" + msgOf(s, "已开通"))
                load()
            } else err = s
        }
    }

    // Only the group is required; every other field gets a trimmed or default value.
    fun createSeat() {
        if (seatGroup.isBlank()) { vm.showToast("请选择所属群"); return }
        val payload = org.json.JSONObject()
            .put("groupNo", seatGroup.trim())
            .put("name", seatName.trim().ifBlank { "主播" })
            .put("platform", seatPlatform.trim())
            .put("room", seatRoom.trim())
            .put("minMinutes", seatMin.toIntOrNull()?.coerceIn(1, 1440) ?: 60)
            .put("reward", seatReward.trim())
        busy = true
        vm.liveSeatCreate(payload) { ok, s ->
            busy = false
            if (ok) {
                // Group and minimum minutes are kept so the next seat can reuse them; the other
                // fields are reset.
                seatName = ""; seatPlatform = ""; seatRoom = ""; seatReward = ""
                vm.showToast("主播席位已创建")
                load()
            } else err = s
        }
    }

    // Sends the seat's current fields with only enabled flipped; groupNo is not part of this
    // payload.
    fun toggleSeat(s: LiveSeat) {
        val payload = org.json.JSONObject()
            .put("id", s.id).put("enabled", !s.enabled).put("name", s.name)
            .put("platform", s.platform).put("room", s.room).put("minMinutes", s.minMinutes)
            .put("reward", s.reward)
        busy = true
        vm.liveSeatUpdate(payload) { ok, msg ->
            busy = false
            // The toast is chosen from the state before the flip: a seat that was enabled reports
            // 席位已停用.
            if (ok) { vm.showToast(if (s.enabled) "席位已停用" else "席位已启用"); load() } else err = msg
        }
    }

    // The same payload builder serves both grant and revoke; only the revoke flag differs.
    fun grantAdmin(revoke: Boolean) {
        if (adminGroup.isBlank()) { vm.showToast("请选择目标群"); return }
        // Days fall back to 30 and are clamped to 1..3650, so "0" becomes 1 and "9999" becomes
        // 3650; the value is sent even when permanent is on.
        val payload = org.json.JSONObject()
            .put("groupNo", adminGroup.trim())
            .put("days", adminDays.toIntOrNull()?.coerceIn(1, 3650) ?: 30)
            .put("permanent", adminPermanent)
            .put("revoke", revoke)
        busy = true
        vm.liveGrantAdmin(payload) { ok, msg ->
            busy = false
            if (ok) { vm.showToast(if (revoke) "已撤销授权" else "授权已开通"); load() } else err = msg
        }
    }

    // No reload follows a successful save, so the fields keep exactly what the user typed until
    // the next load().
    fun saveConfig() {
        // Minimum minutes use the same 1..1440 clamp and fallback of 60 as seat creation; grace
        // allows 0 and caps at 720, falling back to 30.
        val payload = org.json.JSONObject()
            .put("liveMinMinutes", cfgMin.toIntOrNull()?.coerceIn(1, 1440) ?: 60)
            .put("liveGraceMin", cfgGrace.toIntOrNull()?.coerceIn(0, 720) ?: 30)
            .put("liveReward", cfgReward.trim())
        busy = true
        vm.liveConfigSave(payload) { ok, msg ->
            busy = false
            if (ok) vm.showToast("默认配置已保存") else err = msg
        }
    }

    // Content order below is fixed: loading card, error card, then the data sections, which appear
    // only after a successful load.
    PageScaffold(
        title = "直播监控",
        onBack = onBack,
        subtitle = "主播席位 · 时长验收 · 按群授权",
    ) {
        // Shown only while a fetch is pending; load() clears err first, so this card and the error
        // card do not appear together after a retry.
        if (loading) AppCard(Modifier.fillMaxWidth()) {
            Text("加载中…", style = AppTextStyles.label, color = extra.muted)
        }
        // The error card's retry button is the only way back after a failed action, because the
        // refresh button sits inside the hidden content.
        err?.let { e ->
            Spacer(Modifier.height(AppDimens.cardGap))
            AppCard(Modifier.fillMaxWidth(), containerColor = extra.danger.copy(alpha = 0.08f)) {
                Text(e, style = AppTextStyles.bodyMedium, color = extra.danger)
                TextButton(onClick = { load() }) { Text("重试") }
            }
        }
        // Covers both fetch failures and action failures, since every action's failure path also
        // writes err.
        if (!loading && err == null) {
            // 顶部汇总
            AppCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("直播监控", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                        // Counts the groups offered in the dropdowns, not the groups that have a
                        // grant.
                        Text("可选群 ${overview.groups.size} 个", style = AppTextStyles.label, color = extra.muted)
                    }
                    // Disabled while busy so a reload cannot overlap an action in flight.
                    TextButton(onClick = { load() }, enabled = !busy) { Text("刷新") }
                }
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // 按群授权看板
            PageSectionLabel("按群授权状态")
            AppCard(Modifier.fillMaxWidth()) {
                if (overview.status.isEmpty()) {
                    Text("暂无授权记录", style = AppTextStyles.label, color = extra.muted)
                }
                // One row per grant record, drawn by LiveStatusRow.
                overview.status.forEach { g -> LiveStatusRow(g, extra, cs) }
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // LV- 卡密兑换
            PageSectionLabel("LV- 卡密兑换")
            AppCard(Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = redeemCode,
                    onValueChange = { redeemCode = it },
                    label = { Text("LV- 卡密") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(8.dp))
                // The dropdown shows and stores the group number; the group's display text appears
                // only in the menu items.
                GroupDropdown("目标群", overview.groups, redeemGroup) { redeemGroup = it }
                Spacer(Modifier.height(8.dp))
                Button(onClick = { redeem() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("兑换") }
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // 主播席位
            PageSectionLabel("主播席位")
            AppCard(Modifier.fillMaxWidth()) {
                if (overview.seats.isEmpty()) {
                    Text("暂无主播席位", style = AppTextStyles.label, color = extra.muted)
                }
                // Each row's buttons act on that row's seat through closures capturing s.
                overview.seats.forEach { s ->
                    SeatRow(
                        s, busy, extra, cs,
                        onToggle = { toggleSeat(s) },
                        onDel = {
                            busy = true
                            vm.liveSeatDelete(s.id) { ok, msg ->
                                busy = false
                                // Deletion runs at once with no confirmation step; success only
                                // reloads, with no toast.
                                if (ok) load() else err = msg
                            }
                        },
                    )
                }
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // 创建席位
            AppCard(Modifier.fillMaxWidth()) {
                Text("新建席位", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                Spacer(Modifier.height(8.dp))
                GroupDropdown("所属群", overview.groups, seatGroup) { seatGroup = it }
                OutlinedTextField(
                    value = seatName, onValueChange = { seatName = it }, label = { Text("主播名称") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                )
                OutlinedTextField(
                    value = seatPlatform, onValueChange = { seatPlatform = it }, label = { Text("平台") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                )
                OutlinedTextField(
                    value = seatRoom, onValueChange = { seatRoom = it }, label = { Text("直播间") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                )
                OutlinedTextField(
                    value = seatMin, onValueChange = { seatMin = it }, label = { Text("最低分钟数") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                )
                OutlinedTextField(
                    value = seatReward, onValueChange = { seatReward = it }, label = { Text("奖励") },
                    singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                )
                Spacer(Modifier.height(8.dp))
                Button(onClick = { createSeat() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("创建席位") }
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // 直播任务
            PageSectionLabel("直播任务")
            AppCard(Modifier.fillMaxWidth()) {
                // Shared completion callback for all three task actions: clear busy, then reload
                // on success or show the error.
                val done: (Boolean, String) -> Unit = { ok, msg ->
                    busy = false
                    if (ok) load() else err = msg
                }
                if (overview.tasks.isEmpty()) {
                    Text("暂无直播任务", style = AppTextStyles.label, color = extra.muted)
                }
                // overview.admin decides which verification button TaskRow shows.
                overview.tasks.forEach { t ->
                    TaskRow(
                        t, overview.admin, busy, extra, cs,
                        onVerify = { busy = true; vm.liveTaskVerify(t.id, false, done) },
                        onForce = { busy = true; vm.liveTaskVerify(t.id, true, done) },
                        onDel = { busy = true; vm.liveTaskDelete(t.id, done) },
                    )
                }
            }

            // 管理员区块
            if (overview.admin) {
                // Everything in this branch is drawn only when the backend's overview marks the
                // user as admin.
                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("管理员 · 直接开通")
                AppCard(Modifier.fillMaxWidth()) {
                    // Uses its own selection, separate from the redemption and seat dropdowns.
                    GroupDropdown("目标群", overview.groups, adminGroup) { adminGroup = it }
                    OutlinedTextField(
                        value = adminDays, onValueChange = { adminDays = it }, label = { Text("天数") },
                        enabled = !adminPermanent, singleLine = true,
                        modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("永久", style = AppTextStyles.bodyMedium, color = cs.onSurface, modifier = Modifier.weight(1f))
                        // Toggling this also enables or disables the days field above.
                        Switch(checked = adminPermanent, onCheckedChange = { adminPermanent = it })
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // Revoke and grant send the same group, days and permanent values,
                        // differing only in the revoke flag.
                        TextButton(onClick = { grantAdmin(true) }, enabled = !busy) { Text("撤销") }
                        Button(onClick = { grantAdmin(false) }, enabled = !busy) { Text("开通") }
                    }
                }
                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("管理员 · 默认配置")
                AppCard(Modifier.fillMaxWidth()) {
                    // Prefilled from overview.defaults on each successful load.
                    OutlinedTextField(
                        value = cfgMin, onValueChange = { cfgMin = it }, label = { Text("最低分钟数") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                    )
                    OutlinedTextField(
                        value = cfgGrace, onValueChange = { cfgGrace = it }, label = { Text("宽限分钟数") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                    )
                    OutlinedTextField(
                        value = cfgReward, onValueChange = { cfgReward = it }, label = { Text("默认奖励") },
                        singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Saves through saveConfig(), which does not reload afterwards.
                    Button(onClick = { saveConfig() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) { Text("保存") }
                }
            }

            // Bottom padding after the last section, whether or not the admin block is shown.
            Spacer(Modifier.height(20.dp))
        }
    }
}

// =================== 显示 helper ===================

internal fun msgOf(jsonText: String, fallback: String): String =
    try { org.json.JSONObject(jsonText).optString("msg", "").ifBlank { fallback } } catch (_: Exception) { fallback }

/**
 * The menuAnchor and ExposedDropdownMenu APIs used here are marked experimental in Material3,
 * hence the opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GroupDropdown(label: String, groups: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Open or closed state is local to each dropdown instance; the selection itself is held by the
    // caller.
    val expanded = remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded.value, onExpandedChange = { expanded.value = it }) {
        // Read-only, so the value changes only through onSelect; it displays the stored group
        // number as-is.
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            shape = AppShapes.field,
        )
        // Tapping outside closes the menu without changing the selection.
        ExposedDropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // Inside this lambda, label is the pair's second part and shadows the field's label
            // parameter; onSelect receives the first part, the group number.
            groups.forEach { (no, label) ->
                DropdownMenuItem(text = { Text(label) }, onClick = { onSelect(no); expanded.value = false })
            }
        }
    }
}

/**
 * One line of the grant board: group number and expiry text on the left, status chip on the right.
 */
@Composable
internal fun LiveStatusRow(s: LiveGrantStatus, extra: ExtraColors, cs: androidx.compose.material3.ColorScheme) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(s.no, style = AppTextStyles.bodyMedium, color = cs.onSurface)
            Text(s.expireText, style = AppTextStyles.label, color = extra.muted)
        }
        // Only the effective flag picks the chip colour; the chip text comes from statusLabel as
        // given.
        val effColor = if (s.effective) extra.success else extra.muted
        StatusChip(s.statusLabel, tone = effColor)
    }
}

/**
 * One seat line with toggle and delete buttons; both are disabled while busy is true.
 */
@Composable
internal fun SeatRow(
    s: LiveSeat, busy: Boolean,
    extra: ExtraColors, cs: androidx.compose.material3.ColorScheme,
    onToggle: () -> Unit, onDel: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // A blank platform is shown as 未设平台 so the separator never ends the line.
            Text(s.name + " · " + s.platform.ifBlank { "未设平台" }, style = AppTextStyles.bodyMedium, color = cs.onSurface)
            Text(
                "群 ${s.groupNo} · 最低 ${s.minMinutes} 分 · " + if (s.bound) "已绑定" else "未绑定",
                style = AppTextStyles.label, color = extra.muted,
            )
        }
        // The icon shows the seat's current state, while the content description names the action
        // the tap performs: an enabled seat reads 停用.
        IconButton(onClick = onToggle, enabled = !busy) {
            Icon(
                if (s.enabled) Icons.Default.Visibility else Icons.Default.VisibilityOff,
                if (s.enabled) "停用" else "启用",
            )
        }
        // The delete icon uses the danger colour; the parent decides what deletion does.
        IconButton(onClick = onDel, enabled = !busy) {
            Icon(Icons.Default.Delete, "删除", tint = extra.danger)
        }
    }
}

/**
 * One task line with verdict chip, optional reason and action buttons.
 */
@Composable
internal fun TaskRow(
    t: LiveTask,
    admin: Boolean,
    busy: Boolean,
    extra: ExtraColors, cs: androidx.compose.material3.ColorScheme,
    onVerify: () -> Unit, onForce: () -> Unit, onDel: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(t.seatName.ifBlank { "直播任务" }, style = AppTextStyles.bodyMedium, color = cs.onSurface)
                Text(
                    "要求 ${t.minMinutes} 分 · 实际 ${t.actualMinutes} 分" + if (t.reward.isNotBlank()) " · ${t.reward}" else "",
                    style = AppTextStyles.label, color = extra.muted,
                )
            }
            // Verdict strings map to colours: "pass" is success, "fail" and "invalid" are danger,
            // and any other value, including an empty one, is muted.
            val toneColor = when (t.verdict) {
                "pass" -> extra.success
                "fail" -> extra.danger
                "invalid" -> extra.danger
                else -> extra.muted
            }
            StatusChip(t.verdictLabel, tone = toneColor)
        }
        // The reason line is omitted when blank, so rows without one stay two lines tall.
        if (t.verdictReason.isNotBlank()) {
            Text(t.verdictReason, style = AppTextStyles.label, color = extra.muted)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            // Admins get only the forced-pass button and other users only the duration check;
            // delete is offered to both.
            if (admin)
                TextButton(onClick = onForce, enabled = !busy) { Text("强制通过") }
            else
                TextButton(onClick = onVerify, enabled = !busy) { Text("时长验收") }
            TextButton(onClick = onDel, enabled = !busy) { Text("删除") }
        }
    }
}

// =================== 分块组件共用的动作（状态由调用方持有） ===================

/** 重新拉取总览；同 LiveScreen 的 load()。 */
internal fun loadLive(
    vm: AppViewModel, loading: MutableState<Boolean>, err: MutableState<String?>, overview: MutableState<LiveOverviewInfo>,
    redeemGroup: MutableState<String>, seatGroup: MutableState<String>, adminGroup: MutableState<String>,
    cfgMin: MutableState<String>, cfgGrace: MutableState<String>, cfgReward: MutableState<String>,
) {
    // Behaves like LiveScreen's load(), but the ten state holders must be passed in; on failure it
    // returns early and leaves overview and every field untouched.
    loading.value = true; err.value = null
    vm.liveOverview { ok, s ->
        loading.value = false
        if (!ok) { err.value = s; return@liveOverview }
        val o = BackendV5880.overview(org.json.JSONObject(s))
        overview.value = o
        // With an empty group list this is "", so a blank selection stays blank instead of keeping
        // a stale number.
        val first = o.groups.firstOrNull()?.first.orEmpty()
        if (redeemGroup.value.isBlank()) redeemGroup.value = first
        if (seatGroup.value.isBlank()) seatGroup.value = first
        if (adminGroup.value.isBlank()) adminGroup.value = first
        // As in load(), the default-config fields are overwritten on every successful fetch.
        cfgMin.value = o.defaults.minMinutes.toString()
        cfgGrace.value = o.defaults.graceMin.toString()
        cfgReward.value = o.defaults.reward
    }
}

/** LV- 卡密兑换；同 LiveScreen 的 redeem()。 */
internal fun redeem(
    vm: AppViewModel, redeemCode: MutableState<String>, redeemGroup: MutableState<String>, busy: MutableState<Boolean>,
    loading: MutableState<Boolean>, err: MutableState<String?>, overview: MutableState<LiveOverviewInfo>,
    seatGroup: MutableState<String>, adminGroup: MutableState<String>,
    cfgMin: MutableState<String>, cfgGrace: MutableState<String>, cfgReward: MutableState<String>,
) {
    // Checks run in the same order as the screen version: code first, then group, each with its
    // own toast.
    if (redeemCode.value.isBlank()) { vm.showToast("请输入 LV- 卡密"); return }
    if (redeemGroup.value.isBlank()) { vm.showToast("请选择目标群"); return }
    busy.value = true
    // The extra holders for seats, admin and config are taken only so the success path can pass
    // them to loadLive.
    vm.liveRedeem(redeemCode.value, redeemGroup.value) { ok, s ->
        busy.value = false
        if (ok) {
            redeemCode.value = ""
            vm.showToast("兑换成功：" + msgOf(s, "已开通"))
            // Clears the code before the toast and reload; the selected group stays.
            loadLive(vm, loading, err, overview, redeemGroup, seatGroup, adminGroup, cfgMin, cfgGrace, cfgReward)
        } else err.value = s
    }
}

/** 启用 / 停用席位；同 LiveScreen 的 toggleSeat()。 */
internal fun toggleSeat(
    vm: AppViewModel, busy: MutableState<Boolean>, loading: MutableState<Boolean>, err: MutableState<String?>,
    overview: MutableState<LiveOverviewInfo>, redeemGroup: MutableState<String>, seatGroup: MutableState<String>,
    adminGroup: MutableState<String>, cfgMin: MutableState<String>, cfgGrace: MutableState<String>,
    cfgReward: MutableState<String>, s: LiveSeat,
) {
    // Builds the same payload as the screen's toggleSeat(): current fields with enabled flipped,
    // and no groupNo.
    val payload = org.json.JSONObject()
        .put("id", s.id).put("enabled", !s.enabled).put("name", s.name)
        .put("platform", s.platform).put("room", s.room).put("minMinutes", s.minMinutes)
        .put("reward", s.reward)
    busy.value = true
    vm.liveSeatUpdate(payload) { ok, msg ->
        busy.value = false
        if (ok) {
            // As in the screen version, the toast reflects the state before the flip.
            vm.showToast(if (s.enabled) "席位已停用" else "席位已启用")
            loadLive(vm, loading, err, overview, redeemGroup, seatGroup, adminGroup, cfgMin, cfgGrace, cfgReward)
        } else err.value = msg
    }
}

/** 新建主播席位；同 LiveScreen 的 createSeat()。 */
internal fun createSeat(
    vm: AppViewModel, seatGroup: MutableState<String>, seatName: MutableState<String>, seatPlatform: MutableState<String>,
    seatRoom: MutableState<String>, seatMin: MutableState<String>, seatReward: MutableState<String>,
    busy: MutableState<Boolean>, loading: MutableState<Boolean>, err: MutableState<String?>,
    overview: MutableState<LiveOverviewInfo>, redeemGroup: MutableState<String>, adminGroup: MutableState<String>,
    cfgMin: MutableState<String>, cfgGrace: MutableState<String>, cfgReward: MutableState<String>,
) {
    // Only the group is required; an empty seatGroup toasts and returns before busy is set.
    if (seatGroup.value.isBlank()) { vm.showToast("请选择所属群"); return }
    // Same defaults and clamps as the screen version: name 主播 when blank, minimum minutes 1..1440
    // with fallback 60.
    val payload = org.json.JSONObject()
        .put("groupNo", seatGroup.value.trim())
        .put("name", seatName.value.trim().ifBlank { "主播" })
        .put("platform", seatPlatform.value.trim())
        .put("room", seatRoom.value.trim())
        .put("minMinutes", seatMin.value.toIntOrNull()?.coerceIn(1, 1440) ?: 60)
        .put("reward", seatReward.value.trim())
    busy.value = true
    vm.liveSeatCreate(payload) { ok, s ->
        busy.value = false
        if (ok) {
            // Group and minimum minutes are left unchanged for the next creation.
            seatName.value = ""; seatPlatform.value = ""; seatRoom.value = ""; seatReward.value = ""
            vm.showToast("主播席位已创建")
            loadLive(vm, loading, err, overview, redeemGroup, seatGroup, adminGroup, cfgMin, cfgGrace, cfgReward)
        } else err.value = s
    }
}

/** 保存默认配置；同 LiveScreen 的 saveConfig()。 */
internal fun saveConfig(
    vm: AppViewModel, cfgMin: MutableState<String>, cfgGrace: MutableState<String>, cfgReward: MutableState<String>,
    busy: MutableState<Boolean>, err: MutableState<String?>,
) {
    // Takes no overview or group holders because it never reloads; on success it only toasts.
    val payload = org.json.JSONObject()
        .put("liveMinMinutes", cfgMin.value.toIntOrNull()?.coerceIn(1, 1440) ?: 60)
        .put("liveGraceMin", cfgGrace.value.toIntOrNull()?.coerceIn(0, 720) ?: 30)
        .put("liveReward", cfgReward.value.trim())
    // busy is cleared in the callback on both outcomes, so the buttons re-enable even after a
    // failure.
    busy.value = true
    vm.liveConfigSave(payload) { ok, msg ->
        busy.value = false
        if (ok) vm.showToast("默认配置已保存") else err.value = msg
    }
}
