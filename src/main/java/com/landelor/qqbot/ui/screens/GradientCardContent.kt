package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.data.GameZoneInfo
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

private class GradientCardContent(
    private val defaultZone: GameZoneInfo?,
    private val extra: ExtraColors,
    private val state: State<AppUiState>
) {
    @Composable
    fun BoxScope.Content() {
        // Decorative translucent circles in opposite corners of the card
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(140.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.08f))
        )
        // Both circles come before the Column, so they draw behind the text.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(88.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.05f))
        )
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1 gives the text all width the chip leaves, keeping the chip at the end.
                Column(modifier = Modifier.weight(1f)) {
                    Text("游戏分区 · 签到积分入库", color = Color.White, style = AppTextStyles.titleLarge)
                    Spacer(modifier = Modifier.height(6.dp))
                    // Reading state.value inside composition subscribes this scope, so a change to
                    // gameSignActive recomposes the subtitle without a manual refresh.
                    val gameSignActive = state.value.gameSignActive
                    Text(
                        if (gameSignActive) "签到系统已开通" else "签到系统未开通",
                        color = Color.White.copy(alpha = 0.85f),
                        style = AppTextStyles.bodyMedium
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Read again here because the earlier value is scoped to the inner Column; both
                // reads see the same snapshot within one composition.
                val gameSignActive = state.value.gameSignActive
                StatusChip(
                    if (gameSignActive) "已开通" else "未开通",
                    if (gameSignActive) extra.success else extra.warning,
                    outlined = true
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // ifBlank shows a dash when the expiry text is empty or whitespace only.
            val gameSignExpireText = state.value.gameSignExpireText
            Text(
                "有效期：${gameSignExpireText.ifBlank { "—" }}",
                color = Color.White.copy(alpha = 0.78f),
                style = AppTextStyles.bodyMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
            val gameZonesSize = state.value.gameZones.size
            // A null default zone shows a placeholder instead of failing.
            val defaultZoneName = defaultZone?.name ?: "未设置"
            Text(
                "共 $gameZonesSize 个分区 · 默认分区：$defaultZoneName",
                color = Color.White.copy(alpha = 0.78f),
                style = AppTextStyles.bodyMedium
            )
        }
    }
}
