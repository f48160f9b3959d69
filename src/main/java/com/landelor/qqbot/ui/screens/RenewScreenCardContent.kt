/*
 * Renders the renewal-code field, hint and submit button inside the caller's Column. The caller
 * owns all three states, so edits and the submitted flag persist across recompositions and stay
 * visible outside. Clicking the button marks the form submitted, then asks the view model to renew
 * the given group.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VpnKey
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.renewGroup
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import java.util.Locale

// Card body of RenewScreen: renewal code entry, hint text and submit button.
@Composable
internal fun ColumnScope.RenewScreenCardContent(
    extra: ExtraColors,
    vm: AppViewModel,
    groupNo: String,
    codeState: MutableState<String>,
    submittedState: MutableState<Boolean>,
    uiState: State<AppUiState>,
) {
    // Delegating with by makes each assignment write back into the caller's MutableState and
    // trigger recomposition.
    var code by codeState
    var submitted by submittedState
    val state by uiState

    // Locale.ROOT keeps uppercasing independent of device locale, so "abcde" always becomes
    // "ABCDE". The format is not validated; the placeholder only shows the expected shape.
    OutlinedTextField(
        value = code,
        onValueChange = { code = it.uppercase(Locale.ROOT) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("续费卡密") },
        placeholder = { Text("XXXXX-XXXXX-XXXXX-XXXXX-XXXXX") },
        leadingIcon = { Icon(Icons.Outlined.VpnKey, null) },
        singleLine = true, shape = AppShapes.field,
    )

    Spacer(Modifier.height(10.dp))
    Text(
        "卡密只作用于当前群；续费时长从现有到期日累加，剩余天数不会清零。兑换成功后立即生效。",
        color = extra.muted, style = AppTextStyles.labelRegular,
    )

    Spacer(Modifier.height(16.dp))
    // Enabled requires non-blank text, so "   " disables it; " AB " is sent as "AB".
    PrimaryActionButton(
        text = "确认续费",
        onClick = { submitted = true; vm.renewGroup(groupNo, code.trim()) },
        enabled = code.isNotBlank(),
        busy = state.busy,
    )
}
