/*
 * Renders Compose screens for backend features: a hub of navigation rows with per-group grant
 * views, an admin connection self-check, a read-only preview of another user's view, and a review
 * queue for the cross-group blacklist. The hub reads `vm.state` and calls `onNavigate` with route
 * strings. The other three screens keep local busy, error and result state in remembered
 * `mutableStateOf` holders. They load once through `LaunchedEffect(Unit)` and reload from a
 * Refresh icon that is disabled while busy. `AppViewModel` replies through `(ok, msg)` callbacks:
 * on success `msg` is parsed as a `JSONObject` and handed to a `BackendV564` parser, and on
 * failure `msg` is shown as error text.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.connSelfcheck
import com.landelor.qqbot.gblApprove
import com.landelor.qqbot.gblList
import com.landelor.qqbot.gblReject
import com.landelor.qqbot.viewasStart
import com.landelor.qqbot.viewasStatus
import com.landelor.qqbot.viewasStop
import com.landelor.qqbot.data.BackendV564
import com.landelor.qqbot.data.GblEntryInfo
import com.landelor.qqbot.data.ViewAsInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONObject

// ============================================================
// 后台新能力 原生界面
// 渠道与运维 / 连接自检 / 只读预览视图 / 跨群黑名单审核 / 按群授权（内联）
// ============================================================

// ─────────────────── 渠道与运维（中枢）────────────────────────

@Composable
fun BackendHubScreen(vm: AppViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit) {
    // Collecting the state flow makes the hub recompose when `vm.state` changes, which refreshes
    // the grant views read from `rawData` and the admin section gated by `isAdmin`.
    val state by vm.state.collectAsState()
    // The extra palette and the Material color scheme are read once here and passed to
    // `GrantViewRow` as parameters.
    val extra = LocalExtraColors.current
    val cs = MaterialTheme.colorScheme

    PageScaffold(title = "渠道与运维", onBack = onBack, subtitle = "后台 v5.88.0 · 新增能力") {
        // 单账号 / 多账号 说明
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Text("QQ 接入方式", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleSmall)
            Spacer(Modifier.height(8.dp))
            Text(
                "单账号：配置一个 QQ Bot（appId + 凭据），即插即用。\n" +
                "多账号：在「机器人」中创建多个账号，由「账号路由」决定群归属；\n  每个账号可单独设人格/授权/调用模型。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.bodySmall
            )
        }
        Spacer(Modifier.height(AppDimens.cardGap))

        PageSectionLabel("官方渠道")
        // List cards use a tighter content padding than the default so the stacked rows and
        // dividers sit close together.
        AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // The first three rows here all call `onNavigate("bot_manage")`. Because `clickable`
            // comes before `padding` in the modifier chain, the 4.dp vertical padding is part of
            // the touch target.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("bot_manage") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("QQ 机器人接入", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("appId + 凭据 · 回调地址 · 沙箱/正式", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            // Dividers sit only between rows, so a new row needs a divider before it but none
            // after the last one.
            HorizontalDivider(color = extra.cardBorder)
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("bot_manage") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    // This channel row opens the "bot_manage" route, not a separate channel
                    // screen.
                    Text("QQ 频道", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("频道白名单 · 子频道路由 · 始终@", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            HorizontalDivider(color = extra.cardBorder)
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("bot_manage") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("多账号", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("账号增删 · 单独人格 · 授权 · 模型", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            HorizontalDivider(color = extra.cardBorder)
            // The OneBot gateway row uses the "bots" route, which is not the same as the
            // "bot_manage" route used by the rows above.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("bots") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("OneBot 网关", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("WS 反向连接 · nc 真客户端验证", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            HorizontalDivider(color = extra.cardBorder)
            // The red-packet row goes to the "gift" route.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("gift") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("QQ 发红包 · 自动发放", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("规则 · 速率限制 · 执行明细", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("群运营")
        AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // The route string carries a path segment after "feature_detail/". `onNavigate`
            // receives it as one string, so this screen does not parse it.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("feature_detail/group_welcome") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("入群欢迎", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("银行/猜拳/余额 多板块 · 快捷增删", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            HorizontalDivider(color = extra.cardBorder)
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("ai_chat") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // This row and the two event and profile rows below all navigate to "ai_chat". Renaming
                // that route changes all three.
                Column(Modifier.weight(1f)) {
                    Text("驱逐新成员", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("按群限时删 · 静默开关", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            HorizontalDivider(color = extra.cardBorder)
            // The blacklist row goes to "gbl_review", the same name as the blacklist screen lower
            // in this code.
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("gbl_review") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("跨群黑名单", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("需审核 · 通过无需管理员统一提交", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            HorizontalDivider(color = extra.cardBorder)
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("ai_chat") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("群规则触发（事件）", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("入群/退群/撤回/主动", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            HorizontalDivider(color = extra.cardBorder)
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onNavigate("ai_chat") }.padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("动态 / 面板资料", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text("定时 / 资料定时上传", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
        }

        // 扩展渠道：企业微信 / 个人微信 / 直播监控（AppNav 的扩展模块路由）
        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("扩展渠道")
        AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // Each `Triple` is (title, description, route) and is destructured in the lambda. The
            // `i > 0` check puts a divider before every row except the first, so adding a channel
            // only means appending one `Triple`.
            listOf(
                Triple("企业微信", "官方回调 · 群映射 · EC- 授权", "wecom"),
                Triple("个人微信", "WX- 授权 · 微信群映射 · 上报自检", "wx_channel"),
                Triple("直播监控", "主播席位 · 时长验收 · 按群授权", "live"),
            ).forEachIndexed { i, (title, desc, route) ->
                if (i > 0) HorizontalDivider(color = extra.cardBorder)
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onNavigate(route) }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(title, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                        Text(desc, color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                    }
                }
            }
        }

        // 按群授权视图
        val signViews = BackendV564.grantViews(state.rawData, "signGrantView")
        val aiViews = BackendV564.grantViews(state.rawData, "aiadGrantView")
        // The whole grant section and its label are skipped when both lists are empty. If only one
        // list has entries, only that group is shown.
        if (signViews.isNotEmpty() || aiViews.isNotEmpty()) {
            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("我的按群授权")
            AppCard(modifier = Modifier.fillMaxWidth()) {
                if (signViews.isNotEmpty()) {
                    Text("AI 签到 · 按群授权 (signGrantView)", color = cs.onSurfaceVariant, style = AppTextStyles.labelMedium)
                    Spacer(Modifier.height(4.dp))
                    // Each view becomes one row. Its chip text and color both follow `v.active`,
                    // so an inactive grant shows the not-yet-effective label in the muted color.
                    signViews.forEach { v -> GrantViewRow(v.no, v.name, if (v.active) "已授权" else "未生效", v.active, extra, cs) }
                }
                if (aiViews.isNotEmpty()) {
                    // The 10.dp gap is added only when the sign-in group was drawn above, so a
                    // lone translation group starts flush with the card top.
                    if (signViews.isNotEmpty()) Spacer(Modifier.height(10.dp))
                    Text("AI 翻译 · 按群授权 (aiadGrantView)", color = cs.onSurfaceVariant, style = AppTextStyles.labelMedium)
                    Spacer(Modifier.height(4.dp))
                    aiViews.forEach { v -> GrantViewRow(v.no, v.name, if (v.active) "已授权" else "未生效", v.active, extra, cs) }
                }
            }
        }

        // 管理员自检入口
        if (state.isAdmin) {
            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("运维自检 · 管理员")
            AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onNavigate("conn_check") }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("连接自检", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                        Text("用户 IP 状态 · DDNS · OneBot 真客户端", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                    }
                }
                HorizontalDivider(color = extra.cardBorder)
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { onNavigate("view_as") }.padding(vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("只读预览其他用户视图", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
                        Text("委托 RBAC · 写接口 403 · 一键结束", color = MaterialTheme.colorScheme.onSurfaceVariant, style = AppTextStyles.labelSmall)
                    }
                }
            }
        }
        // The trailing 20.dp spacer keeps the last card clear of the bottom edge of the scaffold.
        Spacer(Modifier.height(20.dp))
    }
}

/**
 * Draws one grant entry as a label plus a status chip. Blank values are dropped from `name` and
 * `no`, and `distinct` removes a duplicate when they are equal. For example, name "Fans" and no
 * "123" give "Fans · 123", while name "123" and no "123" give just "123". If both are blank, a
 * fixed fallback label is used. The chip uses the success color when `active` is true and the
 * muted color otherwise. The caller chooses the chip text.
 */
