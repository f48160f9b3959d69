package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.data.GroupInfo
import com.landelor.qqbot.data.LicenseGroup
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.theme.AppShapes

internal class AppCardContent(
    private val group: LicenseGroup?,
    private val info: GroupInfo?,
    private val onRenew: (String) -> Unit,
    private val groupNo: String,
    private val state: State<AppUiState>,
) {
    @Composable
    fun ColumnScope.Content() {
        val statusTxt = group?.label?.takeIf { it.isNotBlank() } ?: "按群授权"
        InfoRow("授权状态", statusTxt)
        // A permanent group overrides both the date and the day count. With no group, days show as
        // 0, and the date shows a dash when info is also null.
        val expireTxt = if (group?.permanent == true) "永久有效" else (info?.expireDate ?: "—")
        InfoRow("到期时间", expireTxt)
        val daysTxt = if (group?.permanent == true) "永久" else "${group?.daysLeft ?: 0} 天"
        InfoRow("剩余天数", daysTxt)
        InfoRow("绑定机器人", info?.botName ?: "未绑定")
        Spacer(Modifier.height(12.dp))
        // Keyed on onRenew and groupNo, so the click lambda is rebuilt only when either changes.
        // Reading state.value here re-runs this when busy flips, which disables repeat taps while
        // busy.
        Button(
            onClick = remember(onRenew, groupNo) { { onRenew(groupNo) } },
            enabled = !state.value.busy,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = AppShapes.button,
        ) { Text("立即续费") }
    }
}
