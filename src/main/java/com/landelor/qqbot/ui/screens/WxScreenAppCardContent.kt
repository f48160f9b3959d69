/*
 * Renders the body of the channel's status card inside a caller's Column: a header row built from
 * the WxConfInfo snapshot, an optional selectable endpoint box, a full-width toggle button, and a
 * notice while risk is not yet accepted. The class holds MutableState handles passed in by the
 * caller, and reading their values inside the composable makes the card recompose when they
 * change. The button passes those handles to toggleEnabled, so that call is where the shared
 * states are updated from this card.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.data.WxConfInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import kotlin.Pair

import org.json.JSONObject

/**
 * Every MutableState here is the same object the caller holds, so writes made through
 * toggleEnabled are seen by the caller too; info is a plain value, so the parts read from it
 * change only when a new WxConfInfo is passed in.
 */
internal class WxScreenAppCardContent(
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val info: WxConfInfo,
    private val scheme: ColorScheme,
    private val binds: MutableState<List<WecomBindInfo>>,
    private val endpoint: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val enabled: MutableState<Boolean>,
    private val riskAccepted: MutableState<Boolean>,
    private val confRaw: MutableState<JSONObject?>,
    private val groupOptions: MutableState<List<Pair<String, String>>>,
    private val grants: MutableState<List<JSONObject?>>,
    private val logs: MutableState<List<JSONObject?>>,
    private val isAdmin: MutableState<Boolean>,
    private val redeemRoom: MutableState<String>,
    private val err: MutableState<String?>
) {
    @Composable
    public fun ColumnScope.AppCardContent(): Unit {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon, title and chip all depend on info.enabled rather than the enabled state,
            // so the header follows the snapshot and not the toggle's live value.
            Icon(
                imageVector = if (info.enabled) Icons.Default.CheckCircle else Icons.Default.Cancel,
                contentDescription = null,
                tint = if (info.enabled) extra.success else extra.muted
            )
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (info.enabled) "渠道已启用" else "渠道未启用",
                    style = AppTextStyles.titleMedium,
                    color = scheme.onSurface
                )
                // Combines the snapshot's token and risk flags with the live binds count; with two
                // mappings in binds, for example, the line ends with 2 followed by the mapping
                // suffix.
                Text(
                    "上报 token ${if (info.hasToken) "已生成" else "未生成"} · ${if (info.riskAccepted) "风险已确认" else "风险未确认"}" +
                        " · ${binds.value.size} 个群映射",
                    style = AppTextStyles.labelRegular,
                    color = extra.muted
                )
            }
            StatusChip(
                if (info.enabled) "运行中" else "已停止",
                if (info.enabled) extra.success else extra.muted
            )
        }

        // A blank or whitespace-only endpoint hides the whole address block, including its
        // spacers.
        if (endpoint.value.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            Text(
                "上报地址（复制到你的机器人 / 桥接控制台）",
                style = AppTextStyles.label,
                color = extra.muted
            )
            Spacer(Modifier.height(4.dp))
            AppCard(
                modifier = Modifier.fillMaxWidth(),
                containerColor = extra.surfaceVariant
            ) {
                // Lets the user select and copy the monospaced address.
                SelectionContainer {
                    Text(
                        endpoint.value,
                        style = AppTextStyles.monoSmall,
                        color = scheme.onSurface,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        // Disabled while busy.value is true; its label comes from WxChannelToggleLabel, which
        // reads the live enabled and riskAccepted states rather than info.
        Button(
            onClick = {
                toggleEnabled(
                    vm,
                    binds,
                    busy,
                    enabled,
                    riskAccepted,
                    confRaw,
                    endpoint,
                    groupOptions,
                    grants,
                    logs,
                    isAdmin,
                    redeemRoom,
                    err
                )
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value
        ) { WxChannelToggleLabel(enabled, riskAccepted) }

        // Reads the live riskAccepted state, so the notice disappears as soon as that state
        // becomes true, even while the header still shows info.riskAccepted as false.
        if (!riskAccepted.value) {
            Spacer(Modifier.height(6.dp))
            Text(
                "首次启用需阅读并勾选封号风险确认（网页后台），App 端会沿用你已确认的状态。",
                style = AppTextStyles.labelRegular,
                color = extra.warning
            )
        }
    }
}
