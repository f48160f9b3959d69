/*
 * Builds the input half of an SMS channel test: a cost warning, a phone-number field, a UTF-8/GBK
 * encoding choice, an optional custom-content field and a send button. Every field value lives in
 * a MutableState passed in by the caller, so the caller owns that state and this function only
 * reads and writes it. The button checks the number locally and calls vm.smsChannelDiag only when
 * that check passes, while the button's busy flag is read from the view model's UI state.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.smsChannelDiag
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

@Composable
internal fun ColumnScope.SmsControlsSection(
    extra: ExtraColors,
    vm: AppViewModel,
    mobileState: MutableState<String>,
    charsetState: MutableState<String>,
    customContentState: MutableState<String>,
    localErrorState: MutableState<String?>,
    state: State<AppUiState>
) {
    // These property delegates let the body read and assign the caller's states as plain
    // variables, and each assignment goes straight into the shared state.
    var mobile by mobileState
    var charset by charsetState
    var customContent by customContentState
    var localError by localErrorState
    val uiState by state

    Text(
        "会真实发送 1 条短信并消耗短信宝条数，后端限制 10 秒内只能测一次。",
        color = extra.warning, style = AppTextStyles.labelRegular)
    Spacer(Modifier.height(AppDimens.itemGap))
    // A paste such as "138-0013-8000" is reduced to its 11 digits, but an edit that would leave 12
    // or more digits is dropped whole, so the field keeps its previous value.
    OutlinedTextField(
        value = mobile,
        onValueChange = { input ->
            // Digits only, at most 11 of them
            val digits = input.filter { it.isDigit() }
            if (digits.length <= 11) mobile = digits
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("手机号") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        shape = AppShapes.field, singleLine = true)
    Spacer(Modifier.height(AppDimens.itemGap))
    Text("内容编码", color = extra.muted, style = AppTextStyles.labelRegular)
    Spacer(Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(AppDimens.innerGap),
        verticalAlignment = Alignment.Top
    ) {
        // Each pair's first value is stored in charset and sent to smsChannelDiag, and the second
        // is only the chip's text; if charset holds any other value, no chip shows as selected.
        listOf("utf8" to "UTF-8", "gbk" to "GBK").forEach { (v, label) ->
            CharsetChip(label, charset == v) { charset = v }
        }
    }
    Spacer(Modifier.height(AppDimens.itemGap))
    OutlinedTextField(
        value = customContent,
        onValueChange = { customContent = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("自定义内容") },
        supportingText = { Text("留空则使用默认内容") },
        shape = AppShapes.field, singleLine = true)
    Spacer(Modifier.height(AppDimens.cardGap))

    PrimaryActionButton(
        "发送对照短信",
        {
            // localError is set on every press, so a valid number clears an earlier message; an
            // empty or 10-digit number sets it and skips the call.
            localError = if (mobile.length != 11) "请输入 11 位手机号" else null
            if (localError == null) {
                // customContent is passed unchanged, even when blank.
                vm.smsChannelDiag(mobile = mobile, charset = charset, customContent = customContent)
            }
        },
        busy = uiState.smsChannelBusy
    )
}
