/*
 * Renders the body of the group sign-in authorization card: an info banner, "select all" and
 * "clear" chips, one toggleable row per group, an optional warning, and a save button. Checkbox
 * state lives in the caller-owned selectedGroups map, keyed by group number. The chips and rows
 * write into that map. The save button hands the map, the view model and the state to
 * saveSignGroups. Every read of state.value during composition makes the card recompose when the
 * app state changes.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** Body of the card that selects which groups get sign-in authorization. */
@Composable
internal fun ColumnScope.LicenseScreenCardContent(
    colorScheme: ColorScheme,
    totalCount: Int,
    extra: ExtraColors,
    state: State<AppUiState>,
    viewModel: AppViewModel,
    selectedGroups: SnapshotStateMap<String, Boolean>,
) {
    // Info banner on a 7% primary tint, explaining that the key authorizes the whole account and
    // that checking a group enables sign-in for it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.cardSmall)
            .background(colorScheme.primary.copy(alpha = 0.07f))
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(
            Icons.Default.Info, contentDescription = null,
            modifier = Modifier.size(18.dp), tint = colorScheme.primary,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            "签到系统卡密为账号级授权；勾选的群会启用签到并把积分写入游戏库，取消勾选则停用该群签到。",
            modifier = Modifier.weight(1f),
            color = colorScheme.onSurfaceVariant,
            style = AppTextStyles.bodyMedium,
        )
    }

    Spacer(Modifier.height(14.dp))

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "授权群列表",
            modifier = Modifier.weight(1f),
            color = colorScheme.onSurface,
            style = AppTextStyles.titleMedium,
        )
        // Reads state.value when clicked, so it marks every group currently in state as true. Keys
        // for groups no longer in state are left unchanged.
        BatchChip("全选", Icons.Default.Check, onClick = {
            state.value.groups.forEach {
                selectedGroups[it.number] = true
            }
        })
        Spacer(Modifier.width(8.dp))
        // Writes false instead of removing keys, so the map keeps an explicit entry for every
        // current group after clearing.
        BatchChip("清空", Icons.Default.Close, onClick = {
            state.value.groups.forEach {
                selectedGroups[it.number] = false
            }
        })
    }

    Spacer(Modifier.height(12.dp))

    // The empty placeholder depends on the caller's totalCount, while the rows below are drawn
    // from state.value.groups.
    if (totalCount == 0) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppShapes.cardSmall)
                .background(extra.surfaceVariant)
                .padding(vertical = 26.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Icon(Icons.Default.Groups, contentDescription = null,
                modifier = Modifier.size(28.dp), tint = extra.muted)
            Spacer(Modifier.height(8.dp))
            Text("暂无可授权的群", color = colorScheme.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text("请先在本页「开通新群」", color = extra.muted, style = AppTextStyles.labelRegular)
        }
    } else {
        // The spacer is added only before rows after the first, so three groups get two 8dp gaps.
        state.value.groups.forEachIndexed { index, g ->
            if (index > 0) Spacer(Modifier.height(8.dp))
            // A missing key reads as null, and comparing with true turns that into unchecked.
            val checked = selectedGroups[g.number] == true
            SignGroupRow(g, checked) {
                // Toggles with the same null-as-false rule: an absent group becomes true on first
                // tap, then false on the next.
                val cur = selectedGroups[g.number] ?: false
                selectedGroups[g.number] = !cur
            }
        }
    }

    // Shown whenever the account lacks gameSignActive. The selection and save button stay usable,
    // and the text warns that checked groups are not written to the game database until the SG-
    // key is activated.
    if (!state.value.me.gameSignActive) {
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(AppShapes.cardSmall)
                .background(extra.warning.copy(alpha = 0.10f))
                .padding(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(Icons.Default.Info, contentDescription = null,
                modifier = Modifier.size(18.dp), tint = extra.warning)
            Spacer(Modifier.width(10.dp))
            Text(
                "需先用上方 SG- 卡密开通签到积分入库授权，勾选的群才会真正写入游戏库。",
                modifier = Modifier.weight(1f),
                color = extra.warning,
                style = AppTextStyles.labelRegular,
            )
        }
    }

    Spacer(Modifier.height(14.dp))

    // Disabled while busy or when there are no groups, which also blocks a second save while one
    // is running. The map passed in holds both true and false entries, as left by the chips and
    // row toggles.
    PrimaryActionButton(
        text = "保存授权群",
        onClick = { saveSignGroups(selectedGroups, viewModel, state) },
        enabled = !state.value.busy && state.value.groups.isNotEmpty(),
        busy = state.value.busy,
    )
}
