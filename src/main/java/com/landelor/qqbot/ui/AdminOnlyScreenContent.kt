package com.landelor.qqbot.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * Card content shown when the current account is not an admin: a title, a hint
 * and a "返回上一页" button that goes back to the previous page.
 */
class AdminOnlyScreenContent(
    private val onBack: () -> Unit
) { 
    /**
     * Extension on ColumnScope, so it must be called inside a Column, which stacks the title, hint
     * and button vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            "当前账号不是管理员",
            color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "机器人状态、机器人配置与卡密管理仅对管理员开放，如需使用请联系管理员开通对应权限",
            color = LocalExtraColors.current.muted, style = AppTextStyles.bodyMedium
        )
        Spacer(Modifier.height(20.dp))
        // onBack is supplied by the caller; this card only triggers it.
        PrimaryActionButton("返回上一页", onBack)
    }
}
