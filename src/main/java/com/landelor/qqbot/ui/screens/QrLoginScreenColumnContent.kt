/*
 * Shows the confirmation step of a QR login: the site, account and shortened request id from the
 * scanned info, followed by confirm and cancel actions. The class keeps no state of its own. Every
 * flag it changes is a MutableState handed in by the caller, so its writes recompose the owning
 * screen. Confirm sets busy, passes the ticket to vm.qrLoginConfirm, and in the callback clears
 * busy and stores the outcome. Cancel calls vm.qrLoginCancel and resets all scan-related state.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.qrLoginConfirm
import com.landelor.qqbot.data.QrLoginScanInfo
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * AppCard 的内容：展示扫码得到的登录请求，并提供确认授权与取消两个操作。
 */
internal class QrLoginScreenColumnContent(
    private val extra: ExtraColors,
    private val info: QrLoginScanInfo,
    private val vm: AppViewModel,
    private val state: State<AppUiState>,
    private val busy: MutableState<Boolean>,
    private val result: MutableState<Pair<Boolean, String>?>,
    private val ticket: MutableState<String?>,
    private val scanInfo: MutableState<QrLoginScanInfo?>,
    private val scanning: MutableState<Boolean>,
    private val cameraError: MutableState<String?>,
    private val manualText: MutableState<String>,
    private val manualError: MutableState<String?>,
    private val scanRound: MutableState<Int>,
) {
    /**
     * The invoke operator lets an instance be called like a composable lambda inside AppCard; the
     * passed ColumnScope is ignored because layout comes from the inner Column.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") appCardScope: ColumnScope) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "确认登录电脑端",
                color = MaterialTheme.colorScheme.onSurface,
                style = AppTextStyles.titleMedium,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "即将授权以下站点使用当前账号登录，请确认是本人发起的操作：",
                color = extra.muted,
                style = AppTextStyles.bodyMedium,
            )
            Spacer(Modifier.height(10.dp))
            InfoRow("登录站点", info.siteName)
            // Shows the first non-blank of name, user, then the current account. For example, name
            // "" and user "123" shows "123", and both blank falls back to state.value.account.
            val showUser = info.name.ifBlank { info.user.ifBlank { state.value.account } }
            InfoRow("授权账号", showUser)
            // Keeps at most the first 10 characters and always appends an ellipsis, so a
            // 6-character ticket still shows all 6 characters followed by "…".
            InfoRow("请求编号", info.ticket.take(10) + "…")
            Spacer(Modifier.height(18.dp))

            // Both the label and the loading indicator follow busy, which is cleared only inside
            // the confirm callback.
            PrimaryActionButton(
                text = if (busy.value) "正在授权…" else "确认登录电脑端",
                onClick = {
                    busy.value = true
                    vm.qrLoginConfirm(info.ticket) { ok, msg ->
                        busy.value = false
                        // Stores the callback's success flag and message together as one Pair.
                        result.value = ok to msg
                    }
                },
                loading = busy.value,
            )
            Spacer(Modifier.height(8.dp))
            // Incrementing scanRound gives it a new value on every cancel, even when the other
            // fields were already at their reset values.
            TextButton(
                onClick = {
                    // 取消：通知后端作废 ticket，并重置扫码状态
                    vm.qrLoginCancel(info.ticket)
                    result.value = null
                    ticket.value = null
                    scanInfo.value = null
                    scanning.value = false
                    busy.value = false
                    cameraError.value = null
                    manualText.value = ""
                    manualError.value = null
                    scanRound.value++
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("取消") }
        }
    }
}
