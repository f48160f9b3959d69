/*
 * Renders step 01 of the purchase flow as one selectable card per purchase type from the
 * backend-supplied payment info. Selection lives in states shared with later steps. A tap stores
 * the type, resets the plan to that type's default and drops any coupon preview built for the
 * previous choice.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.data.CouponPreview
import com.landelor.qqbot.data.PayPublicInfo

internal class PayBuyTypeContent(val p: PayPublicInfo, val typeState: MutableState<String>, val planState: MutableState<String>, val couponPreviewState: MutableState<CouponPreview?>) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        PayStepHeader(step = "01", title = "选择购买项目", subtitle = "四类商品 · 套餐与价格均由后台下发")
        // An 8dp spacer precedes every card except the first.
        p.types.forEachIndexed { idx, t ->
            if (idx > 0) Spacer(Modifier.height(8.dp))
            PayChoiceCard(
                mark = payTypeTag(t.type), title = t.label,
                subtitle = BackendV532.payTypeDesc(t.type) + (if (t.enabled) "" else " · 暂未开放"),
                selected = typeState.value == t.type, enabled = t.enabled,
                onClick = {
                    typeState.value = t.type
                    // First paid plan of the type, or the monthly plan if none is paid
                    planState.value = t.plans.firstOrNull { it.fen > 0 }?.plan ?: "month"
                    couponPreviewState.value = null
                }
            )
        }
    }
}
