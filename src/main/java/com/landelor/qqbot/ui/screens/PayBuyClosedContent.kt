/*
 * Shows why online payment cannot be used yet. It stacks a title, one reason line and a closing
 * line asking the user to contact the administrator, with 8dp gaps between them; the reason line
 * is picked by whether the payment info reports itself as configured.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.PayPublicInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class PayBuyClosedContent(val cs: ColorScheme, val p: PayPublicInfo, val extra: ExtraColors) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        Text("在线支付尚未开放", color = cs.onSurface, style = AppTextStyles.titleMedium)
        Spacer(Modifier.height(8.dp))
        // When configured is true, merchant parameters exist but the master switch or the payment
        // channels are off; otherwise no merchant parameters are set.
        Text(
            text = if (p.configured) "管理员已配置支付参数，但还没有打开总开关或启用支付通道。" else "管理员还没有配置微信支付 / 支付宝 / 码支付商户参数。",
            color = extra.muted, style = AppTextStyles.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        Text("请联系管理员开通后再来购买。", color = extra.muted, style = AppTextStyles.bodyMedium)
    }
}
