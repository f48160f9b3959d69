/*
 * Shows one muted hint line when the game zone list is empty, worded from the shared UI state.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class GameZoneEmptyContent(
    private val extra: ExtraColors,
    private val state: State<AppUiState>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading state.value here subscribes this composable, so flipping gameSignActive
        // recomposes it and swaps between the add-zone prompt and the redeem-a-card-key-first
        // prompt.
        val emptyHint = if (state.value.gameSignActive) {
            "暂无分区，点击下方「＋ 新增分区」创建第一条"
        } else {
            "暂无分区，请先兑换卡密开通签到系统"
        }
        Text(
            text = emptyHint,
            color = extra.muted,
            style = AppTextStyles.bodyMedium,
        )
    }
}
