/*
 * Draws a manual entry panel for a QR login ticket and, on confirm, passes the parsed ticket into
 * the same login path the camera scanner uses. All state lives in MutableState objects owned by
 * the caller; the panel only reads and writes them. On confirm, the panel is hidden, every scan
 * field is cleared by resetScan, and only then is onTicket called. onTicket starts vm.qrLoginScan,
 * and the callback stores either the account info or a failed result.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.qrLoginScan
import com.landelor.qqbot.data.QrLoginScanInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import kotlin.Pair

/**
 * Renders the manual ticket entry panel into a ColumnScope. Every piece of state is a
 * caller-owned MutableState, so edits made here reach the rest of the QR login screen.
 */
private class QrLoginScreenManualContent(
    private val extra: ExtraColors,
    private val manualTextState: MutableState<String>,
    private val manualErrorState: MutableState<String?>,
    private val vm: AppViewModel,
    private val showManualState: MutableState<Boolean>,
    private val resultState: MutableState<Pair<Boolean, String>?>,
    private val ticketState: MutableState<String?>,
    private val scanInfoState: MutableState<QrLoginScanInfo?>,
    private val scanningState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val cameraErrorState: MutableState<String?>,
    private val scanRoundState: MutableState<Int>,
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Running against the caller's ColumnScope lets these elements stack vertically inside the
        // caller's column rather than in a new container.
        scope.run {
            Text("手动输入扫码票据", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(6.dp))
            Text("若相机识别不了，可复制电脑端二维码下方显示的链接，或直接粘贴票据字符串。", color = extra.muted, style = AppTextStyles.bodyMedium)
            Spacer(Modifier.height(12.dp))
            OutlinedTextField(
                value = manualTextState.value,
                onValueChange = {
                    manualTextState.value = it
                    manualErrorState.value = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("链接或票据") },
                singleLine = true,
            )
            // The error line only takes up space while a message is set, and any edit to the field
            // clears it.
            manualErrorState.value?.let { msg ->
                Spacer(Modifier.height(6.dp))
                Text(msg, color = extra.danger, style = AppTextStyles.labelRegular)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Cancel hides the panel and clears the error but keeps the typed text, so
                // reopening the panel shows the earlier input.
                TextButton(
                    onClick = {
                        showManualState.value = false
                        manualErrorState.value = null
                    },

                    modifier = Modifier.weight(1f),
                ) { Text("取消") }
                Button(
                    onClick = {
                        val t = normalizeTicket(manualTextState.value)
                        if (t == null) {
                            // When normalizeTicket returns null, the panel stays open with the
                            // input untouched, so the user can correct it.
                            manualErrorState.value = "未识别到有效票据，请粘贴完整二维码链接"
                        } else {
                            showManualState.value = false
                            manualErrorState.value = null
                            // This reset must come before onTicket, because onTicket returns early
                            // while any ticket or result is still set from an earlier round. The
                            // reset also empties the text field.
                            resetScan(resultState, ticketState, scanInfoState, scanningState, busyState, cameraErrorState, manualTextState, manualErrorState, scanRoundState)
                            onTicket(
                                vm,
                                ticketState,
                                resultState,
                                scanningState,
                                scanInfoState,
                                t
                            )
                        }
                    },
                    modifier = Modifier.weight(1f),
                    shape = AppShapes.button,
                ) { Text("确认") }
            }
        }
    }
}

/** 回到空闲状态并让 scanRound + 1，重建相机扫码器（与 QrLoginScreen 的 resetScan 相同）。 */
private fun resetScan(
    result: MutableState<Pair<Boolean, String>?>, ticket: MutableState<String?>, scanInfo: MutableState<QrLoginScanInfo?>,
    scanning: MutableState<Boolean>, busy: MutableState<Boolean>, cameraError: MutableState<String?>,
    manualText: MutableState<String>, manualError: MutableState<String?>, scanRound: MutableState<Int>,
) {
    // Every field goes back to its idle value, and the round counter goes up by one each call, for
    // example from 3 to 4.
    result.value = null; ticket.value = null; scanInfo.value = null
    scanning.value = false; busy.value = false; cameraError.value = null
    manualText.value = ""; manualError.value = null; scanRound.value++
}

/** 提交票据，拿到待登录的账号；每轮只处理一个票据。 */
private fun onTicket(
    vm: AppViewModel, ticket: MutableState<String?>, result: MutableState<Pair<Boolean, String>?>,
    scanning: MutableState<Boolean>, scanInfo: MutableState<QrLoginScanInfo?>, t: String,
) {
    // This guard allows one ticket per round. Once a ticket is stored, it stays set after the
    // callback, so later tickets are ignored until resetScan clears it.
    if (ticket.value != null || result.value != null) return
    ticket.value = t; scanning.value = true
    // The scanning flag is true only while this request is pending, and the callback turns it off
    // whatever the outcome.
    vm.qrLoginScan(t) { info, err ->
        scanning.value = false
        // Success fills scanInfo and leaves result null. Failure stores false paired with the
        // error text and leaves scanInfo null.
        if (info != null) scanInfo.value = info else result.value = false to err
    }
}
