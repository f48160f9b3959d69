/*
 * Renders the email section of the profile card: a status header, then one body chosen from the
 * account's verified flag and the server's mail setting. The verified flag from MeInfo picks the
 * icon, colours and labels, while the address shown and the typed code come from the caller's
 * MutableState fields. The send button passes the trimmed address to vm.emailSendCode, and the
 * finish button checks the code length before calling vm.emailVerify. The busy flag in uiState
 * disables sending and shows the finish button as loading, so both view-model calls are blocked or
 * marked while a request is running.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.emailSendCode
import com.landelor.qqbot.emailVerify
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MarkEmailRead
import androidx.compose.material.icons.filled.MarkEmailUnread
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.MeInfo
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Draws the email card body into a ColumnScope. The header row always shows, then exactly one
 * of three states. Writes go through the MutableState fields, so the code and error text live in
 * the caller's state and survive recomposition of this content.
 */
internal class ProfileEmailCardContent(
    private val me: MeInfo,
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val emailState: MutableState<String>,
    private val verifyCodeState: MutableState<String>,
    private val errorTextState: MutableState<String?>,
    private val uiState: State<AppUiState>,
    private val colorScheme: ColorScheme,
) {
    /**
     * The operator lets the caller use an instance like a composable function. Reading the State
     * and MutableState values here subscribes this content, so it redraws when the caller's state
     * or the view model's uiState changes.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon tile uses the success colour at 14% alpha when the email is
                    // verified and the warning colour at 14% alpha otherwise, matching the icon
                    // tint below.
                    Box(
                        modifier = Modifier
                            .size(36.dp)
                            .clip(AppShapes.iconTile)
                            .background(
                                if (me.emailVerified) extra.success.copy(alpha = 0.14f)
                                else extra.warning.copy(alpha = 0.14f),
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            if (me.emailVerified) Icons.Default.MarkEmailRead else Icons.Default.MarkEmailUnread,
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            tint = if (me.emailVerified) extra.success else extra.warning,
                        )
                    }
                    Spacer(Modifier.width(12.dp))

                    // The weight of 1f lets the text column take the row's free width, pushing the
                    // status chip to the far end.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = if (me.emailVerified) "邮箱已验证" else "邮箱未验证",
                            color = colorScheme.onSurface,
                            style = AppTextStyles.titleMedium,
                        )
                        // Shows the address held in emailState rather than the one in MeInfo. The
                        // placeholder meaning "no email filled in yet" appears for empty or
                        // whitespace-only text, because ifBlank treats both the same.
                        Text(
                            text = emailState.value.ifBlank { "尚未填写邮箱" },
                            color = extra.muted,
                            style = AppTextStyles.labelRegular,
                        )
                    }

                    // The chip repeats the verified or pending status in the same colour as the
                    // icon, with a dot.
                    StatusChip(
                        text = if (me.emailVerified) "已验证" else "待验证",
                        color = if (me.emailVerified) extra.success else extra.warning,
                        dot = true,
                    )
                }

                when {
                    // Branch order matters here. Because the verified check comes first, a
                    // verified address always shows this note, even when mail sending is off.
                    me.emailVerified -> {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = "该邮箱可用于找回密码与接收系统通知。更换邮箱后会重置为未验证状态。",
                            color = extra.muted,
                            style = AppTextStyles.labelRegular,
                        )
                    }

                    // Reached only for an unverified address. When the server reports mail sending
                    // disabled, only a warning about SMTP not being enabled shows, with no code
                    // field or buttons.
                    !uiState.value.mailEnabled -> {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            "管理员尚未开启邮箱发信（SMTP），暂时无法发送验证码。",
                            color = extra.warning,
                            style = AppTextStyles.bodyMedium,
                        )
                    }

                    else -> {
                        Spacer(Modifier.height(14.dp))

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // For example, pasting "12a3 4567" first keeps the digits "1234567",
                            // and take(6) then stores "123456".
                            OutlinedTextField(
                                value = verifyCodeState.value,
                                onValueChange = {
                                    // Keep digits only, at most six of them
                                    verifyCodeState.value = it.filter { ch -> ch.isDigit() }.take(6)
                                },
                                modifier = Modifier.weight(1f),
                                label = { Text("验证码") },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                shape = AppShapes.field,
                            )
                            Spacer(Modifier.width(8.dp))
                            FilledTonalButton(
                                onClick = {
                                    vm.emailSendCode(emailState.value.trim())
                                },
                                modifier = Modifier.heightIn(min = 52.dp),
                                enabled = emailState.value.isNotBlank() && !uiState.value.busy,
                                shape = AppShapes.button,
                            ) { Text("发验证码") }
                        }
                        Spacer(Modifier.height(12.dp))
                        // Because the field accepts only digits, a length of exactly six means a
                        // complete six-digit code. The loading spinner follows the same busy flag
                        // that disables the send button.
                        PrimaryActionButton(
                            text = "完成邮箱验证",
                            onClick = {
                                if (verifyCodeState.value.length != 6) {
                                    // The message is written to the caller's error state, and the
                                    // early return skips emailVerify. A valid attempt clears any
                                    // earlier error before calling the view model.
                                    errorTextState.value = "请输入 6 位数字验证码"
                                    return@PrimaryActionButton
                                }
                                errorTextState.value = null
                                vm.emailVerify(verifyCodeState.value)
                            },
                            loading = uiState.value.busy,
                        )
                        Spacer(Modifier.height(8.dp))
                        // The ten-minute validity and the sixty-second resend limit are only
                        // stated in this text. This content keeps no timer of its own.
                        Text(
                            text = "验证码发送到上方填写的邮箱，10 分钟内有效；60 秒内只能发送一次。修改邮箱后需重新验证。",
                            color = extra.muted,
                            style = AppTextStyles.labelRegular,
                        )
                    }
                }
            }
}