@Composable
private fun GrantViewRow(no: String, name: String, statusLabel: String, active: Boolean, extra: ExtraColors, cs: ColorScheme) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            val s = listOf(name, no).filter { it.isNotBlank() }.distinct().joinToString(" \u00b7 ")
            Text(if (s.isBlank()) "\u7fa4" else s, color = cs.onSurface, style = AppTextStyles.bodyMedium)
        }
        StatusChip(
            statusLabel,
            if (active) extra.success else extra.muted
        )
    }
}

// ─────────────────── 连接自检 ────────────────────────────────

@Composable
fun ConnSelfcheckScreen(vm: AppViewModel, onBack: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // `raw` holds the last successful response. A later failed refresh sets only `err` and leaves
    // `raw` alone, so the earlier results stay visible under the error card.
    val raw = remember { mutableStateOf<JSONObject?>(null) }
    // `busy` starts as true so the spinner shows on the first frame, before `LaunchedEffect` has
    // run and the request has started.
    val busy = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }

    // `refresh` marks the screen busy and clears the old error but keeps the old results. The
    // callback clears `busy`, then either replaces `raw` with the parsed body or stores the
    // message as the error.
    fun refresh() {
        busy.value = true
        err.value = null
        vm.connSelfcheck { ok, msg ->
            busy.value = false
            if (ok) raw.value = JSONObject(msg) else err.value = msg
        }
    }
    // Keyed on `Unit`, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { refresh() }

    // The Refresh action is disabled while a request is in flight, so this button cannot stack a
    // second self-check on top of a running one.
    PageScaffold(title = "连接自检", onBack = onBack, subtitle = "管理员 · 出口 IP / DDNS / OneBot", actions = {
        IconButton(onClick = { refresh() }, enabled = !busy.value) { Icon(Icons.Default.Refresh, null) }
    }) {
        // The spinner card appears only during the first load. Once `raw` is set, later refreshes
        // show no spinner and the disabled Refresh icon is the only sign of work.
        if (busy.value && raw.value == null) {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("检测中…", color = extra.muted, style = AppTextStyles.bodySmall)
                }
            }
        }
        // The error card is drawn above any results, so a failed refresh shows both the message
        // and the previous report.
        err.value?.let { e ->
            Spacer(Modifier.height(AppDimens.cardGap))
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Text(e, color = extra.danger, style = AppTextStyles.bodySmall)
            }
        }
        val j = raw.value
        if (j != null) {
            // The report is parsed from the stored `JSONObject` again on each recomposition.
            // Nothing caches the parsed value.
            val e = BackendV564.connCheck(j)
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    // The header text follows the verdict. A verdict of "ok" gives the all-passed
                    // text, and "fail" gives the failure text. Any other value, for example
                    // "warn", falls to `sFail`'s else branch and shows the some-items-not-passed
                    // text. `sPass`'s own else branch is never displayed, because `sPass` is used
                    // only when the verdict is "ok".
                    val sPass = if (e.verdict == "ok") "全部通过" else "有未通过项"
                    val sFail = if (e.verdict == "fail") "存在失败" else "有未通过项"
                    // The header uses the success color only when the verdict is "ok". Every other
                    // verdict uses the warning color.
                    val okAll = e.verdict == "ok"
                    val headText = if (okAll) sPass else sFail
                    val headColor = if (okAll) extra.success else extra.warning
                    Text(
                        headText,
                        color = headColor,
                        style = AppTextStyles.titleSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    // If the reported client egress IP is blank, "?" is shown after the prefix
                    // instead.
                    val subTitle = "出口 " + e.ips.client.ifBlank(){ "?" }
                    Text(subTitle, color = cs.onSurfaceVariant, style = AppTextStyles.labelSmall)
                }
            }
            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("检查项")
            // Each check item gets its own card, in the order the parser returned them, with a
            // 10.dp gap after every card including the last.
            for (ci in e.items) {
                AppCard(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        // ci.level is displayed as text, while its color comes from ci.isOk alone.
                        Text(ci.level, color = if (ci.isOk) extra.success else extra.danger, style = AppTextStyles.titleSmall, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.width(8.dp))
                        Text(ci.title, color = cs.onSurface, style = AppTextStyles.bodyMedium, modifier = Modifier.weight(1f))
                        // The detail text sits at the right end of the row and is drawn only when
                        // it is non-blank. The title takes the remaining width through
                        // `weight(1f)`.
                        if (ci.detail.isNotBlank()) Text(ci.detail, color = cs.onSurfaceVariant, style = AppTextStyles.labelSmall)
                    }
                    // A non-blank `fix` hint goes on its own line under the row, in the tips
                    // color.
                    if (ci.fix.isNotBlank()) Text(ci.fix, color = extra.tips, style = AppTextStyles.labelSmall)
                }
                Spacer(Modifier.height(10.dp))
            }
            // The URL card appears when at least one URL is present. Each label and value is
            // guarded on its own, so a report with only a cron URL shows only the cron block. The
            // 4.dp spacer comes only before the cron block.
            if (e.hookUrl.isNotBlank() || e.cronUrl.isNotBlank()) {
                Spacer(Modifier.height(AppDimens.cardGap))
                AppCard(modifier = Modifier.fillMaxWidth()) {
                    if (e.hookUrl.isNotBlank()) Text("钩子 URL", color = extra.muted, style = AppTextStyles.labelMedium)
                    if (e.hookUrl.isNotBlank()) Text(e.hookUrl, color = cs.onSurface, style = AppTextStyles.bodySmall)
                    if (e.cronUrl.isNotBlank()) Spacer(Modifier.height(4.dp))
                    if (e.cronUrl.isNotBlank()) Text("cron URL", color = extra.muted, style = AppTextStyles.labelMedium)
                    if (e.cronUrl.isNotBlank()) Text(e.cronUrl, color = cs.onSurface, style = AppTextStyles.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

// ─────────────────── 只读预览其他用户视图 ────────────────────

@Composable
fun ViewAsScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The candidate list is rebuilt only when `state.rawData` changes, as judged by `remember`'s
    // key comparison, rather than on every recomposition.
    val users = remember(state.rawData) {
        // When `rawData` has no "data" object, an empty `JSONObject` is passed instead, so
        // `viewAsUsers` always receives a non-null object.
        val data = state.rawData.optJSONObject("data") ?: JSONObject()
        BackendV564.viewAsUsers(data)
    }
    // A null `active` means no preview is shown as running. A non-null value drives the warning
    // banner at the top.
    val active = remember { mutableStateOf<ViewAsInfo?>(null) }
    // `busy` starts as false here because the status check does not set it. Only start and stop
    // requests mark the screen busy.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }

    // The status call does not touch `busy` or `err`. On success, `takeIf` turns an inactive
    // status into null, which hides the banner. On failure, only `err` is set and the current
    // `active` value stays.
    fun refreshStatus() {
        vm.viewasStatus { ok, msg ->
            if (ok) active.value = BackendV564.viewAs(JSONObject(msg)).takeIf { it.active } else err.value = msg
        }
    }
    LaunchedEffect(Unit) { refreshStatus() }

    PageScaffold(title = "只读预览用户视图", onBack = onBack, subtitle = "管理员 · viewas", actions = {
        IconButton(onClick = { refreshStatus() }, enabled = !busy.value) { Icon(Icons.Default.Refresh, null) }
    }) {
        val a = active.value
        if (a != null) {
            // The banner uses a 10% alpha wash of the warning color so a running preview stands
            // out from the ordinary cards.
            AppCard(modifier = Modifier.fillMaxWidth(), background = extra.warning.copy(alpha = 0.1f)) {
                Column(Modifier.fillMaxWidth()) {
                    Text("当前预览中：${a.user}", color = extra.warning, style = AppTextStyles.titleSmall, fontWeight = FontWeight.SemiBold)
                    Text("写接口被 RBAC 403 阻止 · 登录会话不变", color = cs.onSurfaceVariant, style = AppTextStyles.labelSmall)
                    Spacer(Modifier.height(6.dp))
                    // Ending the preview disables every action on the screen through `busy`. On
                    // success, the banner is cleared and a toast is shown. On failure, the banner
                    // stays and the message goes to the error card.
                    OutlinedButton(onClick = {
                        busy.value = true
                        vm.viewasStop { ok, msg ->
                            busy.value = false
                            if (ok) { active.value = null; vm.toast("已退出预览") } else err.value = msg
                        }
                    }, enabled = !busy.value) { Text("结束预览") }
                }
            }
            Spacer(Modifier.height(AppDimens.cardGap))
        }
        // The error card shows the most recent failure message from any of the three requests on
        // this screen.
        err.value?.let {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Text(it, color = extra.danger, style = AppTextStyles.bodySmall)
            }
            Spacer(Modifier.height(AppDimens.cardGap))
        }
        PageSectionLabel("选择要预览的用户")
        // An empty list shows one muted placeholder card instead of user rows.
        if (users.isEmpty()) {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Text("暂无可预览用户（仅管理员且非自身）", color = extra.muted, style = AppTextStyles.bodySmall)
            }
        } else {
            for (u in users) {
                AppCard(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) {
                            // The display name is used when present, otherwise the account name.
                            Text(u.displayName.ifBlank { u.user }, color = cs.onSurface, style = AppTextStyles.bodyMedium, fontWeight = FontWeight.Medium)
                            // The subtitle starts with the role and appends optional markers. For
                            // example, role "admin" with `proxy` true and `enabled` false reads
                            // "admin · 加速 · 已禁用".
                            Text(buildString {
                                append(u.role)
                                if (u.proxy) append(" · 加速")
                                if (!u.enabled) append(" · 已禁用")
                            }, color = cs.onSurfaceVariant, style = AppTextStyles.labelSmall)
                        }
                        // Starting a preview shares `busy` with the stop button, so only one start
                        // or stop request runs at a time. On success, `active` is set from the
                        // parsed response without the `takeIf` filter used by the status check,
                        // and a toast names the user.
                        Button(onClick = {
                            busy.value = true
                            vm.viewasStart(u.user) { ok, msg ->
                                busy.value = false
                                if (ok) { active.value = BackendV564.viewAs(JSONObject(msg)); vm.toast("正在预览 " + u.user) }
                                else err.value = msg
                            }
                        }, enabled = !busy.value) { Text("预览") }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(20.dp))
    }
}

// ─────────────────── 跨群黑名单审核 ──────────────────────────

@Composable
fun GblReviewScreen(vm: AppViewModel, onBack: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The list is replaced as a whole on each successful load. Approve and reject never edit it
    // locally, so it changes only through `refresh`.
    val entries = remember { mutableStateOf<List<GblEntryInfo>>(emptyList()) }
    // Starting as busy makes the loading card show until the first list response arrives.
    val busy = remember { mutableStateOf(true) }
    val err = remember { mutableStateOf<String?>(null) }

    // Besides the initial load and the Refresh icon, `refresh` runs after every successful approve
    // or reject. That is how a handled entry moves from the pending section to the processed
    // section.
    fun refresh() {
        busy.value = true
        err.value = null
        vm.gblList { ok, msg ->
            busy.value = false
            if (ok) entries.value = BackendV564.gblEntries(JSONObject(msg)) else err.value = msg
        }
    }
    LaunchedEffect(Unit) { refresh() }

    PageScaffold(title = "跨群黑名单审核", onBack = onBack, subtitle = "全员提交 · 通过后全群生效", actions = {
        IconButton(onClick = { refresh() }, enabled = !busy.value) { Icon(Icons.Default.Refresh, null) }
    }) {
        // The loading card shows only while busy with an empty list, so reloads after an action
        // keep the current cards visible.
        if (busy.value && entries.value.isEmpty()) {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text("加载中…", color = extra.muted, style = AppTextStyles.bodySmall)
                }
            }
        }
        err.value?.let {
            AppCard(modifier = Modifier.fillMaxWidth()) { Text(it, color = extra.danger, style = AppTextStyles.bodySmall) }
            Spacer(Modifier.height(AppDimens.cardGap))
        }
        // An entry is pending only when its state is exactly "pending". Every other state,
        // including unknown ones, falls into the processed list built below.
        val pending = entries.value.filter { it.state == "pending" }
        // The section label shows the pending count, and it shows "（0）" when nothing is waiting.
        PageSectionLabel("待审核（${pending.size}）")
        if (pending.isEmpty()) {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Text("无待审核条目", color = extra.success, style = AppTextStyles.bodySmall)
            }
        } else {
            for (e in pending) {
                AppCard(modifier = Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                            // The title joins nickname and QQ number. A blank nickname is replaced
                            // by a placeholder, and a blank number drops the " · " suffix. For
                            // example, nickname "" with qq "12345" reads "(未知昵称) · 12345".
                            Text((if (e.nickname.isBlank()){ "(未知昵称)" } else { e.nickname }) + (if (e.qq.isBlank()) "" else " · " + e.qq), color = cs.onSurface, style = AppTextStyles.bodyMedium, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                            StatusChip("待审核", LocalExtraColors.current.warning)
                        }
                        if (e.reason.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(e.reason, color = cs.onSurfaceVariant, style = AppTextStyles.labelSmall) }
                        // Formats time as epoch milliseconds in the device's default locale and time
                        // zone. A blank time gives "", which hides the line below. A value that
                        // toLong cannot parse, such as "abc", is shown as-is. The result is
                        // remembered per ts, so a row only reformats when its timestamp changes.
                        val sub = remember(e.time) {
                            if (e.time.isBlank()) "" else try {
                                val n = e.time.toLong()
                                java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault()).format(java.util.Date(n))
                            } catch (ex: Exception) { e.time }
                        }
                        if (sub.isNotBlank()) { Spacer(Modifier.height(4.dp)); Text(sub, color = extra.muted, style = AppTextStyles.labelSmall) }
                        Spacer(Modifier.height(8.dp))
                        // The entry id is captured once for both buttons. A blank id disables
                        // them, and the handlers also return early if one is ever clicked.
                        val id = e.id
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Approve sets the shared `busy` flag, which disables the buttons on
                            // every card. On success, the callback shows a toast and reloads the
                            // list, and `refresh` sets `busy` back to true until the list returns.
                            // On failure, the message is shown and the list is left unchanged.
                            Button(onClick = {
                                if (id.isBlank()) return@Button
                                busy.value = true
                                vm.gblApprove(id) { ok, msg -> busy.value = false; if (ok) { vm.toast("已通过"); refresh() } else err.value = msg }
                            }, enabled = id.isNotBlank() && !busy.value) { Text("通过") }
                            // Reject follows the same path as approve, with its own toast text and
                            // endpoint.
                            OutlinedButton(onClick = {
                                if (id.isBlank()) return@OutlinedButton
                                busy.value = true
                                vm.gblReject(id) { ok, msg -> busy.value = false; if (ok) { vm.toast("已驳回"); refresh() } else err.value = msg }
                            }, enabled = id.isNotBlank() && !busy.value) { Text("驳回") }
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        // Processed entries are listed only when there is at least one, and the label includes
        // their count.
        val others = entries.value.filter { it.state != "pending" }
        if (others.isNotEmpty()) {
            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("已处理（${others.size}）")
            for (e in others) {
                AppCard(modifier = Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.weight(1f)) {
                            Text((if (e.nickname.isBlank()){ "(未知昵称)" } else { e.nickname }) + (if (e.qq.isBlank()) "" else " · " + e.qq), color = cs.onSurface, style = AppTextStyles.bodySmall)
                            if (e.reason.isNotBlank()) Text(e.reason, color = cs.onSurfaceVariant, style = AppTextStyles.labelSmall)
                        }
                        // Only the state "approved" gets the approved label in the success color.
                        // Any other non-pending state, such as "rejected" or an unexpected value,
                        // shows the rejected label in the danger color.
                        val label = if (e.state == "approved") "已通过" else "已驳回"
                        val color = if (e.state == "approved") extra.success else extra.danger
                        StatusChip(label, color)
                    }
                }
                Spacer(Modifier.height(8.dp))
            }
        }
        // The closing spacer matches the other screens and leaves 20.dp below the last card.
        Spacer(Modifier.height(20.dp))
    }
}
