/*
 * Renders the profile form's nickname field, gender choice and email field inside the caller's
 * Column, followed by a muted note. State is hoisted: every input writes straight into the
 * caller's MutableState objects. The caller therefore owns the values and sees each edit on the
 * next recomposition.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Only the gender heading (cs.onSurface) and the closing note (extra.muted) take their colors from
 * these parameters; the text fields use AppShapes.field and no colors from them.
 */
@Composable
fun ColumnScope.ProfileEditFields(
    nick: MutableState<String>,
    cs: ColorScheme,
    gender: MutableState<String>,
    email: MutableState<String>,
    extra: ExtraColors,
) {
    OutlinedTextField(
        value = nick.value,
        onValueChange = { nick.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("昵称") },
        leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
        singleLine = true,
        shape = AppShapes.field,
    )
    Spacer(Modifier.height(14.dp))
    Text("性别", color = cs.onSurface, style = AppTextStyles.titleMedium)
    Spacer(Modifier.height(8.dp))
    // Each pair puts an English key before a Chinese label. gender.value is passed as the current
    // selection, and the callback overwrites it with whatever value the chips report.
    OptionChips(
        listOf("secret" to "保密", "male" to "男", "female" to "女"),
        gender.value,
        { gender.value = it },
    )
    Spacer(Modifier.height(14.dp))
    // No format check is done here, so whatever is typed goes straight into email.
    OutlinedTextField(
        value = email.value,
        onValueChange = { email.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("邮箱") },
        leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
        singleLine = true,
        shape = AppShapes.field,
    )
    Spacer(Modifier.height(8.dp))
    // The note is text only; nothing in this composable locks fields or starts a verification.
    Text(
        "更换邮箱后需要重新验证；账号名与登录密码在本页不可修改。",
        color = extra.muted,
        style = AppTextStyles.labelRegular,
    )
}
