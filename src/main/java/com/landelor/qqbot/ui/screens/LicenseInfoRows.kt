/*
 * Renders fixed licence-card facts into the caller's column: the key prefix, the available
 * durations and the renewal rule, as three label/value rows, then a muted hint that renewal
 * happens on this page. No state is read, so the content never changes.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class LicenseInfoRows(private val extra: ExtraColors) {
    @Composable
    operator fun ColumnScope.invoke() {
        InfoRow("群授权卡密", "QB- 开头")
        InfoRow("可用面额", "1 天 / 1 周 / 1 月 / 1 年")
        InfoRow("续费规则", "时长累加，剩余天数不清零")
        // The gap keeps the hint text apart from the rows above.
        Spacer(Modifier.height(8.dp))
        Text(
            "选择群并输入卡密即可在本页完成续费，无需打开浏览器。已到期群续费后会自动恢复服务。",
            style = AppTextStyles.labelRegular,
            color = extra.muted
        )
    }
}
