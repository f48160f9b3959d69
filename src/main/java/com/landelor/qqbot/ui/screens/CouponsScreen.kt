/*
 * Runs the administrator screen for coupon codes: it loads an admin view from the view model, then
 * shows a stats summary, a generator form, the coupon list and the operation log. All screen state
 * lives in remembered local variables. The callbacks from `vm.couponList`, `vm.couponGenerate` and
 * `vm.couponVoid` write back into these variables, and the last two trigger `reload` after they
 * succeed. Rendering stops early in three cases: when the user is not an admin, when the load
 * failed, or when nothing has loaded yet. Voiding or deleting goes through a confirmation dialog
 * that holds the target code and, when 2FA is on, a dynamic code.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.couponVoid
import com.landelor.qqbot.couponList
import com.landelor.qqbot.couponGenerate
import com.landelor.qqbot.data.BackendV6xx
import com.landelor.qqbot.data.CouponAdminView
import com.landelor.qqbot.data.CouponInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

import org.json.JSONObject

/**
 * 优惠码管理（管理员）
 *
 * - 顶部总览
 * - 生成器：折扣 or 立减、作用范围、数量、使用上限、有效期（天）、备注；生成后一键复制每个码
 * - 列表：一键复制 / 作废 / 删除
 * - 操作日志
 */

