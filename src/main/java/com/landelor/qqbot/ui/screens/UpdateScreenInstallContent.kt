/*
 * Renders, inside the caller's Column, the update card body for when installing is blocked: a
 * warning row with icon, title and explanation, then two stacked buttons. The first button calls
 * vm.requestInstallPermission and the second calls vm.refreshInstallPermission, so the user can
 * re-check after returning from system settings. Both click lambdas are remembered and keyed on
 * vm.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.requestInstallPermission
import com.landelor.qqbot.refreshInstallPermission
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * 更新页卡片内容 — 引导授予安装权限。
 */
@Composable
internal fun ColumnScope.UpdateScreenInstallContent(vm: AppViewModel, extra: ExtraColors, cs: ColorScheme) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            imageVector = Icons.Default.Security,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = extra.warning // 警告色
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives this column all the row width left after the 28dp icon and 12dp spacer,
        // so the long explanation wraps instead of overflowing the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "需要安装权限",
                style = AppTextStyles.titleMedium,
                color = cs.onSurface
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Android 要求先允许本应用「安装未知应用」，请在系统设置中开启后返回本页继续安装。",
                style = AppTextStyles.bodyMedium,
                color = extra.muted
            )
        }
    }

    Spacer(modifier = Modifier.height(AppDimens.itemGap))

    // remember(vm) keeps the same lambda instance across recompositions until a different view
    // model is passed, so the button does not receive a new onClick each time.
    PrimaryActionButton(
        text = "去授权安装权限",
        onClick = remember(vm) { { vm.requestInstallPermission() } }
    )
    Spacer(modifier = Modifier.height(AppDimens.innerGap))
    // heightIn keeps the button at least 48dp tall while still letting it grow if the label wraps.
    OutlinedButton(
        onClick = remember(vm) { { vm.refreshInstallPermission() } },
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        shape = AppShapes.button
    ) { Text("我已授权，重新检查") }
}
