/*
 * Shows the download-in-progress block inside a parent Column: a heading, a progress bar and a
 * percentage label, with both of the latter read from the shared AppUiState.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.AppProgressBar
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** 下载中：显示进度 */
@Composable
internal fun ColumnScope.DownloadProgress(cs: ColorScheme, extra: ExtraColors, state: State<AppUiState>) {
    Text("正在下载安装包", style = AppTextStyles.titleMedium, color = cs.onSurface)
    Spacer(Modifier.height(AppDimens.innerGap))
    // updateProgress is read as a whole percent, so dividing by 100f gives the bar its fraction.
    // For example, 45 becomes 0.45.
    AppProgressBar(state.value.updateProgress / 100f)
    Spacer(Modifier.height(AppDimens.innerGap))
    // The label shows the same raw value as the bar, so the text and the bar stay in step.
    Text("${state.value.updateProgress}%", style = AppTextStyles.bodyMedium,
        color = extra.muted)
}
