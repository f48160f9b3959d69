/*
 * Shows the payment-info load error and a retry button inside the caller's Column. Retry passes
 * the same busy, loadError and pub state handles to payBuyScreenLoadPublic, so whatever that call
 * writes is seen by the screen that owns them.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.PayPublicInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class PayBuyLoadErrorContent(
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val loadError: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val pub: MutableState<PayPublicInfo?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("支付信息加载失败：${loadError.value}", color = extra.danger, style = AppTextStyles.bodyMedium)
        Spacer(Modifier.height(8.dp))
        // The click calls payBuyScreenLoadPublic directly with no local check of busy.
        OutlinedButton(
            onClick = { payBuyScreenLoadPublic(vm, busy, loadError, pub) },
            content = { Text("重试") },
        )
    }
}
