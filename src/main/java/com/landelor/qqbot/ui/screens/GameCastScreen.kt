/*
 * Loads the game-cast page data from the backend and shows it as a stack of cards: a notice
 * banner, account info, a redeem form, per-group authorization status, an admin card and the
 * broadcast log. GameCastScreen remembers a set of MutableState holders and passes them by
 * reference to the body composables and to the loader and action functions. Those functions set
 * busy, call a view-model method with a callback, parse the reply with org.json, and write the
 * result into pageInfo, loadError or notice. Those writes recompose the screen. A successful
 * redeem calls loadGameCast again, so the status card shows the change.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.gamecastGrantAdmin
import com.landelor.qqbot.gamecastPage
import com.landelor.qqbot.gamecastRedeem
import com.landelor.qqbot.data.BackendV6xx
import com.landelor.qqbot.data.GameCastPageInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.LocalExtraColors

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import com.landelor.qqbot.data.GameCastLogInfo
import com.landelor.qqbot.data.GameCastStatusInfo
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import org.json.JSONObject

/**
 * The content lambda picks one branch from the state. A load error shows only the error card. A
 * missing pageInfo shows only the loading card. Otherwise the full card stack is shown. Cards
 * further down appear only when their data calls for them.
 */
@Composable
fun GameCastScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val colors = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val clipboard = LocalClipboardManager.current

    // Each holder is created once per composition and shared by reference. A write from a network
    // callback therefore recomposes the screen without any extra plumbing.
    val pageInfo = remember { mutableStateOf<GameCastPageInfo?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val notice = remember { mutableStateOf<String?>(null) }

    val redeemOpen = remember { mutableStateOf(false) }
    val redeemCode = remember { mutableStateOf("") }
    val redeemGroup = remember { mutableStateOf("") }

    val grantOpen = remember { mutableStateOf(false) }
    val grantGroup = remember { mutableStateOf("") }
    val grantDays = remember { mutableStateOf("30") }
    val grantPermanent = remember { mutableStateOf(false) }

    // The Unit key runs this effect only when the screen enters composition. Every later load
    // comes from the refresh button, the retry button or a successful redeem.
    LaunchedEffect(Unit) { loadGameCast(vm, busy, loadError, pageInfo) }

    PageScaffold(
        title = "游戏播报",
        onBack = onBack,
        description = "v6.3.x · 游戏事件播报 / GC- 授权 / 采集器",
        leftActions = {
            IconButton(
                onClick = { loadGameCast(vm, busy, loadError, pageInfo) },
                enabled = !busy.value,
            ) { GameCastRefreshIcon() }
        },
    ) {
        // The notice banner sits above the error check, so a message from an action still shows
        // when the page is in its error state.
        if (notice.value != null) {
            AppCard(modifier = Modifier.fillMaxWidth(), container = colors.primaryContainer) {
                GameCastNoticeBody(colors = colors, notice = notice)
            }
            Spacer(Modifier.height(12.dp))
        }

        // The early return hides everything below the error card. A failed reload does not clear
        // pageInfo, so without this return the data from the last good load would be drawn under
        // the error.
        if (loadError.value != null) {
            AppCard(modifier = Modifier.fillMaxWidth(), container = extra.danger.copy(alpha = 0.08f)) {
                GameCastLoadErrorBody(extra = extra, vm = vm, loadError = loadError, busy = busy, pageInfo = pageInfo)
            }
            return@PageScaffold
        }

        // A null pageInfo with no loadError means the first load has not answered yet. Copying it
        // into a local val lets the code below use it as non-null.
        val info = pageInfo.value
        if (info == null) {
            AppCard(modifier = Modifier.fillMaxWidth()) { GameCastEmptyBody(extra = extra) }
            return@PageScaffold
        }

        AppCard(modifier = Modifier.fillMaxWidth()) {
            GameCastInfoBody(colors = colors, extra = extra, info = info)
        }

        Spacer(Modifier.height(12.dp))
        AppCard(modifier = Modifier.fillMaxWidth()) {
            GameCastRedeemBody(
                vm = vm, colors = colors, extra = extra, redeemOpen = redeemOpen,
                redeemCode = redeemCode, redeemGroup = redeemGroup, busy = busy,
                notice = notice, loadError = loadError, pageInfo = pageInfo,
            )
        }

        Spacer(Modifier.height(12.dp))
        AppCard(modifier = Modifier.fillMaxWidth()) {
            GameCastSummaryBody(info = info, extra = extra, colors = colors)
        }

        // The admin card is drawn only when the backend reports isAdmin for this account.
        if (info.isAdmin) {
            Spacer(Modifier.height(12.dp))
            AppCard(modifier = Modifier.fillMaxWidth()) {
                GameCastAdminBody(
                    colors = colors, extra = extra, info = info,
                    grantOpen = grantOpen, grantGroup = grantGroup,
                    grantDays = grantDays, grantPermanent = grantPermanent,
                    vm = vm, busy = busy, notice = notice,
                    loadError = loadError, pageInfo = pageInfo, clipboard = clipboard,
                )
            }
        }

        if (info.logs.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            AppCard(modifier = Modifier.fillMaxWidth()) {
                GameCastLogsBody(info = info, colors = colors, extra = extra)
            }
        }

        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Every branch of the callback clears busy first. A transport failure puts the raw reply into
 * loadError. A body that is not JSON, or that has ok false, puts msg or the fallback text into
 * loadError. Only ok true replaces pageInfo. For example, a reply of {"ok":false,"msg":"x"} sets
 * loadError to "x", and a reply of "abc" sets it to "解析失败".
 */
internal fun loadGameCast(
    vm: AppViewModel,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    pageInfo: androidx.compose.runtime.MutableState<GameCastPageInfo?>,
) {
    busy.value = true
    vm.gamecastPage { ok, raw ->
        busy.value = false
        if (!ok) {
            loadError.value = raw
            return@gamecastPage
        }
        // Catching Throwable turns any body that cannot be parsed into null, so the check below
        // handles it instead of the callback throwing.
        val j = try { JSONObject(raw) } catch (_: Throwable) { null }
        if (j == null || !j.optBoolean("ok", false)) {
            // optString falls back to "解析失败" only when msg is missing. The Elvis fallback covers
            // the case where parsing failed and j is null.
            loadError.value = j?.optString("msg", "解析失败") ?: "解析失败"
            return@gamecastPage
        }
        // loadError is cleared only after pageInfo is replaced, so the error card gives way to
        // fresh data in a single state change.
        pageInfo.value = BackendV6xx.gameCastPage(j)
        loadError.value = null
    }
}

/**
 * Both fields must be non-blank. If either is blank, a notice is shown and no request is sent. A
 * success closes the form, clears the code but keeps the group number, shows the server message
 * and reloads. A transport failure or a non-JSON reply shows the raw reply text as the notice.
 */
internal fun redeemGameCast(
    vm: AppViewModel,
    redeemCode: androidx.compose.runtime.MutableState<String>,
    redeemGroup: androidx.compose.runtime.MutableState<String>,
    notice: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    redeemOpen: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    pageInfo: androidx.compose.runtime.MutableState<GameCastPageInfo?>,
) {
    if (redeemCode.value.isBlank() || redeemGroup.value.isBlank()) {
        notice.value = "请填写 GC- 卡密和生效群号"
        return
    }
    busy.value = true
    // The old notice is cleared before the request, so a stale message does not stay up while the
    // new request runs.
    notice.value = null
    vm.gamecastRedeem(redeemCode.value, redeemGroup.value) { ok, raw ->
        busy.value = false
        val j = try { JSONObject(raw) } catch (_: Throwable) { null }
        if (!ok || j == null) {
            notice.value = raw
            return@gamecastRedeem
        }
        if (j.optBoolean("ok", false)) {
            redeemOpen.value = false
            redeemCode.value = ""
            notice.value = j.optString("msg", "兑换成功")
            // loadGameCast sets busy back to true right after the callback cleared it. The refresh
            // and retry buttons therefore stay disabled until the reload answers.
            loadGameCast(vm, busy, loadError, pageInfo)
        } else {
            notice.value = j.optString("msg", "兑换失败")
        }
    }
}

private fun grantGameCast(
    vm: AppViewModel,
    grantGroup: androidx.compose.runtime.MutableState<String>,
    notice: androidx.compose.runtime.MutableState<String?>,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    grantDays: androidx.compose.runtime.MutableState<String>,
    grantPermanent: androidx.compose.runtime.MutableState<Boolean>,
    grantOpen: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    pageInfo: androidx.compose.runtime.MutableState<GameCastPageInfo?>,
    revoke: Boolean,
) {
    if (grantGroup.value.isBlank()) { notice.value = "请填写群号"; return }
    busy.value = true
    notice.value = null
    val days = grantDays.value.toIntOrNull() ?: 30
    vm.gamecastGrantAdmin(grantGroup.value, days, grantPermanent.value, revoke) { ok, raw ->
        busy.value = false
        val j = try { JSONObject(raw) } catch (_: Throwable) { null }
        if (!ok || j == null) {
            notice.value = raw
            return@gamecastGrantAdmin
        }
        if (j.optBoolean("ok", false)) {
            grantOpen.value = false
            notice.value = j.optString("msg", if (revoke) "已撤销" else "已开通")
            loadGameCast(vm, busy, loadError, pageInfo)
        } else {
            notice.value = j.optString("msg", "操作失败")
        }
    }
}

// ─── 页面片段 ───────────────────────────────────────────────

@Composable
private fun GameCastRefreshIcon() = Icon(Icons.Default.Refresh, contentDescription = "刷新")

@Composable
private fun GameCastNoticeBody(colors: ColorScheme, notice: MutableState<String?>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets the message take the remaining width, so the dismiss button stays at the
        // end of the row even for long text.
        Text(notice.value.orEmpty(), color = colors.onPrimaryContainer, style = AppTextStyles.bodyMedium, modifier = Modifier.weight(1f))
        // Setting notice to null hides the whole banner card, because the screen shows it only
        // while notice is non-null.
        TextButton(onClick = { notice.value = null }) { Text("知道了") }
    }
}

@Composable
private fun GameCastLoadErrorBody(
    extra: ExtraColors, vm: AppViewModel, loadError: MutableState<String?>,
    busy: MutableState<Boolean>, pageInfo: MutableState<GameCastPageInfo?>,
) {
    Text(loadError.value.orEmpty(), color = extra.danger, style = AppTextStyles.bodyMedium)
    Spacer(Modifier.height(8.dp))
    // The retry button is disabled while a request is in flight. Overlapping loads could otherwise
    // finish in any order and overwrite each other's result.
    OutlinedButton(onClick = { loadGameCast(vm, busy, loadError, pageInfo) }, enabled = !busy.value) { Text("重试") }
}

@Composable
private fun GameCastEmptyBody(extra: ExtraColors) = Text("加载中…", color = extra.muted, style = AppTextStyles.bodyMedium)

@Composable
private fun GameCastInfoBody(colors: ColorScheme, extra: ExtraColors, info: GameCastPageInfo) {
    Text("游戏播报", color = colors.onSurface, style = AppTextStyles.titleMedium)
    // A blank user is shown as "-". The group count comes from the size of allowed, not of status.
    Text("账号 ${info.user.ifBlank { "-" }} · 可管理群 ${info.allowed.size} 个 · 物品表 ${info.itemCount} 件", color = extra.muted, style = AppTextStyles.labelRegular)
    if (info.siteUrl.isNotBlank()) Text("采集器上报地址：${info.siteUrl}", color = extra.muted, style = AppTextStyles.labelRegular)
}

@Composable
private fun ColumnScope.GameCastRedeemBody(
    vm: AppViewModel, colors: ColorScheme, extra: ExtraColors, redeemOpen: MutableState<Boolean>,
    redeemCode: MutableState<String>, redeemGroup: MutableState<String>, busy: MutableState<Boolean>,
    notice: MutableState<String?>, loadError: MutableState<String?>, pageInfo: MutableState<GameCastPageInfo?>,
) = GameCastCardContent(vm, colors, extra, redeemOpen, redeemCode, redeemGroup, busy, notice, loadError, pageInfo)

/** 各群授权状态。 */
@Composable
private fun GameCastSummaryBody(info: GameCastPageInfo, extra: ExtraColors, colors: ColorScheme) {
    Text("群授权状态", color = colors.onSurface, style = AppTextStyles.titleMedium)
    if (info.allowed.isEmpty()) Text("暂无可管理的群", color = extra.muted, style = AppTextStyles.labelRegular)
    // Each group in allowed gets exactly one row. Groups with no entry in the status map get a
    // default GameCastStatusInfo built from the group number alone. The chip uses the success
    // colour only when effective is true and the muted colour otherwise.
    for (no in info.allowed) {
        val st = info.status[no] ?: GameCastStatusInfo(no)
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(no, color = colors.onSurface, style = AppTextStyles.bodyMedium, modifier = Modifier.weight(1f))
            StatusChip(st.stateLabel, if (st.effective) extra.success else extra.muted)
        }
    }
}

@Composable
private fun ColumnScope.GameCastAdminBody(
    colors: ColorScheme, extra: ExtraColors, info: GameCastPageInfo, grantOpen: MutableState<Boolean>,
    grantGroup: MutableState<String>, grantDays: MutableState<String>, grantPermanent: MutableState<Boolean>,
    vm: AppViewModel, busy: MutableState<Boolean>, notice: MutableState<String?>, loadError: MutableState<String?>,
    pageInfo: MutableState<GameCastPageInfo?>, clipboard: ClipboardManager,
) = GameCastAdminCard(colors, extra, vm, grantOpen, grantGroup, grantDays, grantPermanent, notice, loadError, busy, pageInfo, info)

@Composable
private fun GameCastLogsBody(info: GameCastPageInfo, colors: ColorScheme, extra: ExtraColors) {
    Text("播报记录", color = colors.onSurface, style = AppTextStyles.titleMedium)
    // Each raw log entry is converted with GameCastLogInfo.from on every recomposition and drawn
    // as a single line: time, group number, then text.
    for (o in info.logs) {
        val log = GameCastLogInfo.from(o)
        Text("${log.time} · ${log.groupNo} · ${log.text}", color = extra.muted, style = AppTextStyles.labelRegular)
    }
}
