/*
 * Renders the second step of a password reset: a code field, two masked password fields and a
 * submit button, all reading and writing state holders owned by the caller. Every edit clears the
 * shared error message. On submit the two passwords are compared locally, then busy is set and
 * vm.resetPassword runs with the trimmed user and code. Its callback clears busy and either sets
 * done, info and a toast on success or stores the message in error, which the caller can then
 * display.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.resetPassword
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.theme.AppShapes

/**
 * The ColumnScope receiver means this can only be called inside a Column.
 */
@Composable
private fun ColumnScope.ForgotPasswordStep2Content(
    vm: AppViewModel,
    code: MutableState<String>,
    error: MutableState<String?>,
    pass: MutableState<String>,
    confirm: MutableState<String>,
    busy: MutableState<Boolean>,
    info: MutableState<String?>,
    user: MutableState<String>,
    done: MutableState<Boolean>
) {
    // Step 2: verification code + new password
    PageSectionLabel(text = "第二步 · 设置新密码")
            Spacer(Modifier.height(8.dp))
            // Clearing error on each keystroke hides a stale failure as soon as the user starts
            // correcting input.
            OutlinedTextField(
                value = code.value,
                onValueChange = { code.value = it; error.value = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("验证码") },
                singleLine = true,
                shape = AppShapes.field
            )
            Spacer(Modifier.height(9.dp))
            OutlinedTextField(
                value = pass.value,
                onValueChange = { pass.value = it; error.value = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("新密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = AppShapes.field
            )
            Spacer(Modifier.height(9.dp))
            OutlinedTextField(
                value = confirm.value,
                onValueChange = { confirm.value = it; error.value = null },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("确认新密码") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                shape = AppShapes.field
            )
            Spacer(Modifier.height(12.dp))
            // The button stays disabled until the code is non-blank and the new password has at
            // least 8 characters, so "abc12345" passes and "abc1234" does not. Whether the two
            // passwords match is not checked here.
            val step2CanSubmit = !busy.value &&
                code.value.isNotBlank() &&
                pass.value.length >= 8 &&
                confirm.value.isNotBlank()
            Button(
                onClick = onClick@{
                    // The match check runs on click, so the user sees a message instead of a
                    // button that silently stays disabled.
                    if (pass.value != confirm.value) {
                        error.value = "两次输入的新密码不一致"
                        return@onClick
                    }
                    // Setting busy first makes step2CanSubmit false, which disables the button and
                    // blocks a second submit while the request runs.
                    busy.value = true; info.value = null; error.value = null
                    // Only user and code are trimmed, so spaces in the password are kept and count
                    // toward the 8-character minimum.
                    vm.resetPassword(user.value.trim(), code.value.trim(), pass.value, onSend = {}) { msg, ok ->
                        busy.value = false
                        if (ok) {
                            done.value = true
                            info.value = msg
                            vm.showToast(msg)
                        } else {
                            error.value = msg
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = step2CanSubmit,
                shape = AppShapes.button
            ) {
                // While busy, a spinner replaces the button label.
                if (busy.value) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                                } else {
                                    Text("重置密码")
                                }
            }

}
