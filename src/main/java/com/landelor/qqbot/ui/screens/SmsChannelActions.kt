/*
 * Shows the SMS channel configuration panel inside a column. Each recomposition reads AppUiState
 * from the shared State and shows either a status message or the channel info rows, followed by a
 * refresh button that calls vm.smsChannelCheck(). The smsChannelBusy flag controls both the
 * wording of the status message and whether the button is enabled.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.smsChannelCheck
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * 线上配置信息与刷新按钮；读取中时按钮不可用。
 */

internal class SmsChannelActions(
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val state: State<AppUiState>,
) {
    @Composable
    fun ColumnScope.Content() {
            val info = state.value.smsChannel
            // A null smsChannel covers two cases: a read still in progress and nothing read yet.
            // smsChannelBusy decides which message appears.
            if (info == null) {
                Text(
                    if (state.value.smsChannelBusy) "正在读取线上配置…" else "尚未读取到配置，请点下方刷新。",
                    color = extra.muted,
                    style = AppTextStyles.bodyMedium,
                )
            } else {
                ChannelInfoRows(info)
            }

            Spacer(Modifier.height(AppDimens.itemGap))
            // The button stays disabled while smsChannelBusy is true, so taps do nothing until the
            // flag clears.
            Button(
                onClick = { vm.smsChannelCheck() },
                enabled = !state.value.smsChannelBusy,
                shape = AppShapes.button,
            ) { Text("刷新配置", style = AppTextStyles.labelEmphasis) }
    }
}
