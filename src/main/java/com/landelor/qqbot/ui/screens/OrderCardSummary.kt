/*
 * Shows a one-row payment summary for an order, with the amount on the left and the plan length on
 * the right. It keeps no state and reads only amountText, plan and days from info. Label colours
 * come from ExtraColors, and value colours come from the Material ColorScheme.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.PayOrderInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

@Composable
internal fun OrderCardSummary(
    extra: ExtraColors,
    info: PayOrderInfo,
    scheme: ColorScheme,
) {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("实付金额", color = extra.muted, style = AppTextStyles.labelRegular)
            Text(
                text = info.amountText,
                color = scheme.primary,
                style = AppTextStyles.numberMedium,
            )
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
        ) {
            Text(
                "套餐时长",
                color = extra.muted,
                style = AppTextStyles.labelRegular,
            )
            Text(
                text = if (info.plan.isNotBlank()) info.plan else "${info.days} 天",
                color = scheme.onSurface,
                style = AppTextStyles.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
            )
        }
    }
}
