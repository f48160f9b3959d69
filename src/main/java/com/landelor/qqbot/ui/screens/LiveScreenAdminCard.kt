/*
 * Builds the admin-grant section as a ColumnScope content lambda that picks a target group, takes
 * a day count or a permanent flag, and offers two actions that call grantAdmin. Every value it
 * shows or edits lives in MutableState holders owned by the caller, so edits made here are visible
 * to whatever reads those holders, including grantAdmin. The day field is disabled while the
 * permanent box is checked. Both buttons stay disabled while busy is true or no group is chosen.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles

// Content of the admin card: target group, days / permanent choice and the two grant buttons.
// grantAdmin receives the flag that tells the two buttons apart.
private fun LiveScreenAdminCard(
    overview: MutableState<LiveOverviewInfo>,
    adminGroup: MutableState<String>,
    adminDays: MutableState<String>,
    adminPermanent: MutableState<Boolean>,
    colors: ColorScheme,
    busy: MutableState<Boolean>,
    grantAdmin: (Boolean) -> Unit,
): @Composable ColumnScope.() -> Unit {
  // The function is not @Composable itself; it returns a lambda that the caller runs inside a
  // Column. The state is read when that lambda runs, not when it is built, so each recomposition
  // sees the current values.
  return {
                                // Options come from overview.value.groups, and a selection is
                                // written to adminGroup, which gates both buttons below.
                                GroupDropdown(
                                    "目标群",
                                    overview.value.groups,
                                    adminGroup.value,
                                    { adminGroup.value = it },
                                )
                                Spacer(Modifier.height(10.dp))
                                // weight(1f) on each child splits this row evenly between the day
                                // field and the checkbox group.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // The text is stored as typed and nothing here parses it; a
                                    // number keyboard does not stop pasted text, so adminDays can
                                    // hold any string. Checking the permanent box only disables
                                    // the field and leaves its text in place.
                                    OutlinedTextField(
                                        value = adminDays.value,
                                        onValueChange = { adminDays.value = it },
                                        modifier = Modifier.weight(1f),
                                        enabled = !adminPermanent.value,
                                        label = { Text("天数") },
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                        singleLine = true,
                                        shape = AppShapes.field,
                                    )
                                    // Vertical centring keeps the checkbox in line with its label.
                                    Row(
                                        modifier = Modifier.weight(1f),
                                        horizontalArrangement = Arrangement.Start,
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Toggling this writes adminPermanent, which immediately
                                        // flips the enabled state of the day field above.
                                        Checkbox(
                                            checked = adminPermanent.value,
                                            onCheckedChange = { adminPermanent.value = it },
                                        )
                                        Text("永久", color = colors.onSurface, style = AppTextStyles.bodyMedium)
                                    }
                                }
                                // Slightly larger gap separates the inputs from the action
                                // buttons.
                                Spacer(Modifier.height(12.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // isNotBlank() treats a whitespace-only group such as " " the
                                    // same as an empty one, so the button stays disabled. Neither
                                    // button can fire while busy is true. This one passes false to
                                    // grantAdmin.
                                    Button(
                                        onClick = { grantAdmin(false) },
                                        modifier = Modifier.weight(1f),
                                        enabled = !busy.value && adminGroup.value.isNotBlank(),
                                    ) { Text("授予管理员权限") }
                                    // This button shares the enable rule of the one above; it
                                    // differs only in passing true to grantAdmin.
                                    OutlinedButton(
                                        onClick = { grantAdmin(true) },
                                        modifier = Modifier.weight(1f),
                                        enabled = !busy.value && adminGroup.value.isNotBlank(),
                                    ) { Text("临时激活") }
                                }
                            }
}
