/*
 * Renders the body of a bot create/edit form inside a caller's Column. Each text field and switch
 * reads from a MutableState supplied by the caller and writes user edits straight back into it, so
 * the caller owns and later reads all values; this composable keeps no state of its own. isNew
 * only changes the secret field's label. Colours come from the passed ExtraColors and ColorScheme.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * The ColumnScope receiver means this can only be called inside a Column, which stacks the emitted
 * children vertically.
 */
@Composable
internal fun ColumnScope.BotEditColumnContent(
    isNew: Boolean,
    appId: MutableState<String>,
    appSecret: MutableState<String>,
    apiBase: MutableState<String>,
    sandbox: MutableState<Boolean>,
    autoGroup: MutableState<Boolean>,
    extra: ExtraColors,
    scheme: ColorScheme,
) {
    PageSectionLabel("开放平台接入")
    // Assigning each change back to appId is what makes the field editable, because the shown text
    // always comes from appId.value.
    OutlinedTextField(
        value = appId.value,
        onValueChange = { appId.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("AppID") },
        shape = AppShapes.field,
    )
    Spacer(Modifier.height(12.dp))
    // The secret is masked; its label depends on whether the bot is being created
    OutlinedTextField(
        value = appSecret.value,
        onValueChange = { appSecret.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = true,
        readOnly = false,
        singleLine = true,
        label = {
            if (isNew) {
                Text("AppSecret")
            } else {
                // For an existing bot the label tells the user a blank entry keeps the stored
                // secret; this code only forwards whatever string is typed, blank included,
                // through appSecret.
                Text("AppSecret（留空则不修改）")
            }
        },
        shape = AppShapes.field,
        visualTransformation = PasswordVisualTransformation(),
    )
    Spacer(Modifier.height(8.dp))
    // A static note under the secret field, drawn in the muted extra colour.
    Text(
        text = "AppSecret 只保存在服务器，界面不回显明文。",
        style = AppTextStyles.labelRegular,
        color = extra.muted,
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = apiBase.value,
        onValueChange = { apiBase.value = it },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = { Text("API Base") },
        shape = AppShapes.field,
    )
    Spacer(Modifier.height(12.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label column all the leftover width, which pushes the Switch to the
        // row's right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("沙箱环境", style = AppTextStyles.bodyMedium, color = scheme.onSurface)
        }
        Switch(checked = sandbox.value, onCheckedChange = { sandbox.value = it })
    }
    // This row follows the same pattern as the sandbox row and has no spacer before it, so the two
    // switch rows sit directly together.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text("自动登记新群", style = AppTextStyles.bodyMedium, color = scheme.onSurface)
        }
        Switch(checked = autoGroup.value, onCheckedChange = { autoGroup.value = it })
    }
}
