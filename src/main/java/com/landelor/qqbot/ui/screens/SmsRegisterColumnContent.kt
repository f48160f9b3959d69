/*
 * Renders the body of a phone-number registration form into the caller's Column in three sections:
 * SMS verification, email verification and account details, followed by a submit button. Every
 * field value, both cooldown counters and the shared error message live in state the caller owns
 * and passes in; this code only reads and writes them. Each send button checks its own field,
 * starts the caller's cooldown, then asks AppViewModel to send, with onError cancelling that
 * cooldown. Submit runs validateSmsRegister, which reports the first failing rule, and calls
 * vm.smsRegister only when it returns null.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.smsSendCode
import com.landelor.qqbot.smsRegSendEmailCode
import com.landelor.qqbot.smsRegister
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * As a ColumnScope extension the children go straight into the caller's Column. smsCd and emailCd
 * are remaining cooldown seconds, with 0 meaning idle. formError is one slot shared by both send
 * buttons and submit, so each writer replaces whatever message was there before.
 */
@Composable
internal fun ColumnScope.SmsRegisterColumnContent(
    extra: ExtraColors,
    vm: AppViewModel,
    mobile: androidx.compose.runtime.MutableState<String>,
    smsCd: Int,
    startSmsCd: () -> Unit,
    cancelSmsCd: () -> Unit,
    smsCode: androidx.compose.runtime.MutableState<String>,
    st: AppUiState,
    formError: androidx.compose.runtime.MutableState<String?>,
    email: androidx.compose.runtime.MutableState<String>,
    emailCd: Int,
    startEmailCd: () -> Unit,
    cancelEmailCd: () -> Unit,
    emailCode: androidx.compose.runtime.MutableState<String>,
    user: androidx.compose.runtime.MutableState<String>,
    name: androidx.compose.runtime.MutableState<String>,
    pass: androidx.compose.runtime.MutableState<String>,
    inviteCode: androidx.compose.runtime.MutableState<String>,
) {
                PageSectionLabel("短信验证")
                // Because the whole change is accepted or rejected, pasting "138-0013-8000" stores
                // "13800138000", while typing a 12th digit leaves the previous 11-digit value
                // untouched. The field therefore only ever holds digits, which lets the checks
                // below test length alone.
                OutlinedTextField(
                    value = mobile.value,
                    // Keep digits only; input that would exceed 11 digits is ignored
                    onValueChange = { s ->
                        val digits = s.filter { it.isDigit() }
                        if (digits.length <= 11) mobile.value = digits
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("手机号") },
                    supportingText = { Text("将收到验证码短信") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Unlike the mobile field this value is not filtered; the number keyboard is
                    // only a hint. Surrounding spaces are trimmed at submit.
                    OutlinedTextField(
                        value = smsCode.value,
                        onValueChange = { smsCode.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("短信验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = AppShapes.field,
                    )
                    Spacer(Modifier.width(AppDimens.innerGap))
                    // A passing check writes null to formError, which also clears an earlier
                    // submit error. The button stays disabled during a countdown or while
                    // st.smsBusy is set, and that flag also gates the email button.
                    Button(
                        onClick = {
                            formError.value = if (mobile.value.length != 11) "请输入 11 位手机号" else null
                            if (formError.value == null) {
                                // The cooldown starts before the request rather than after a
                                // response; if the send fails, onError calls cancelSmsCd.
                                startSmsCd()
                                vm.smsSendCode("smsreg", mobile.value, onError = { cancelSmsCd() })
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = smsCd == 0 && !st.smsBusy,
                        shape = AppShapes.button,
                    ) {
                        // The order of the branches matters: "sending" shows only when no
                        // countdown runs. For example, smsCd = 42 shows "42s 后重发" even while busy,
                        // and smsCd = 0 with no busy flag shows the default label.
                        val smsLabel = when {
                            st.smsBusy && smsCd == 0 -> "发送中…"
                            smsCd > 0 -> "${smsCd}s 后重发"
                            else -> "短信发码"
                        }
                        Text(smsLabel)
                    }
                }
                // cardGap separates sections, while itemGap spaces fields within a section.
                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("邮箱验证")
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("邮箱") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This value is not filtered either; it is trimmed at submit.
                    OutlinedTextField(
                        value = emailCode.value,
                        onValueChange = { emailCode.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("邮箱验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = AppShapes.field,
                    )
                    Spacer(Modifier.width(AppDimens.innerGap))
                    Button(
                        onClick = {
                            formError.value = if (
                                email.value.isBlank() || !SmsEmailRegex.matches(email.value.trim())
                            ) {
                                "请先填写有效的邮箱地址"
                            } else null
                            if (formError.value == null) {
                                startEmailCd()
                                vm.smsRegSendEmailCode(email.value.trim(), onError = { cancelEmailCd() })
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = emailCd == 0 && !st.smsBusy,
                        shape = AppShapes.button,
                    ) {
                        // This uses the same label rules as the SMS button, keyed on emailCd.
                        val emLabel = when {
                            st.smsBusy && emailCd == 0 -> "发送中…"
                            emailCd > 0 -> "${emailCd}s 后重发"
                            else -> "邮箱发码"
                        }
                        Text(emLabel)
                    }
                }
                // The notice is shown only when mail sending is off. The email send button does
                // not consult st.smsMailEnabled, so sending stays possible.
                if (!st.smsMailEnabled) {
                    Spacer(Modifier.height(AppDimens.innerGap))
                    Text(
                        "管理员尚未开启邮件发信，可能无法收到邮箱验证码",
                        style = AppTextStyles.labelRegular,
                        color = extra.warning,
                    )
                }
                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("账号信息")
                // Free text is accepted here; it is checked against UserRegex only on submit,
                // after trimming.
                OutlinedTextField(
                    value = user.value,
                    onValueChange = { user.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("账号") },
                    supportingText = { Text("4～16 位字母或数字") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                // The nickname is trimmed on submit but never validated, so an empty nickname is
                // sent as "".
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("昵称") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                // The password is the only value sent untrimmed, so leading and trailing spaces
                // count toward its length and are submitted as typed.
                OutlinedTextField(
                    value = pass.value,
                    onValueChange = { pass.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    supportingText = { Text("至少 6 位；含字母时连续 3 字母列表验证") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                // This field is optional: validation ignores it, and a blank value is sent as an
                // empty string after trimming.
                OutlinedTextField(
                    value = inviteCode.value,
                    onValueChange = { inviteCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("邀请码（可选）") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.cardGap))
                // remember(vm) keeps one lambda across recompositions and rebuilds it only when vm
                // changes. It reads each holder's .value at click time, so it always submits the
                // current text.
                val onSmsRegSubmit = remember(vm) {
                    {
                        val err = validateSmsRegister(mobile, smsCode, email, emailCode, user, pass)
                        // Assigning unconditionally means a successful check clears any message
                        // left by a send button.
                        formError.value = err
                        if (err == null) {
                            // mobile goes out as stored, since the field filter already limits it
                            // to at most 11 digits. The other text values are trimmed, except
                            // pass.
                            vm.smsRegister(
                                user = user.value.trim(),
                                name = name.value.trim(),
                                pass = pass.value,
                                mobile = mobile.value,
                                smsCode = smsCode.value.trim(),
                                email = email.value.trim(),
                                mailCode = emailCode.value.trim(),
                                inviteCode = inviteCode.value.trim(),
                            )
                        }
                    }
                }
                // Whether the button is enabled comes from st.smsAllowRegister, and its loading
                // state comes from the shared smsBusy flag.
                PrimaryActionButton(
                    text = "注册",
                    onClick = onSmsRegSubmit,
                    enabled = st.smsAllowRegister,
                    loading = st.smsBusy,
                )
}

/** 手机号注册表单校验：按表单自上而下返回首个错误，全部通过为 null。 */
private fun validateSmsRegister(
    mobile: androidx.compose.runtime.MutableState<String>,
    smsCode: androidx.compose.runtime.MutableState<String>,
    email: androidx.compose.runtime.MutableState<String>,
    emailCode: androidx.compose.runtime.MutableState<String>,
    user: androidx.compose.runtime.MutableState<String>,
    pass: androidx.compose.runtime.MutableState<String>,
): String? = when {
    // Only the first failing rule is reported. For example, a 10-digit mobile together with a
    // blank SMS code yields only the mobile message. A length test is enough here because the
    // field filter keeps the value digits-only.
    mobile.value.length != 11 -> "请输入 11 位手机号"
    // isBlank also rejects codes made only of whitespace.
    smsCode.value.isBlank() -> "请填写短信验证码"
    email.value.isBlank() -> "请填写邮箱"
    // Trimming before matching keeps this rule consistent with the email send button's check.
    !SmsEmailRegex.matches(email.value.trim()) -> "邮箱格式不正确"
    emailCode.value.isBlank() -> "请填写邮箱验证码"
    // The value is trimmed first, so " abc1 " is judged as "abc1", which is also what gets
    // submitted.
    !UserRegex.matches(user.value.trim()) -> "账号需为 3-20 位字母、数字或下划线"
    // The raw, untrimmed length is measured, so two leading spaces plus "abcdef" counts as 8 and
    // passes.
    pass.value.length < 8 -> "密码至少 8 位"
    else -> null
}
