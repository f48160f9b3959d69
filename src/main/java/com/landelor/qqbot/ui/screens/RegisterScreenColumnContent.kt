/*
 * Draws a sign-up form as column content: username, nickname, password and confirmation, email, a
 * verification-code row with a send button, then an invite code and a submit button. Each field
 * reads and writes a MutableState passed in by the caller, so the caller owns the form state and
 * this class only draws it and writes edits back. Each button computes an error, stores it in
 * formErrorDelegate, and calls the view model only when that error is null. The busy flag from the
 * AppUiState state disables the send-code button and is passed to the submit button, whose enabled
 * flag comes from allowRegister.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.register
import com.landelor.qqbot.registerSendCode
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes

import kotlin.text.isBlank
import kotlin.text.trim

/**
 * Holding State objects rather than plain values means every read happens inside invoke during
 * composition, so text edits and busy changes recompose the form. Because the class is itself a
 * composable ColumnScope lambda, an instance can be passed wherever column content is expected.
 */
internal class RegisterScreenColumnContent(
    private val stateDelegate: androidx.compose.runtime.State<com.landelor.qqbot.AppUiState>,
private val vm: com.landelor.qqbot.AppViewModel,
private val userDelegate: androidx.compose.runtime.MutableState<String>,
private val nickDelegate: androidx.compose.runtime.MutableState<String>,
private val passDelegate: androidx.compose.runtime.MutableState<String>,
private val confirmDelegate: androidx.compose.runtime.MutableState<String>,
private val emailDelegate: androidx.compose.runtime.MutableState<String>,
private val codeDelegate: androidx.compose.runtime.MutableState<String>,
private val formErrorDelegate: androidx.compose.runtime.MutableState<String?>,
private val inviteCodeDelegate: androidx.compose.runtime.MutableState<String>,
) : @androidx.compose.runtime.Composable
    (androidx.compose.foundation.layout.ColumnScope) -> Unit {


    // columnScope is never referenced; the fields are stacked top to bottom by whatever column
    // invokes this content.
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Each field is controlled: its value comes from its delegate, and onValueChange writes
        // the raw text back untrimmed. Trimming happens only when a button sends data.
        OutlinedTextField(
            value = userDelegate.value,
            onValueChange = { userDelegate.value = it },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.field,
            label = { Text("用户名") },
            leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
            supportingText = { Text("用于登录") },
            singleLine = true,
        )
        Spacer(Modifier.height(AppDimens.itemGap))
        OutlinedTextField(
            value = nickDelegate.value,
            onValueChange = { nickDelegate.value = it },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.field,
            label = { Text("昵称") },
            leadingIcon = { Icon(Icons.Outlined.Face, contentDescription = null) },
            singleLine = true,
        )
        Spacer(Modifier.height(AppDimens.itemGap))
        // PasswordVisualTransformation masks only what is displayed; the delegate still holds the
        // real characters.
        OutlinedTextField(
            value = passDelegate.value,
            onValueChange = { passDelegate.value = it },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.field,
            label = { Text("密码") },
            leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
            singleLine = true,
            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
        )
        Spacer(Modifier.height(AppDimens.itemGap))
        OutlinedTextField(
            value = confirmDelegate.value,
            onValueChange = { confirmDelegate.value = it },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.field,
            label = { Text("确认密码") },
            leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
            singleLine = true,
            visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
        )
        Spacer(Modifier.height(AppDimens.itemGap))
        OutlinedTextField(
            value = emailDelegate.value,
            onValueChange = { emailDelegate.value = it },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.field,
            label = { Text("邮箱") },
            leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
            singleLine = true,
        )
        Spacer(Modifier.height(AppDimens.itemGap))
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the code field whatever width is left after the spacer and the
            // button, which is why it sits in a Row instead of using fillMaxWidth.
            // KeyboardType.Number only selects the soft keyboard and does not filter pasted text.
            OutlinedTextField(
                value = codeDelegate.value,
                onValueChange = { codeDelegate.value = it },
                modifier = Modifier.weight(1f),
                shape = AppShapes.field,
                label = { Text("验证码") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )
            Spacer(Modifier.width(AppDimens.innerGap))
            // heightIn(min = 48.dp) sets a floor on the button height without capping it.
            FilledTonalButton(
                onClick = fun() {
                    // The blank check comes first, so an empty or whitespace-only address is
                    // rejected without reaching SmsEmailRegex. The regex sees the trimmed text, the
                    // same value that is later sent.
                    val err = if (emailDelegate.value.isBlank() ||
                        !SmsEmailRegex.matches(emailDelegate.value.trim())
                    ) {
                        "请先填写有效的邮箱地址"
                    } else null
                    // The error is written even when it is null, so a message left by an earlier
                    // failed tap is cleared. For example, a blank email sets the message; after a
                    // valid address is entered and the button is tapped again, err is null and the
                    // message goes away.
                    formErrorDelegate.value = err
                    // Only a passing email check reaches the view model. The nickname is sent
                    // trimmed and may be empty, because nothing here checks it.
                    if (err == null) {
                        vm.registerSendCode(
                            email = emailDelegate.value.trim(),
                            nickname = nickDelegate.value.trim(),
                        )
                    }
                },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !stateDelegate.value.busy,
                shape = AppShapes.button,
            ) {
                Text("发送验证码")
            }
        }
        Spacer(Modifier.height(AppDimens.itemGap))
        // The invite code is never validated, so a blank entry reaches register as an empty string
        // after trim.
        OutlinedTextField(
            value = inviteCodeDelegate.value,
            onValueChange = { inviteCodeDelegate.value = it },
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.field,
            label = { Text("邀请码") },
            leadingIcon = { Icon(Icons.Outlined.Star, contentDescription = null) },
            singleLine = true,
        )
        Spacer(Modifier.height(AppDimens.cardGap))
        // busy and enabled come from separate fields of the UI state, so the button's progress
        // display and its availability are controlled independently.
        PrimaryActionButton(
            text = "注册",
            onClick = fun() {
                // The validator receives the delegates themselves rather than their values. The
                // nickname and invite code are not among them, so neither is checked before
                // submitting.
                val err = registerScreenValidate(
                    userDelegate = userDelegate,
                    passDelegate = passDelegate,
                    confirmDelegate = confirmDelegate,
                    stateDelegate = stateDelegate,
                    emailDelegate = emailDelegate,
                    codeDelegate = codeDelegate,
                )
                // As with the send-code button, the result, including null, replaces any earlier
                // message.
                formErrorDelegate.value = err
                if (err == null) {
                    // Every text value is trimmed except the password, which is sent exactly as
                    // typed, so leading or trailing spaces in it are kept.
                    vm.register(
                        username = userDelegate.value.trim(),
                        password = passDelegate.value,
                        nickname = nickDelegate.value.trim(),
                        email = emailDelegate.value.trim(),
                        code = codeDelegate.value.trim(),
                        inviteCode = inviteCodeDelegate.value.trim(),
                    )
                }
            },
            busy = stateDelegate.value.busy,
            enabled = stateDelegate.value.allowRegister,
        )
    }
}
