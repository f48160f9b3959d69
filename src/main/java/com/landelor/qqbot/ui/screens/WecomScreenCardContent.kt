/*
 * Renders the channel's status summary as one row inside a parent Column: an icon, a title and
 * detail line, and a StatusChip. info.enabled drives the icon, tint, title and chip together,
 * while configured and the binds count only feed the detail line.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.WecomConfInfo
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * A ColumnScope extension, so it can only be called inside a Column; colors supplies the success
 * and muted tints, and scheme supplies onSurface.
 */
@Composable
fun ColumnScope.WecomScreenCardContent(info: WecomConfInfo, colors: ExtraColors, scheme: ColorScheme) {
    // 状态总览
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // The icon has a null content description, so screen readers skip it.
        Icon(
            if (info.enabled) Icons.Default.CheckCircle else Icons.Default.Cancel,
            null, tint = if (info.enabled) colors.success else colors.muted
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the leftover width, which pushes StatusChip to the
        // row's right end.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(if (info.enabled) "渠道已启用" else "渠道未启用", color = scheme.onSurface, style = AppTextStyles.titleMedium)
            // Example: configured false with 3 binds reads 官方凭据未配齐 · 3 个群映射, and an empty binds
            // list shows 0.
            Text("官方凭据" + (if (info.configured) "已配齐" else "未配齐") + " · ${info.binds.size} 个群映射", color = colors.muted, style = AppTextStyles.labelRegular)
        }
        StatusChip(if (info.enabled) "运行中" else "已停止", if (info.enabled) colors.success else colors.muted)
    }
}
