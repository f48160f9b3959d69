/*
 * Renders the SMS login form inside a column, with a mobile field, a code field with a send-code
 * button, and a login button, all backed by state the caller owns. The class only holds
 * references: it writes to mobile, code and formError, and reads smsBusy from state. countdown is
 * a plain Int captured at construction, so the caller must build a new instance to show a changed
 * value. Sending a code calls startCountdown and then smsSendCode, while logging in validates the
 * fields before calling smsLogin.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.smsSendCode
import com.landelor.qqbot.smsLogin
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** 短信登录卡片内容：手机号、验证码与登录按钮。 */
internal class SmsLoginColumnContent(
    private val scheme: ColorScheme,
    private val colors: ExtraColors,
    private val model: AppViewModel,
    private val mobile: MutableState<String>,
    private val countdown: Int,
    private val startCountdown: () -> Unit,
    private val cancelCountdown: () -> Unit,
    private val code: MutableState<String>,
    private val state: State<AppUiState>,
    private val formError: MutableState<String?>,
) {
    /**
     * As a ColumnScope extension operator, it is called as instance() inside a Column body, so its
     * children stack vertically.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text("手机号登录", color = scheme.onSurface, style = AppTextStyles.titleLarge)
        Spacer(Modifier.height(4.dp))
        Text("使用已绑定手机号，通过短信验证码快速登录", color = colors.muted, style = AppTextStyles.bodyMedium)
        Spacer(Modifier.height(AppDimens.cardGap))
        // Pasting "138-0013-8000" keeps its 11 digits. Any edit that leaves more than 11 digits is
        // dropped entirely, keeping the previous value.
        OutlinedTextField(
            value = mobile.value,
            onValueChange = { s ->
                // 只保留数字，最多 11 位
                val digits = s.filter { it.isDigit() }
                if (digits.length <= 11) mobile.value = digits
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("手机号") },
            supportingText = { Text("请输入 11 位手机号") },
            singleLine = true,
            shape = AppShapes.field,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
        Spacer(Modifier.height(AppDimens.itemGap))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unlike the mobile field, this input is stored as typed. The Number keyboard is only
            // a hint, so non-digits can still arrive.
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it },
                modifier = Modifier.weight(1f),
                label = { Text("验证码") },
                singleLine = true,
                shape = AppShapes.field,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Spacer(Modifier.width(AppDimens.innerGap))
            // The button is enabled only when countdown is 0 and no SMS request is busy, so a
            // second code cannot be requested while one is pending.
            Button(
                onClick = {
                    formError.value = if (mobile.value.length != 11) "请输入 11 位手机号" else null
                    if (formError.value == null) {
                        // The countdown starts before the request so the button disables at once.
                        // The lambda passed to smsSendCode calls cancelCountdown, which reopens
                        // the button whenever the view model invokes it.
                        startCountdown()
                        model.smsSendCode("smslogin", mobile.value) { cancelCountdown() }
                    }
                },
                enabled = countdown == 0 && !state.value.smsBusy,
                shape = AppShapes.button,
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                // The busy state takes priority over the countdown, so the dots show even while
                // seconds remain.
                when {
                    state.value.smsBusy -> BreathingDots()
                    countdown > 0 -> Text("重新获取 $countdown 秒")
                    else -> Text("获取验证码")
                }
            }
        }
        Spacer(Modifier.height(AppDimens.cardGap))
        PrimaryActionButton(
            text = "登录",
            onClick = {
                val err = when {
                    // The mobile length is checked first, so a 10-digit number with an empty code
                    // shows only the mobile error. A valid form clears formError to null.
                    mobile.value.length != 11 -> "请输入 11 位手机号"
                    code.value.isBlank() -> "请填写短信验证码"
                    else -> null
                }
                formError.value = err
                if (err == null) model.smsLogin(mobile.value, code.value)
            },
            busy = state.value.smsBusy,
        )
    }
}

/** 发送中的占位：三个圆点。 */
@Composable
private fun BreathingDots() {
    Text("• • •")
}