// ======================================================================
//  主页面
// ======================================================================
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CouponsScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Shared app state is read here only for `isAdmin` and `twofaEnabled`, and the screen
    // recomposes when either of them changes.
    val s by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val clipboard = LocalClipboardManager.current

    // Null means no successful load has happened yet, and the body then shows only the loading
    // card. A later load error does not clear this value, but the error card hides it.
    var view by remember { mutableStateOf<CouponAdminView?>(null) }
    // When non-null, everything below the banner is replaced by an error card with a retry button.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Disables the refresh and generate buttons while a request is pending, and every request
    // callback clears it.
    var busy by remember { mutableStateOf(false) }
    // Banner text for validation errors, results and copy confirmations. Each new message
    // overwrites the old one, and it is only reset to null when a generate request starts.
    var notice by remember { mutableStateOf<String?>(null) }

    // 生成器
    var showGen by remember { mutableStateOf(false) }
    // Holds one of the keys in `CouponKinds`. It only changes the label of the value field,
    // because the value is sent as a plain integer for either kind.
    var gKind by remember { mutableStateOf("percent") }        // percent / fixed
    // The form fields are kept as raw strings and parsed only in `submitGenerate`, so typing never
    // fails.
    var gValueStr by remember { mutableStateOf("20") }
    var gScope by remember { mutableStateOf("all") }           // 作用范围
    var gMaxUseStr by remember { mutableStateOf("0") }
    var gMaxPerUserStr by remember { mutableStateOf("0") }
    var gValidDaysStr by remember { mutableStateOf("30") }
    var gCountStr by remember { mutableStateOf("1") }          // 批量生成数量
    var gNote by remember { mutableStateOf("") }
    // Cleared after a successful generate so that a one-time code is not reused.
    var gTwofa by remember { mutableStateOf("") }
    // 生成结果，供一键复制
    var genResultCodes by remember { mutableStateOf<List<CouponInfo>>(emptyList()) }

    // 作废/删除 二次确认
    var confirmVoid by remember { mutableStateOf<String?>(null) }     // 待作废码
    // A non-null value in either of these two variables opens the matching dialog for that code.
    // Both are reset once the request returns, whatever the outcome.
    var confirmDelete by remember { mutableStateOf<String?>(null) }   // 待删除码
    // Shared by both dialogs, and reset on dismiss and after each request.
    var actionTwofa by remember { mutableStateOf("") }

    // Fetches the admin view. A transport failure stores the raw body as the error, and a body
    // that is not a JSON object stores "解析失败". Otherwise it replaces `view` wholesale and clears
    // the error.
    fun reload() {
        busy = true
        vm.couponList { ok, body ->
            busy = false
            // The returned body itself becomes the error text shown in the retry card.
            if (!ok) { loadError = body; return@couponList }
            val j = runCatching { JSONObject(body) }.getOrNull()
            if (j == null) { loadError = "解析失败"; return@couponList }
            // `BackendV6xx.couponAdminView` turns the JSON into stats, coupons and logs, and the
            // whole view is swapped at once.
            view = BackendV6xx.couponAdminView(j)
            loadError = null
        }
    }

    // Validates the discount value and the 2FA input, then sends every form field. A result is
    // only shown as success when both the transport flag and the server's own "ok" field are true.
    fun submitGenerate() {
        // Input that does not parse falls back to 0 and is rejected below. For example, "abc"
        // becomes 0 and "-5" stays -5, and both fail the check.
        val discountValue = gValueStr.toIntOrNull() ?: 0
        if (discountValue <= 0) { notice = "折扣值/立减金额需大于 0"; return }
        // Only checks that the code is present; its format is left to the server.
        if (s.twofaEnabled && gTwofa.isBlank()) { notice = "管理员已启用 2FA，请填写动态验证码"; return }
        busy = true; notice = null
        // The argument order is kind, value, scope, global limit, per-user limit, valid days,
        // note, count, 2FA. Limits that do not parse become 0, which the field labels describe as
        // unlimited, and a count that does not parse becomes 1.
        vm.couponGenerate(
            gKind, discountValue, gScope,
            gMaxUseStr.toIntOrNull() ?: 0,
            gMaxPerUserStr.toIntOrNull() ?: 0,
            gValidDaysStr.toIntOrNull() ?: 0,
            gNote.trim(),
            (gCountStr.toIntOrNull() ?: 1),
            gTwofa.trim()
        ) { ok, body ->
            busy = false
            // The body is parsed whether or not the transport succeeded, so a failure body can
            // still supply a "msg".
            val j = runCatching { JSONObject(body) }.getOrNull()
            if (ok && j != null) {
                // The transport succeeded, but the server can still refuse; its "msg" is then
                // shown, or "生成失败" if there is none.
                if (j.optBoolean("ok", false)) {
                    genResultCodes = BackendV6xx.generatedCoupons(j)
                    // The count comes from the server and falls back to the parsed list size. For
                    // example, with "count" missing and three coupons parsed, the banner reads 已生成
                    // 3 张.
                    notice = "已生成 ${j.optInt("count", genResultCodes.size)} 张优惠码，可一键复制"
                    gTwofa = ""
                    // Refreshes the stats and the list so that the new codes appear below.
                    reload()
                } else notice = j.optString("msg", "生成失败")
                // Returning here keeps a parsed success or refusal from reaching the generic
                // failure message that follows.
                return@couponGenerate
            }
            // 失败时优先展示后端 msg，取不到再展示原始返回
            notice = runCatching { j?.optString("msg", body) }.getOrNull()?.takeIf { it.isNotBlank() } ?: body
        }
    }

    // Voids the code when `isVoid` is true and deletes it otherwise, both through `vm.couponVoid`,
    // then closes any open dialog.
    fun doVoidOrDelete(code: String, isVoid: Boolean) {
        // Returning here leaves the dialog open so the admin can still type the dynamic code.
        if (s.twofaEnabled && actionTwofa.isBlank()) { notice = "管理员已启用 2FA，请填写动态验证码"; return }
        busy = true
        vm.couponVoid(code, isVoid, actionTwofa.trim()) { ok, body ->
            busy = false
            // The dialogs close and the 2FA input is cleared on both success and failure.
            confirmVoid = null
            confirmDelete = null
            actionTwofa = ""
            // On failure the raw body is shown and the list is not reloaded.
            if (!ok) { notice = body; return@couponVoid }
            // The success text depends on which action was requested.
            notice = if (isVoid) "优惠码已作废" else "优惠码已删除"
            reload()
        }
    }

    // The `Unit` key runs this once when the screen enters composition, which starts the first
    // load.
    LaunchedEffect(Unit) { reload() }

    // The refresh button in the trailing slot calls `reload` and stays disabled while a request is
    // in flight.
    PageScaffold(
        title = "优惠码管理",
        subtitle = "v6.1.0 · 折扣码 / 立减码 · 下单前使用",
        onBack = onBack,
        trailing = {
            IconButton(onClick = { reload() }, enabled = !busy) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新")
            }
        }
    ) {

        // This check gates only what is drawn. The load started above still runs for any user.
        if (!s.isAdmin) {
            AppCard(Modifier.fillMaxWidth()) {
                Text("无权限", style = AppTextStyles.titleMedium, color = cs.onSurface)
                Text("仅管理员可访问", style = AppTextStyles.labelRegular, color = extra.muted)
            }
            // Leaves the content lambda, so nothing below is drawn.
            return@PageScaffold
        }

        // 顶部 banner
        if (notice != null) { AppCard(Modifier.fillMaxWidth(), container = cs.primaryContainer) { Text(notice.orEmpty(), color = cs.onPrimaryContainer) } ; Spacer(Modifier.height(12.dp)) }
        // A load error takes precedence over any earlier view.
        if (loadError != null) {
            AppCard(Modifier.fillMaxWidth(), container = extra.danger.copy(alpha = 0.08f)) {
                Text(loadError.orEmpty(), color = extra.danger)
                Spacer(Modifier.height(8.dp))
                OutlinedButton(onClick = { reload() }) { Text("重试") }
            }
            return@PageScaffold
        }
        // Copied into a local `val` so that it can be smart-cast to non-null; the delegated `var`
        // cannot be.
        val v = view
        // Before the first successful load there is nothing else to show.
        if (v == null) { AppCard(Modifier.fillMaxWidth()) { Text("加载中…", color = extra.muted) } ; return@PageScaffold }

        // --- 总览 ---
        AppCard(Modifier.fillMaxWidth()) {
            // All summary numbers come straight from the server's stat block.
            Text("${v.stat.all} 张优惠码", style = AppTextStyles.titleMedium, color = cs.onSurface)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Equal weights split the row into three same-width cells.
                CouponStatCell("启用", "${v.stat.active}", Modifier.weight(1f), cs.primary)
                CouponStatCell("作废", "${v.stat.void}", Modifier.weight(1f), extra.danger)
                CouponStatCell("过期", "${v.stat.expired}", Modifier.weight(1f), extra.muted)
            }
            Spacer(Modifier.height(6.dp))
            Text("累计使用：${v.stat.used} 次", fontSize = 12.sp, color = extra.muted)
        }
        Spacer(Modifier.height(12.dp))

        // --- 生成器 ---
        AppCard(Modifier.fillMaxWidth()) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Text("生成优惠码", style = MaterialTheme.typography.titleMedium)
                // This only toggles the form. The result section below sits outside `showGen`, so
                // it stays visible when the form is collapsed.
                TextButton(onClick = { showGen = !showGen }) {
                    Text(if (showGen) "收起" else "展开")
                }
            }
            if (showGen) {
                Spacer(Modifier.height(8.dp))
                // The label follows the chosen kind. In percent mode, 20 means 20% off (8 折); in
                // fixed mode, it means 20 yuan off.
                OutlinedTextField(
                    value = gValueStr,
                    onValueChange = { gValueStr = it },
                    label = { Text(if (gKind == "percent") "折扣百分比（例：20 = 8 折）" else "立减金额（例：20 = 减 20 元）") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true
                )
                Spacer(Modifier.height(8.dp))
                Text("类型", fontSize = 12.sp, color = extra.muted)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The selected chip gets the primary container colour, and the others keep the
                    // default chip colours.
                    CouponKinds.forEach { (k, label) ->
                        AssistChip(
                            onClick = { gKind = k },
                            label = { Text(label) },
                            modifier = Modifier.weight(1f),
                            colors = if (gKind == k) AssistChipDefaults.assistChipColors(containerColor = cs.primaryContainer) else AssistChipDefaults.assistChipColors()
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))
                Text("作用范围", fontSize = 12.sp, color = extra.muted)
                // Wraps the seven scope chips across lines as the width allows.
                FlowRow(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    CouponScopes.forEach { (k, label) ->
                        AssistChip(
                            onClick = { gScope = k },
                            label = { Text(label, fontSize = 12.sp) },
                            colors = if (gScope == k) AssistChipDefaults.assistChipColors(containerColor = cs.primaryContainer) else AssistChipDefaults.assistChipColors()
                        )
                    }
                }

                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The help text says 0 means no limit for both of these fields.
                    OutlinedTextField(value = gMaxUseStr, onValueChange = { gMaxUseStr = it }, label = { Text("全局使用上限 0=无限") }, modifier = Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(value = gMaxPerUserStr, onValueChange = { gMaxPerUserStr = it }, label = { Text("每用户限次 0=不限") }, modifier = Modifier.weight(1f), singleLine = true)
                }
                Spacer(Modifier.height(8.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Valid days work the same way, with 0 meaning no expiry; the count decides
                    // how many codes one request makes.
                    OutlinedTextField(value = gValidDaysStr, onValueChange = { gValidDaysStr = it }, label = { Text("有效期(天) 0=不限") }, modifier = Modifier.weight(1f), singleLine = true)
                    OutlinedTextField(value = gCountStr, onValueChange = { gCountStr = it }, label = { Text("生成数量") }, modifier = Modifier.weight(1f), singleLine = true)
                }
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(value = gNote, onValueChange = { gNote = it }, label = { Text("备注（可选，给管理员看）") }, modifier = Modifier.fillMaxWidth(), singleLine = true)

                // Shown only when 2FA is on, which matches the blank check in `submitGenerate`.
                if (s.twofaEnabled) {
                    Spacer(Modifier.height(8.dp))
                    OutlinedTextField(
                        value = gTwofa,
                        onValueChange = { gTwofa = it },
                        label = { Text("动态验证码（管理员开启 2FA）") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true
                    )
                }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { submitGenerate() },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("生成优惠码") }
            }

            // 生成结果：一键复制每个券码 + 明码汇总
            if (genResultCodes.isNotEmpty()) {
                // Holds the codes from the most recent successful generate, until another one
                // replaces them.
                Spacer(Modifier.height(12.dp))
                Text("已生成 ${genResultCodes.size} 张优惠码", style = MaterialTheme.typography.titleMedium)
                Text("点击「复制明码」即时拿到原文，可粘贴到沟通记录", fontSize = 12.sp, color = extra.muted)
                Spacer(Modifier.height(8.dp))
                // Capped at 280dp and made scrollable, so a large batch does not push the list off
                // screen.
                Column(modifier = Modifier.heightIn(max = 280.dp).verticalScroll(rememberScrollState())) {
                    genResultCodes.forEach { gc ->
                        Row(verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                            Text(gc.code, fontFamily = FontFamily.Monospace, fontSize = 12.sp, modifier = Modifier.weight(1f))
                            // Copies a single code and echoes its description, scope and limit in
                            // the banner.
                            TextButton(onClick = {
                                clipboard.setText(AnnotatedString(gc.code))
                                notice = "已复制 1 张：${gc.descLabel} · ${gc.scopeLabel} · ${gc.limitText}"
                            }) { Text("复制明码") }
                        }
                    }
                }
                // Joins every generated code with line breaks, one code per line including a
                // trailing newline, and copies the text as a single clipboard entry.
                OutlinedButton(onClick = {
                    val sb = StringBuilder()
                    genResultCodes.forEach { gc -> sb.appendLine(gc.code) }
                    clipboard.setText(AnnotatedString(sb.toString()))
                    notice = "已复制 ${genResultCodes.size} 张券码到剪贴板"
                }, modifier = Modifier.fillMaxWidth()) { Text("一键复制全部明码") }
            }
        }

        // --- 列表 ---
        Spacer(Modifier.height(12.dp))
        // The list card also hosts both confirmation dialogs, so they only exist once a view has
        // loaded.
        AppCard(Modifier.fillMaxWidth()) {
            Text("优惠码列表", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = MaterialTheme.typography.titleMedium, color = cs.onSurface)
            Spacer(Modifier.height(8.dp))
            // Shown when the server returned no coupons.
            if (v.coupons.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    Text("暂无优惠码 · 在上方「生成优惠码」填写配置后开新码", color = extra.muted)
                }
            } else {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The void and delete buttons only record the code, which opens the matching
                    // dialog and defers the request until confirmation.
                    v.coupons.forEach { cp ->
                        CouponRow(
                            cp,
                            onCopy = {
                                clipboard.setText(AnnotatedString(cp.code))
                                notice = "已复制券码"
                            },
                            onVoid = { confirmVoid = cp.code },
                            onDelete = { confirmDelete = cp.code }
                        )
                    }
                }
            }

            // 作废 / 删除 二次确认
            confirmVoid?.let { code ->
                AlertDialog(
                    onDismissRequest = { confirmVoid = null; actionTwofa = "" },
                    title = { Text("作废优惠码") },
                    text = {
                        Column {
                            // Tells the admin that orders already placed with the code are
                            // unaffected.
                            Text("作废后，该码不再允许使用；已下单的单不受影响", fontSize = 12.sp, color = extra.muted)
                            if (s.twofaEnabled) {
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(value = actionTwofa, onValueChange = { actionTwofa = it }, label = { Text("动态验证码") })
                            }
                        }
                    },
                    confirmButton = { Button(onClick = { doVoidOrDelete(code, true) }) { Text("确认作废") } },
                    dismissButton = { TextButton(onClick = { confirmVoid = null; actionTwofa = "" }) { Text("取消") } }
                )
            }
            // Same flow as the void dialog, but it calls `doVoidOrDelete` with `false`.
            confirmDelete?.let { code ->
                AlertDialog(
                    onDismissRequest = { confirmDelete = null; actionTwofa = "" },
                    title = { Text("删除优惠码") },
                    text = {
                        Column {
                            // Warns that deletion cannot be undone, unlike voiding.
                            Text("删除后不可恢复。", fontSize = 12.sp, color = extra.muted)
                            if (s.twofaEnabled) {
                                Spacer(Modifier.height(8.dp))
                                OutlinedTextField(value = actionTwofa, onValueChange = { actionTwofa = it }, label = { Text("动态验证码") })
                            }
                        }
                    },
                    confirmButton = { Button(onClick = { doVoidOrDelete(code, false) }) { Text("确认删除") } },
                    dismissButton = { TextButton(onClick = { confirmDelete = null; actionTwofa = "" }) { Text("取消") } }
                )
            }
        }

        // --- 日志 ---
        if (v.logs.isNotEmpty()) {
            // The log card is omitted entirely when there are no entries.
            Spacer(Modifier.height(12.dp))
            AppCard(Modifier.fillMaxWidth()) {
                Text("操作日志", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                v.logs.forEach { l ->
                    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(l.code, fontWeight = FontWeight.SemiBold, color = cs.onSurface)
                            Text(l.time, fontSize = 11.sp, color = extra.muted)
                        }
                        // Each entry shows who used the code and how much it took off.
                        Text("${l.user} · 抵扣 ${l.discountText}", fontSize = 12.sp, color = extra.muted)
                    }
                }
            }
        }

        // Bottom padding so the last card is not flush with the edge.
        Spacer(Modifier.height(16.dp))
    }
}

