package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.landelor.qqbot.data.BackendV6311
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// Card content shown when the selected zone has no rank entries
@Suppress("FunctionName")
internal fun GameRankEmptyText(
    view: BackendV6311.GameRankView,
    label: String,
    colors: ExtraColors,
): @Composable ColumnScope.() -> Unit = {
    Text("【" + view.zone + "】" + label + "排行暂无数据。", style = AppTextStyles.bodyMedium, color = colors.muted)
}
