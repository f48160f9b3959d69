/*
 * Renders the authorization card for the AI ad-blocking feature from Compose state holders the
 * caller passes in. The class keeps no state of its own. It reads and writes those MutableState
 * fields, so changes made here show wherever else the holders are read. While the feature is
 * inactive, a redeem-code field and button call vm.activateAiAd. On success, that path refreshes
 * the view model and calls loadStatus. On failure, the response body becomes the error text. Two
 * buttons open the caller's pay flow or call loadStatus.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.activateAiAd
import com.landelor.qqbot.data.AiAdLogInfo
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import org.json.JSONObject

/**
 * Bundles the shared state references that AppCard reads and updates. busy both disables the
 * refresh button and drives the redeem button's loading indicator.
 */
private class AiAdScreenSection(
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val cs: ColorScheme,
    private val active: MutableState<Boolean>,
    private val expireText: MutableState<String>,
    private val state: State<AppUiState>,
    private val redeemCode: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String?>,
    private val logs: MutableState<List<AiAdLogInfo>>,
    private val onOpenPayBuy: () -> Unit
) {
    @Composable
    fun ColumnScope.AppCard() {
        PageSectionLabel("功能授权")
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (active.value) "✅ 已开通" else "🔒 未开通",
                style = AppTextStyles.titleMedium,
                color = if (active.value) cs.primary else extra.danger
            )
            Spacer(Modifier.width(10.dp))
            // A blank expiry string, such as "" or "  ", falls back to the not-activated label.
            Text(expireText.value.ifBlank { "未开通" }, color = extra.muted, style = AppTextStyles.bodyMedium)
        }
        Spacer(Modifier.height(8.dp))
        Text(
            when {
                active.value && state.value.isAdmin -> "管理员账号永久可用，可直接为名下群开启防护。"
                active.value -> "授权按账号计算，在下方按群开启后即生效，到期前可随时续费。"
                else -> "本功能需单独授权：向管理员获取 AD- 开头的卡密兑换，或在线购买后自动开通；未授权时即使打开群开关也不会生效。"
            },
            color = extra.muted, style = AppTextStyles.bodyMedium
        )
        if (!active.value) {
            // 兑换卡密开通
            Spacer(Modifier.height(12.dp))
            // Editing the code clears any earlier error, so a stale failure message does not stay
            // beside new input.
            OutlinedTextField(
                value = redeemCode.value, onValueChange = { redeemCode.value = it; error.value = null },
                label = { Text("兑换卡密") }, placeholder = { Text("AD-XXXXX-XXXXX-XXXXX-XXXXX") },
                singleLine = true, modifier = Modifier.fillMaxWidth(), shape = AppShapes.field
            )
            Spacer(Modifier.height(10.dp))
            // Enabled only for a non-blank code, so whitespace-only input keeps the button
            // disabled.
            PrimaryActionButton(
                text = "🎟️ 兑换卡密开通",
                onClick = {
                    busy.value = true
                    vm.activateAiAd(redeemCode.value) { ok, body ->
                        if (ok) {
                            val o = JSONObject(body)
                            // optString returns the default success text when the response has no
                            // msg field.
                            notice.value = o.optString("msg", "✅ AI 广告拦截已开通")
                            redeemCode.value = ""
                            vm.refresh()
                            // busy is not cleared in this branch. It is still set when loadStatus
                            // is called with the same holders.
                            loadStatus(vm, busy, error, active, expireText, logs)
                        } else {
                            // On failure, busy is released so the user can retry, and the raw body
                            // is shown as the error.
                            busy.value = false
                            error.value = body
                        }
                    }
                },
                enabled = redeemCode.value.isNotBlank(), loading = busy.value
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The label switches to renewal when active, but the click goes to the caller-supplied
            // callback in both cases.
            FilledTonalButton(onClick = onOpenPayBuy, modifier = Modifier.weight(1f)) {
                Text(if (active.value) "💳 续费" else "💳 购买开通", maxLines = 1)
            }
            // Disabled while busy, so a manual refresh cannot start while a redeem or another load
            // has busy set.
            OutlinedButton(
                onClick = { loadStatus(vm, busy, error, active, expireText, logs) },
                enabled = !busy.value, modifier = Modifier.weight(1f)
            ) { Text("⟳ 刷新") }
        }
    }
}
