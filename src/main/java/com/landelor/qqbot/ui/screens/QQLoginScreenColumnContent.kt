/*
 * Renders a login card inside the caller's Column, showing a two-field bind form or a longer
 * register form depending on the caller-owned mode state. Every field value, the mode and the
 * error message are MutableState objects owned by the caller, so the caller can display err and
 * typed text is kept when the form switches. Each action validates locally, writes the first
 * failing message (or null) into err, and only on null calls the view-model's qqBind, qqSendCode
 * or qqRegister. The busy flag from AppUiState is handed to both primary buttons and disables the
 * code button.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.qqBind
import com.landelor.qqbot.qqRegister
import com.landelor.qqbot.qqSendCode
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Face
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** Card body of the QQ login screen: bind form for mode 0, register form otherwise. */
@Composable
internal fun ColumnScope.QQLoginCard(
    vm: AppViewModel,
    extra: ExtraColors,
    mode: MutableState<Int>,
    user: MutableState<String>,
    pass: MutableState<String>,
    err: MutableState<String?>,
    state: State<AppUiState>,
    name: MutableState<String>,
    email: MutableState<String>,
    code: MutableState<String>,
    inv: MutableState<String>,
) {
    // The UI state is read once per recomposition, and every button in this card takes its busy
    // value from this snapshot.
    val ui = state.value
    // Any mode value other than 0, such as 1 or -1, falls through to the register form.
    if (mode.value == 0) {
        OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth(),
            label = { Text("账号") }, leadingIcon = { Icon(Icons.Outlined.Person, null) },
            shape = AppShapes.field, singleLine = true)
        Spacer(Modifier.height(AppDimens.itemGap))
        OutlinedTextField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(),
            label = { Text("密码") }, leadingIcon = { Icon(Icons.Outlined.Lock, null) },
            visualTransformation = PasswordVisualTransformation(),
            shape = AppShapes.field, singleLine = true)
        Spacer(Modifier.height(AppDimens.cardGap))
        PrimaryActionButton("绑定并登录", {
            // Checks run in order and stop at the first failure, so with both fields blank only
            // the account message is shown. A passing check sets err back to null, which clears
            // any earlier message.
            err.value = when {
                user.value.isBlank() -> "请填写账号"
                pass.value.isBlank() -> "请填写密码"
                else -> null
            }
            // The account is trimmed but the password is sent as typed, so leading or trailing
            // spaces stay part of it. A password made only of spaces is rejected above by isBlank.
            if (err.value == null) vm.qqBind(user.value.trim(), pass.value)
        }, busy = ui.busy)
    } else {
        // This form uses the same user and pass states as the bind form, so text typed in one mode
        // still appears after switching.
        OutlinedTextField(user.value, { user.value = it }, Modifier.fillMaxWidth(),
            label = { Text("账号") }, leadingIcon = { Icon(Icons.Outlined.Person, null) },
            supportingText = { Text("3-20 位字母、数字或下划线") },
            shape = AppShapes.field, singleLine = true)
        Spacer(Modifier.height(AppDimens.itemGap))
        OutlinedTextField(name.value, { name.value = it }, Modifier.fillMaxWidth(),
            label = { Text("昵称") }, leadingIcon = { Icon(Icons.Outlined.Face, null) },
            shape = AppShapes.field, singleLine = true)
        Spacer(Modifier.height(AppDimens.itemGap))
        OutlinedTextField(pass.value, { pass.value = it }, Modifier.fillMaxWidth(),
            label = { Text("密码") }, leadingIcon = { Icon(Icons.Outlined.Lock, null) },
            visualTransformation = PasswordVisualTransformation(),
            shape = AppShapes.field, singleLine = true)
        Spacer(Modifier.height(AppDimens.itemGap))
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(),
            label = { Text("邮箱") }, leadingIcon = { Icon(Icons.Outlined.Email, null) },
            shape = AppShapes.field, singleLine = true)
        Spacer(Modifier.height(AppDimens.itemGap))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the code field whatever row width the button leaves.
            OutlinedTextField(code.value, { code.value = it }, Modifier.weight(1f),
                label = { Text("邮箱验证码") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                shape = AppShapes.field, singleLine = true)
            Spacer(Modifier.width(AppDimens.innerGap))
            // Requesting a code checks only the email, so a code can be requested before the other
            // fields are filled. A valid address clears err.
            FilledTonalButton(onClick = {
                err.value = if (email.value.isBlank() || !SmsEmailRegex.matches(email.value.trim())) "请先填写有效的邮箱地址" else null
                if (err.value == null) vm.qqSendCode(email.value.trim())
            }, modifier = Modifier.heightIn(min = 48.dp),
                enabled = !ui.busy, shape = AppShapes.button) {
                Text("获取验证码", style = AppTextStyles.labelRegular)
            }
        }
        Spacer(Modifier.height(AppDimens.itemGap))
        OutlinedTextField(inv.value, { inv.value = it }, Modifier.fillMaxWidth(),
            label = { Text("邀请码（可选）") }, leadingIcon = { Icon(Icons.Outlined.Star, null) },
            shape = AppShapes.field, singleLine = true)
        Spacer(Modifier.height(6.dp))
        Text("注册需完成邮箱验证，请填写邮箱并获取验证码。", color = extra.muted, style = AppTextStyles.labelRegular)
        Spacer(Modifier.height(AppDimens.cardGap))
        PrimaryActionButton("注册并登录", {
            err.value = when {
                // The first failing rule wins. For example, a valid account with a 7-character
                // password shows only the password message, and the email is never checked. The
                // password length counts untrimmed characters, so spaces count toward the 8.
                !UserRegex.matches(user.value.trim()) -> "账号需为 3-20 位字母、数字或下划线"
                pass.value.length < 8 -> "密码至少 8 位"
                email.value.isBlank() -> "请填写邮箱"
                !SmsEmailRegex.matches(email.value.trim()) -> "邮箱格式不正确"
                code.value.isBlank() -> "请填写邮箱验证码"
                else -> null
            }
            // Nickname and invite code are not validated, so blank values are sent as empty
            // strings after trimming. The password again goes through untrimmed.
            if (err.value == null) vm.qqRegister(user.value.trim(), name.value.trim(), pass.value, email.value.trim(), code.value.trim(), inv.value.trim())
        }, busy = ui.busy)
    }
}
