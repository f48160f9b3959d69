/*
 * Shows one muted line of text telling the user there are no call records yet and pointing them to
 * the connectivity test button above.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** 无调用记录时的空状态提示 */
private class AiChatEmptyHint(
    private val extra: ExtraColors
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            "暂无调用记录，点击上方按钮测试连通性",
            color = extra.muted,
            style = AppTextStyles.bodyMedium
        )
    }
}
