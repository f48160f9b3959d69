/*
 * Shows one muted hint line saying no group authorizations exist yet, and that a group mapping
 * must be added before opening access with an EC- card key.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

@Composable
fun ColumnScope.WecomScreenEmptyHint(colors: ExtraColors) {
    Text(
        "暂无企业微信群授权。先添加群映射，再用 EC- 卡密开通。",
        color = colors.muted, style = AppTextStyles.bodyMedium
    )
}
