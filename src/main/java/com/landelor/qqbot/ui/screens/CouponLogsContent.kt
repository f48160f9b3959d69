/*
 * Renders the coupon usage-log section as a header followed by one row per log entry. Each row
 * shows the code, a user/type/time line and the discount. The colors and view are fixed at
 * construction, and Content must run inside a Column because it extends ColumnScope.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.CouponAdminView
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class CouponLogsContent(
    private val view: CouponAdminView,
    private val scheme: ColorScheme,
    private val colors: ExtraColors,
) {

    @Composable
    fun ColumnScope.Content() {
        // The count is the number of rows drawn, at most 50. With 120 logs, the label says 50.
        PageSectionLabel("使用记录（最近 ${minOf(view.logs.size, 50)} 条）")
        // Caps rendering at the first 50 entries. An empty list leaves just the header.
        view.logs.take(50).forEach { log ->
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the text column take all the width not used by the discount, which
                // pushes the discount to the right edge.
                Column(Modifier.weight(1f)) {
                    Text(log.code, color = scheme.onSurface, style = AppTextStyles.bodyMedium)
                    Text(
                        text = "${log.user} · ${log.type} · ${log.time}",
                        color = colors.muted,
                        style = AppTextStyles.labelRegular,
                    )
                }
                // The minus sign is prefixed here, so discountText is shown as a deduction
                // whatever it contains.
                Text("-${log.discountText}", color = colors.success, style = AppTextStyles.bodyMedium)
            }
            // Drawn after every row, including the last, at 15% opacity of the outline color.
            HorizontalDivider(color = scheme.outline.copy(alpha = 0.15f))
        }
    }
}
