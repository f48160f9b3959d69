/*
 * Renders a password-change form inside a card column and validates it before handing it to the
 * view model. The three fields read and write state holders owned by the caller, so their values
 * survive recomposition. On submit, the click handler writes the validation result into the shared
 * errorText state and calls vm.changePassword only when that result is null. The button's loading
 * flag follows appState's busy value.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.changePassword
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// Card content of the password screen: three password fields, a hint and the submit button.
internal class PasswordScreenColumnContent(
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val oldPass: MutableState<String>,
    private val newPass: MutableState<String>,
    private val confirm: MutableState<String>,
    private val errorText: MutableState<String?>,
    private val appState: State<AppUiState>
) {
    /**
     * Emits the widgets in a fixed top-to-bottom order, and each field recomposes from its own
     * state holder.
     */
    @Composable
    operator fun invoke(appCard: ColumnScope) {
        // PasswordVisualTransformation only masks what is drawn, so the state holder keeps the
        // plain text.
        OutlinedTextField(
            value = oldPass.value,
            onValueChange = { oldPass.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("当前密码") },
            leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            shape = AppShapes.field
        )
        Spacer(
            modifier = Modifier.height(14.dp)
        )
        OutlinedTextField(
            value = newPass.value,
            onValueChange = { newPass.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("新密码") },
            leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            shape = AppShapes.field
        )
        Spacer(
            modifier = Modifier.height(14.dp)
        )
        OutlinedTextField(
            value = confirm.value,
            onValueChange = { confirm.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("确认新密码") },
            leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            shape = AppShapes.field
        )
        Spacer(
            modifier = Modifier.height(10.dp)
        )
        // The hint says that after a successful change the current login session stops being valid
        // and the user must sign in again with the new password.
        Text(
            text = "密码修改成功后当前登录态会失效，请用新密码重新登录。",
            style = AppTextStyles.labelRegular,
            color = extra.muted
        )
        Spacer(
            modifier = Modifier.height(16.dp)
        )
        // Every click overwrites errorText, so a stale message clears once the input passes, and
        // isBlank treats whitespace-only input as empty.
        PrimaryActionButton(
            text = "确认修改",
            onClick = {
                errorText.value = if ((!oldPass.value.isBlank()) && (!newPass.value.isBlank())) {
                    // Only the first failing rule is reported: a blank old or new password gives
                    // the fill-in message, then a new password under 8 UTF-16 chars, then a
                    // mismatch. For example, "abcdefg" fails on length, while "abcdefgh" confirmed
                    // as "abcdefgH" fails the match, as does a blank confirmation.
                    if (newPass.value.length < 8) {
                        "新密码至少 8 位"
                    } else if (newPass.value != confirm.value) {
                        "两次输入的新密码不一致"
                    } else {
                        // Null marks the input as valid, and the check below relies on it.
                        null
                    }
                } else {
                    "请填写完整密码"
                }
                if (errorText.value == null) {
                    // All three values are passed, and confirm already equals newPass at this
                    // point.
                    vm.changePassword(oldPass.value, newPass.value, confirm.value)
                }
            },
            loading = appState.value.busy
        )
    }
}
