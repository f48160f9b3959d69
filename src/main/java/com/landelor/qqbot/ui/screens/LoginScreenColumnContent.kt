/*
 * Renders the account-login form inside a card's column and sends each user action either to the
 * view model or to a callback from the caller. Every input value, toggle and message lives in
 * state holders passed in by the enclosing screen, and the composable reads and writes them
 * directly. The password button and all three quick-login icons first check requireAgreement, and
 * they are disabled while uiState reports busy. The fingerprint path goes through startBiometric,
 * which either falls back to a password login or builds a biometric prompt whose outcome lands in
 * bioMessage and the view model.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.loginWithSavedCredentials
import com.landelor.qqbot.setBiometricError
import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.BiometricAuth
import com.landelor.qqbot.ui.components.BiometricStatus
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Every property is a val, so the class keeps no state of its own. biometricSupported,
 * biometricStatus and hasCredentials are plain values taken at construction, so they only change
 * when the caller builds a new instance.
 */
internal class LoginScreenColumnContent(
    private val extra: ExtraColors,
    private val account: MutableState<String>,
    private val vm: AppViewModel,
    private val rememberMe: MutableState<Boolean>,
    private val onLogin: () -> Unit,
    private val onHelp: () -> Unit,
    private val password: MutableState<String>,
    private val passwordVisible: MutableState<Boolean>,
    private val onForgotPassword: () -> Unit,
    private val uiState: State<AppUiState>,
    private val bioMessage: MutableState<String?>,
    private val biometricSupported: Boolean,
    private val biometricStatus: BiometricStatus,
    private val hasCredentials: Boolean,
    private val context: Context,
    private val onQqLogin: () -> Unit,
    private val onSmsLogin: () -> Unit,
    private val bioPrompt: MutableState<BiometricPrompt?>,
    private val onRegister: () -> Unit,
    private val requireAgreement: () -> Boolean
) {
    /**
     * appCard is used only for the three horizontally centred items at the bottom. The other
     * children are emitted into the same column with their default alignment.
     */
    @Composable
    operator fun invoke(appCard: ColumnScope) {
        Text(
            text = "账号登录",
            color = MaterialTheme.colorScheme.onSurface,
            style = AppTextStyles.titleLarge
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = "请使用管理员账号登录控制台",
            color = extra.muted,
            style = AppTextStyles.bodyMedium
        )
        Spacer(Modifier.height(20.dp))
        // Each keystroke is written back unchanged, with no trimming, and vm.login later receives
        // exactly this text.
        OutlinedTextField(
            value = account.value,
            onValueChange = { account.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("账号") },
            leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
            singleLine = true,
            shape = AppShapes.field
        )
        Spacer(Modifier.height(12.dp))
        // password.value always holds the plain text; PasswordVisualTransformation masks only what
        // is drawn.
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("密码") },
            leadingIcon = { Icon(Icons.Filled.Lock, contentDescription = null) },
            trailingIcon = {
                IconButton(onClick = { passwordVisible.value = !passwordVisible.value }) {
                    Icon(
                        imageVector = if (passwordVisible.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                        contentDescription = if (passwordVisible.value) "隐藏密码" else "显示密码"
                    )
                }
            },
            visualTransformation = if (passwordVisible.value) {
                VisualTransformation.None
            } else {
                PasswordVisualTransformation()
            },
            singleLine = true,
            shape = AppShapes.field
        )
        Spacer(Modifier.height(18.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The semantics label gives the switch its own spoken name, because the Text beside it
            // is not tied to the switch for accessibility.
            Switch(
                checked = rememberMe.value,
                onCheckedChange = { rememberMe.value = it },
                modifier = Modifier.semantics { contentDescription = "记住登录" }
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = "记住登录",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = AppTextStyles.bodyMedium
            )
            // The weighted spacer takes all leftover width, which pushes the forgot-password
            // button to the end of the row.
            Spacer(Modifier.weight(1f))
            TextButton(
                onClick = onForgotPassword,
                modifier = Modifier.heightIn(min = 40.dp),
                contentPadding = PaddingValues(horizontal = 6.dp)
            ) {
                Text(
                    text = "忘记密码？",
                    color = extra.muted,
                    style = AppTextStyles.bodyMedium
                )
            }
        }
        Spacer(Modifier.height(20.dp))
        // If requireAgreement returns false, nothing happens. Otherwise onLogin runs straight
        // after vm.login returns, whatever that call did, and the button stays disabled while
        // uiState.busy is true.
        Button(
            onClick = {
                if (requireAgreement()) {
                    vm.login(account.value, password.value, rememberMe.value)
                    onLogin()
                }
            },
            modifier = Modifier.fillMaxWidth().height(52.dp),
            enabled = !uiState.value.busy,
            shape = AppShapes.button,
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text(if (uiState.value.busy) "登录中…" else "登录")
        }
        // The error text appears only when it is non-blank; the ?: "" exists only to satisfy the
        // non-null parameter.
        if (!uiState.value.error.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(
                text = uiState.value.error ?: "",
                modifier = Modifier.fillMaxWidth(),
                color = extra.danger,
                style = AppTextStyles.bodyMedium
            )
        }
        // A biometric message takes precedence over the credential issue and the setup hint.
        val bioHint = bioMessage.value ?: uiState.value.credentialIssue.ifBlank {
            // This runs only when bioMessage is null and credentialIssue is blank. For example,
            // with biometrics supported and hasCredentials false the first-use hint appears, while
            // supported plus saved credentials gives "" and no hint line at all.
            if (!biometricSupported) biometricStatus.hint
            else if (!hasCredentials) "首次使用：先用账号密码登录一次，本机加密保存后即可用指纹免输密码"
            else ""
        }
        // A non-null bioMessage is drawn in the danger colour, including the first-use prompt that
        // startBiometric writes. Fallback hints are drawn muted.
        if (bioHint.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = bioHint,
                color = if (bioMessage.value == null) extra.muted else extra.danger,
                style = AppTextStyles.labelRegular
            )
        }
        Spacer(Modifier.height(18.dp))
        // The two 1dp boxes share the leftover width equally, so the label sits centred between
        // two rules.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.weight(1f)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            )
            Text(
                text = "  快捷登录  ",
                color = extra.muted,
                style = AppTextStyles.labelRegular
            )
            Box(
                Modifier.weight(1f)
                    .height(1.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
            )
        }
        Spacer(Modifier.height(16.dp))
        // spacedBy with CenterHorizontally keeps the two or three icons grouped in the middle with
        // 20dp between them. The SMS icon is added only when smsEnabled is true.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top
        ) {
            // The third argument is !uiState.value.busy, the same expression that enables the
            // password button. Its click goes through requireAgreement before startBiometric.
            QuickLoginIcon(
                "指纹",
                "指纹登录",
                !uiState.value.busy,
                { if (requireAgreement()) startBiometric() },
                { Icon(Icons.Filled.Fingerprint, contentDescription = null) }
            )
            QuickLoginIcon(
                "QQ",
                "QQ 一键登录",
                !uiState.value.busy,
                { if (requireAgreement()) onQqLogin() },
                { Icon(Icons.Filled.Chat, contentDescription = null) }
            )
            if (uiState.value.smsEnabled) {
                QuickLoginIcon(
                    "手机",
                    "短信验证码登录",
                    !uiState.value.busy,
                    { if (requireAgreement()) onSmsLogin() },
                    { Icon(Icons.Filled.PhoneAndroid, contentDescription = null) }
                )
            }
        }
        Spacer(Modifier.height(10.dp))
        // align(Alignment.Horizontal) is a ColumnScope member, so with(appCard) is needed to reach
        // it from inside this plain method.
        Text(
            text = "首次使用 QQ 需先绑定已有账号或注册新账号",
            modifier = with(appCard) { Modifier.align(Alignment.CenterHorizontally) },
            color = extra.muted,
            style = AppTextStyles.labelRegular
        )
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = with(appCard) { Modifier.align(Alignment.CenterHorizontally) },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "还没有账号？",
                color = extra.muted,
                style = AppTextStyles.bodyMedium
            )
            // heightIn keeps the register button at least 48dp tall even though its label is
            // short.
            TextButton(
                onClick = onRegister,
                modifier = Modifier.heightIn(min = 48.dp)
            ) {
                Text("立即注册")
            }
        }
        Spacer(Modifier.height(4.dp))
        // with(appCard) supplies the centring, and heightIn then adds a 44dp minimum height to the
        // same modifier.
        TextButton(
            onClick = onHelp,
            modifier = with(appCard) { Modifier.align(Alignment.CenterHorizontally) }.heightIn(min = 44.dp)
        ) {
            Text(
                text = "登录遇到问题？",
                color = extra.muted,
                style = AppTextStyles.labelRegular
            )
        }
    }

    // Without saved credentials, a filled-in form is used for a password login that stores them for next time.
    private fun startBiometric() {
        // This clears any message left over from an earlier attempt. Each branch below then either
        // sets a new message or leaves it null.
        bioMessage.value = null
        if (!hasCredentials) {
            // The if-expression's value becomes the message. Account "a" with password "x" logs in
            // and yields null, so no hint shows. Account "a" with an empty password yields the
            // first-use text instead.
            bioMessage.value = if (account.value.isNotBlank() && password.value.isNotBlank()) {
                vm.login(account.value, password.value, rememberMe.value)
                onLogin()
                null
            } else {
                "首次使用：请在上方输入账号密码登录一次，本机加密保存后即可用指纹免输密码"
            }
        } else {
            // Whatever BiometricAuth.prompt returns is stored in bioPrompt, a holder shared with
            // the caller, so the caller can reach it after this method ends.
            bioPrompt.value = BiometricAuth.prompt(
                context,
                {
                    // loginWithSavedCredentials returns false when it cannot log in, and only that
                    // result raises the toast. A true result shows nothing here.
                    if (!vm.loginWithSavedCredentials()) {
                        vm.showToast("本机未找到已保存的账号密码，请先用账号密码登录一次")
                    }
                }
            ) { msg ->
                bioMessage.value = msg
                // The message from the trailing lambda goes to two places: the local bioMessage,
                // which shows it in the danger colour above, and the view model.
                vm.setBiometricError(msg)
            }
        }
    }
}
