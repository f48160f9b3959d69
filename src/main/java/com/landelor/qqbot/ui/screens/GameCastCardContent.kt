/*
 * Renders the redeem section of a game-cast card: a header row with a title, a subtitle and a
 * toggle, then, only while expanded, a code field, a digits-only group field and a submit button.
 * All state arrives as MutableState holders owned by the caller. This composable reads and writes
 * them, and hands them all to redeemGameCast on submit. The busy flag drives both the button's
 * enabled state and its label.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.GameCastPageInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Colors come from cs and extra. The composable never reads vm, notice, loadError or pageInfo
 * itself; it only forwards them with the other holders to redeemGameCast, so any change that
 * function makes to them recomposes the caller.
 */
@Composable
internal fun ColumnScope.GameCastCardContent(
    vm: AppViewModel,
    cs: ColorScheme,
    extra: ExtraColors,
    redeemOpen: MutableState<Boolean>,
    redeemCode: MutableState<String>,
    redeemGroup: MutableState<String>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    loadError: MutableState<String?>,
    pageInfo: MutableState<GameCastPageInfo?>,
) {
            Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the title column all width left over after the toggle,
                    // which keeps the toggle pinned to the row's end.
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "授权激活",
                            color = cs.onSurface,
                            style = AppTextStyles.titleMedium,
                        )
                        Text(
                            text = "用 GC- 卡密为群开通游戏播报",
                            color = extra.muted,
                            style = AppTextStyles.labelRegular,
                        )
                    }
                    // Collapsing only hides the fields. The typed code and group number stay in
                    // the caller's holders and reappear when the form is reopened.
                    TextButton(
                        onClick = { redeemOpen.value = !redeemOpen.value },
                    ) { Text(if (redeemOpen.value) "收起" else "使用卡密") }
                }

                // The form and its spacers exist in the composition only while redeemOpen is true.
                if (redeemOpen.value) {
                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = redeemCode.value,
                        onValueChange = { redeemCode.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("卡密") },
                        placeholder = { Text("GC-XXXXXXXX-XXXXXXXX-XXXXXXXX") },

                        singleLine = true,
                        shape = AppShapes.field,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The digit filter is what actually enforces the rule; the Number keyboard is
                    // only a hint. For example, pasting "12a3 4" stores "1234", and input with no
                    // digits stores an empty string.
                    OutlinedTextField(
                        value = redeemGroup.value,
                        // Only digits are kept for the group number
                        onValueChange = { redeemGroup.value = it.filter(Char::isDigit) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("群号（纯数字）") },

                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = AppShapes.field,
                    )
                    Spacer(Modifier.height(10.dp))
                    // While busy is true the button is disabled and shows the submitting label, so
                    // a second tap cannot start another call until the caller clears busy.
                    Button(
                        onClick = {
                            redeemGameCast(vm, redeemCode, redeemGroup, notice, busy, redeemOpen, loadError, pageInfo)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) { Text(if (busy.value) "提交中…" else "提交授权") }
                }
}
