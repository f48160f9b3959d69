/*
 * Renders the sign-in system activation card, with a lock icon, a heading, a single-line field
 * bound to redeemCode and a redeem button. Typing writes straight into redeemCode. The button is
 * enabled only while the field holds non-whitespace text, and it shows busy from state.value.busy.
 * Pressing it passes the trimmed code to vm.redeemSignCard.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.redeemSignCard
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** 开通签到系统：兑换 SG- 开头的签到系统卡密。 */
internal class GameZoneRedeemContent(
    private val cs: ColorScheme,
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val redeemCode: MutableState<String>,
    private val state: State<AppUiState>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Icon(
            Icons.Default.Lock,
            null,
            Modifier.size(26.dp),
            tint = cs.primary,
        )
        Spacer(Modifier.height(10.dp))
        Text("开通签到系统", color = cs.onSurface, style = AppTextStyles.titleMedium)
        Spacer(Modifier.height(4.dp))
        Text(
            "需向管理员索取 SG- 开头的签到系统卡密",
            style = AppTextStyles.bodyMedium,
            color = extra.muted,
        )

        Spacer(Modifier.height(12.dp))

        // Both value and onValueChange go through redeemCode, so the typed text lives as long as
        // whoever owns that state.
        OutlinedTextField(
            value = redeemCode.value,
            onValueChange = { redeemCode.value = it },
            label = { Text("签到系统卡密") },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.field,
            singleLine = true,
        )
        Spacer(Modifier.height(12.dp))
        // Because the check uses isNotBlank, input of only spaces keeps the button disabled, and
        // the trimmed value sent later cannot be empty.
        PrimaryActionButton(
            "兑换开通",
            onRedeem(),
            enabled = redeemCode.value.isNotBlank(),
            busy = state.value.busy,
        )
    }

    /**
     * The lambda reads redeemCode when it is clicked, not when it is composed, so the latest text
     * is sent; trim turns "  abc  " into "abc".
     */
    private fun onRedeem(): () -> Unit = {
        vm.redeemSignCard(redeemCode.value.trim())
    }
}
