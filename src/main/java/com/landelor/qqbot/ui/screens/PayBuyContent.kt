/*
 * Renders a payment order summary: the paid amount on one line, a divider spaced 8dp on each side,
 * then the order number, item and channel lines. Every value comes from the info and colors passed
 * to the constructor, and the class holds no other state.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.PayOrderInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Implementing the composable function type lets an instance be passed wherever a composable
 * lambda is expected.
 */
internal class PayBuyContent(
    private val info: PayOrderInfo,
    private val colors: ExtraColors,
    private val scheme: ColorScheme
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 实付金额
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Weight 1f gives the label all the width the amount does not need, which pushes
                // the amount to the row's right edge.
                Text("实付金额", color = colors.muted, style = AppTextStyles.labelRegular, modifier = Modifier.weight(1f))
                Text(info.amountText, color = scheme.primary, style = AppTextStyles.numberMedium)
            }
            Spacer(Modifier.height(8.dp))
            PayThinDivider()
            Spacer(Modifier.height(8.dp))
            PayInfoLine("订单号", info.orderNo, true)
            // ifBlank falls back to the raw value when the label is empty or only whitespace, so a
            // typeLabel of " " shows type instead. The channel line below works the same way.
            PayInfoLine("商品", info.typeLabel.ifBlank { info.type })
            PayInfoLine("通道", info.channelLabel.ifBlank { info.channel })
        }
    }
}
