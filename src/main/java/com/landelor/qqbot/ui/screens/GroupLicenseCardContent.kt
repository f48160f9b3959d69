/*
 * Renders two card bodies inside a caller's Column: one sums up the game-zone sign-in feature and
 * opens zone management, the other shows a group's license and offers renewal. Both read the
 * shared AppUiState through a State, so reading state.value during composition recomposes them
 * when that state changes. Both disable their button while busy is true. The group card takes a
 * nullable group and info, and each missing field falls back to placeholder text.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.data.GroupInfo
import com.landelor.qqbot.data.LicenseGroup
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// ── 游戏分区入口卡片 ─────────────────────────────────────────────────
@Composable
private fun ColumnScope.GameZoneEntryCardContent(
    onOpenGameZone: () -> Unit,
    extra: ExtraColors,
    featureTint: Color,
    cs: ColorScheme,
    state: State<AppUiState>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .clip(AppShapes.iconTile)
                .background(featureTint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            Icon(Icons.Default.Tune, null, modifier = Modifier.size(22.dp), tint = featureTint)
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all the row width left after the icon tile, so the
        // status chip stays at the right edge.
        Column(Modifier.weight(1f)) {
            Text("游戏分区 · 签到积分入库", style = AppTextStyles.titleMedium, color = cs.onSurface)
            Spacer(Modifier.height(2.dp))
            Text("按登录账号独立配置，把签到积分写进游戏数据库", color = extra.muted, style = AppTextStyles.labelRegular)
        }
        // The chip's label and colour both follow this one flag: active gives success colouring,
        // inactive gives warning.
        val gameSignActive = state.value.gameSignActive
        StatusChip(
            if (gameSignActive) "已开通" else "需卡密",
            if (gameSignActive) extra.success else extra.warning
        )
    }
    Spacer(Modifier.height(12.dp))
    InfoRow("游戏分区", "${state.value.gameZones.size} 个")
    // The default zone is found by matching ids against gameZoneActiveId; an empty list or no
    // match yields null, shown as "未设置".
    val gameDefName = state.value.gameZones.firstOrNull { it.id == state.value.gameZoneActiveId }?.name
    InfoRow("默认分区", gameDefName ?: "未设置")
    // Non-blank expiry text wins; blank text falls back to a label chosen by gameSignActive.
    InfoRow("入库授权", state.value.gameSignExpireText.ifBlank { if (state.value.gameSignActive) "已开通" else "需兑换签到系统卡密" })
    Spacer(Modifier.height(12.dp))
    // The button stays disabled while busy is true, so it cannot start navigation during another
    // operation.
    Button(
        onClick = onOpenGameZone,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        enabled = !state.value.busy,
        shape = AppShapes.button
    ) { Text("管理分区") }
    Spacer(Modifier.height(8.dp))
    Text(
        "新增分区需先在分区页兑换 SG- 开头的签到系统卡密；开通后可编辑连接方式、数据库字段与签到限制。",
        color = extra.muted, style = AppTextStyles.labelRegular
    )
}

/**
 * Holds one group's license data and renew callback; Content must be called from inside a Column,
 * since it is a ColumnScope extension.
 */
internal class GroupLicenseCardContent(
    private val group: LicenseGroup?,
    private val info: GroupInfo?,
    private val onRenew: (String) -> Unit,
    private val groupNo: String,
    private val state: State<AppUiState>,
) {
    @Composable
    fun ColumnScope.Content() {
        // A null group or a blank label both fall back to "按群授权".
        val statusTxt = group?.label?.takeIf { it.isNotBlank() } ?: "按群授权"
        InfoRow("授权状态", statusTxt)
        // Only an explicit permanent == true overrides the date; a null group counts as not
        // permanent, so info's expireDate, or "—" when that is null, is shown.
        val expireTxt = if (group?.permanent == true) "永久有效" else (info?.expireDate ?: "—")
        InfoRow("到期时间", expireTxt)
        // With a null group this prints "0 天"; with daysLeft 5 it prints "5 天".
        val daysTxt = if (group?.permanent == true) "永久" else "${group?.daysLeft ?: 0} 天"
        InfoRow("剩余天数", daysTxt)
        InfoRow("绑定机器人", info?.botName ?: "未绑定")
        Spacer(Modifier.height(12.dp))
        // remember keyed on onRenew and groupNo keeps the same click lambda across recompositions
        // until either changes, and passes this card's groupNo to onRenew.
        Button(
            onClick = remember(onRenew, groupNo) { { onRenew(groupNo) } },
            enabled = !state.value.busy,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = AppShapes.button,
        ) { Text("立即续费") }
    }
}
