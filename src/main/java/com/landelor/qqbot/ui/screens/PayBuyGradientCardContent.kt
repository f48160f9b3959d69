/*
 * Renders the payment summary inside a gradient box: the amount payable, an optional discount
 * line, and a line naming the chosen type, plan and payment option. The class only holds values
 * and shared state handles. Invoking it as a BoxScope extension from a composable draws a padded
 * column. That column reads couponPreview, channel and method on each recomposition, so changes
 * written to those states elsewhere redraw the card.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.data.CouponPreview
import com.landelor.qqbot.data.PayPlanInfo
import com.landelor.qqbot.data.PayTypeInfo
import com.landelor.qqbot.ui.theme.AppTextStyles

internal class PayBuyGradientCardContent(
    private val fen: Int,
    private val currentType: PayTypeInfo?,
    private val currentPlan: PayPlanInfo?,
    private val options: List<Triple<String, String, String>>,
    private val couponPreview: MutableState<CouponPreview?>,
    private val channel: MutableState<String>,
    private val method: MutableState<String>,
) {
    @Composable
    operator fun BoxScope.invoke() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .fillMaxWidth()
                .padding(20.dp),
        ) {
            Text("应付金额", color = Color.White.copy(alpha = 0.82f), style = AppTextStyles.labelRegular)
            Spacer(Modifier.height(4.dp))
            Text(BackendV532.yuan(fen), color = Color.White, style = AppTextStyles.display)
            // The discount line shows only when a preview exists and its ok flag is true; a null
            // preview or ok false hides it. The !! reads below depend on this check.
            if (couponPreview.value?.ok == true) {
                Spacer(Modifier.height(2.dp))
                Text(
                    "已优惠 ${couponPreview.value!!.discountText} · 原价 ${
                        BackendV532.yuan(
                            couponPreview.value!!.original
                        )
                    }",
                    color = Color.White.copy(alpha = 0.9f),
                    style = AppTextStyles.labelRegular,
                )
            }
            // Two text lines follow, and each null type or plan label becomes an empty segment, so
            // a missing plan gives "Type ·  · option".
            Spacer(Modifier.height(8.dp))
            // The option label is the third element of the first triple whose first element equals
            // channel and whose second equals method. For example, with channel "a", method "b"
            // and options [("a","b","Card")], the line ends in "Card". With no match or an empty
            // list, it ends in the placeholder prompt.
            Text(
                text = "${currentType?.label.orEmpty()} · ${currentPlan?.label.orEmpty()} · ${
                    options.firstOrNull {
                        it.first == channel.value && it.second == method.value
                    }?.third ?: "请选择支付方式"
                }",
                color = Color.White.copy(alpha = 0.86f),
                style = AppTextStyles.labelRegular,
            )
        }
    }
}
