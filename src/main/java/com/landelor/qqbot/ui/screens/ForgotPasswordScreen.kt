/*
 * A two-step password reset form built with Compose: step one sends the account name and email
 * through vm.sendPasswordResetCode, and step two sends the account name, code and new password
 * through vm.resetPassword. Every input and status value lives in local remembered state, and both
 * calls report back through the same two callbacks: onSend toggles busy, and a (msg, ok) result
 * routes the message into info or error. The code never forces step one to run before step two;
 * the reset button only checks its own fields.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.sendPasswordResetCode
import com.landelor.qqbot.resetPassword
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

@Composable
fun ForgotPasswordScreen(
    vm: AppViewModel,
    onBack: () -> Unit,
) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // remember has no key, so state.lastUser is read only on first composition. Later changes to
    // lastUser do not overwrite what the user has typed.
    var userName by remember { mutableStateOf(state.lastUser) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var confirmPass by remember { mutableStateOf("") }
    // Both buttons share one busy flag, so while either request is running, both are disabled and
    // show loading.
    var busy by remember { mutableStateOf(false) }
    // info and error are separate slots and can both be visible at once. Sending a code clears
    // both, but starting a reset clears only error, so the send confirmation stays on screen until
    // a success message replaces it.
    var info by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Once set, done is never reset while this screen stays composed, so the return button stays
    // on screen from then on.
    var done by remember { mutableStateOf(false) }

    PageScaffold(
        title = "找回密码",
        onBack = onBack,
        subtitle = "通过账号绑定的邮箱重置登录密码",
    ) {
        // 说明卡片
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                "工作流程",
                style = AppTextStyles.bodyMedium,
                color = cs.onSurface,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "1. 输入登录账号\n2. 验证邮箱是否匹配（防钓鱼）\n3. 输入邮箱收到的 6 位验证码\n4. 设置新密码",
                style = AppTextStyles.bodySmall,
                color = cs.onSurfaceVariant,
            )
        }

        Spacer(Modifier.height(12.dp))

        // 第一步：账号 + 邮箱
        AppCard(modifier = Modifier.fillMaxWidth()) {
            CardTitle("第一步 · 验证身份")
            PrettyTextField(
                value = userName,
                onValueChange = { userName = it },
                label = "登录账号",
                placeholder = "请输入要找回的账号",
            )
            Spacer(Modifier.height(10.dp))
            PrettyTextField(
                value = email,
                onValueChange = { email = it },
                label = "绑定邮箱",
                placeholder = "登录时使用的邮箱地址",
            )
            Spacer(Modifier.height(10.dp))
            // The button is enabled only when both fields are non-blank after any input. The
            // values are trimmed before sending, so an account typed as "  alice " goes out as
            // "alice".
            PrimaryActionButton(
                text = "发送验证码",
                onClick = {
                    error = null
                    info = null
                    vm.sendPasswordResetCode(userName.trim(), email.trim(), onSend = { busy = it; }) { msg, ok ->
                        if (ok) info = msg else error = msg
                    }
                },
                enabled = !busy && userName.isNotBlank() && email.isNotBlank(),
                loading = busy,
            )
        }

        Spacer(Modifier.height(12.dp))

        // 第二步：验证码 + 新密码
        AppCard(modifier = Modifier.fillMaxWidth()) {
            CardTitle("第二步 · 设置新密码")
            PrettyTextField(
                value = code,
                onValueChange = { code = it },
                label = "验证码",
                placeholder = "6 位数字",
            )
            Spacer(Modifier.height(10.dp))
            PrettyTextField(
                value = newPass,
                onValueChange = { newPass = it },
                label = "新密码",
                placeholder = "至少 8 位",
                isPassword = true,
            )
            Spacer(Modifier.height(10.dp))
            // The mismatch warning appears only once the confirm field has text, so an empty
            // confirm box shows no error while the user is still typing the first password.
            PrettyTextField(
                value = confirmPass,
                onValueChange = { confirmPass = it },
                label = "确认新密码",
                placeholder = "再次输入新密码",
                isPassword = true,
                isError = confirmPass.isNotEmpty() && confirmPass != newPass,
                errorText = if (confirmPass.isNotEmpty() && confirmPass != newPass) "两次密码不一致" else null,
            )
            Spacer(Modifier.height(12.dp))
            // For example, a code "123456" with matching 8-character passwords enables the button,
            // while a 5-character code or a 7-character password keeps it disabled. The code is
            // measured before trimming, but the password is never trimmed, neither when checked
            // nor when sent.
            PrimaryActionButton(
                text = "重置密码",
                onClick = {
                    if (newPass != confirmPass) {
                        // This repeats the match check from the enabled condition, and
                        // return@PrimaryActionButton exits only the click lambda.
                        error = "两次密码不一致"
                        return@PrimaryActionButton
                    }
                    error = null
                    vm.resetPassword(userName.trim(), code.trim(), newPass, onSend = { busy = it; }) { msg, ok ->
                        if (ok) {
                            // On success, the message from the call is replaced with a fixed text
                            // telling the user to log in with the new password.
                            info = "密码重置成功，请使用新密码登录"
                            done = true
                        } else {
                            error = msg
                        }
                    }
                },
                enabled = !busy && newPass.length >= 8 && newPass == confirmPass && code.length == 6,
                loading = busy,
            )
        }

        if (info != null) {
            Spacer(Modifier.height(10.dp))
            // The !! is needed because a delegated var cannot be smart-cast after the null check.
            Text(info!!, color = extra.success, style = AppTextStyles.bodyMedium)
        }
        if (error != null) {
            Spacer(Modifier.height(10.dp))
            Text(error!!, color = extra.danger, style = AppTextStyles.bodyMedium)
        }

        if (done) {
            Spacer(Modifier.height(16.dp))
            // This button calls the same onBack as the top bar's back action.
            PrimaryActionButton(
                text = "返回登录",
                onClick = onBack,
            )
        }
    }
}

/** 卡片小标题。 */
@Composable
private fun CardTitle(text: String) {
    // The title includes its own trailing 10dp gap, so the fields below it need no spacer.
    Text(text, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleMedium)
    Spacer(Modifier.height(10.dp))
}

/** 带标题与占位提示的输入框；isPassword 时隐藏输入，errorText 显示在框下。 */
@Composable
private fun PrettyTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isPassword: Boolean = false,
    isError: Boolean = false,
    errorText: String? = null,
) {
    // supportingText is a composable only when errorText is non-null; otherwise it is null and no
    // slot is shown under the field. A password field masks its characters on screen, but value
    // still holds the plain text.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = true,
        isError = isError,
        supportingText = errorText?.let { { Text(it) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        shape = AppShapes.field,
    )
}