// ======================================================================
//  子组件：统计格
// ======================================================================
@Composable
private fun CouponStatCell(title: String, value: String, modifier: Modifier = Modifier, tint: Color) {
    // Tints a 10%-alpha background and the text with the same colour, so each stat reads as one
    // coloured tile.
    Column(
        modifier = modifier.background(tint.copy(alpha = 0.1f), AppShapes.field).padding(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = tint, style = AppTextStyles.titleLarge)
        Text(title, color = tint, style = AppTextStyles.labelRegular)
    }
}

// ======================================================================
//  子组件：优惠码行
// ======================================================================
@Composable
internal fun CouponRow(
    coupon: CouponInfo, onCopy: () -> Unit, onVoid: () -> Unit, onDelete: () -> Unit
) {
    // One coupon entry: its code, description, usage, status and optional note, a copy icon, and
    // void and delete buttons. Each action is handed back to the caller through its callback.
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(coupon.code, color = cs.onSurface, style = AppTextStyles.titleMedium)
                // Description, scope and limit text come ready-formatted from `CouponInfo`.
                Text(
                    "${coupon.descLabel} · ${coupon.scopeLabel} · ${coupon.limitText}",
                    color = extra.muted,
                    style = AppTextStyles.labelRegular
                )
                // 作废的码用危险色标出
                Text(
                    "已用 ${coupon.used} 次 · 到期 ${coupon.expireText} · ${coupon.statusLabel}",
                    color = if (coupon.status == "void") extra.danger else extra.muted,
                    style = AppTextStyles.labelRegular
                )
                // A blank note takes no line at all.
                if (coupon.note.isNotBlank()) {
                    Text(coupon.note, color = extra.muted, style = AppTextStyles.labelRegular)
                }
            }
            IconButton(onClick = onCopy) {
                Icon(Icons.Filled.ContentCopy, contentDescription = "复制券码")
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Voiding is disabled once the status is "void", while delete stays available in every
            // state.
            OutlinedButton(onClick = onVoid, enabled = coupon.status != "void") { Text("作废") }
            OutlinedButton(onClick = onDelete) { Text("删除") }
        }
    }
}

// ======================================================================
//  常量
// ======================================================================
internal val CouponKinds = listOf("percent" to "折扣百分比", "fixed" to "固定立减")
/**
 * The keys are the scope values sent by the generator, and the list order sets the order of the
 * chips. The default `gScope` is "all".
 */
internal val CouponScopes = listOf(
    "all" to "全部商品",
    "card" to "购买卡密",
    "renew" to "群授权续费",
    "sign" to "签到入库",
    "aiad" to "AI 拦截",
    "live" to "直播监控",
    "gamecast" to "游戏播报"
)
