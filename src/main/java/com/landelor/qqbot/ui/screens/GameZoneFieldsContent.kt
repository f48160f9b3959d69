/*
 * Renders one input control per zone field inside a caller's Column and writes each edit back into
 * a shared snapshot map keyed by the field key, so the caller reads the current form values from
 * that map. The field kind picks the widget: a switch for BOOL, option chips for SELECT, and a
 * single-line text field for every other kind. Two SELECT keys are handled specially. The game
 * mode options are narrowed by a flag in the app state, and the game version chips show
 * caller-supplied presets and pass the pick to a callback instead of writing the map.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.data.ZoneField
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Values is a SnapshotStateMap, so writing to it from any control's callback makes the composables
 * that read that key recompose and show the new value. The stateDelegate is read on each
 * composition, so a change to the local-connection flag updates the mode chips and the warning
 * together.
 */
internal class GameZoneFieldsContent(
    private val fields: List<ZoneField>,
    private val cs: ColorScheme,
    private val values: SnapshotStateMap<String, String>,
    private val extra: ExtraColors,
    private val presetOptions: List<Pair<String, String>>,
    private val onPresetSelected: (String) -> Unit,
    private val stateDelegate: State<AppUiState>,
    ) {
    /**
     * As a ColumnScope extension, this must be called inside a Column, and the fields stack in
     * list order.
     */
    @Composable
    @Suppress("UNUSED")
    fun ColumnScope.invoke() {
            for (field in fields) {
                when (field.kind) {
                    com.landelor.qqbot.data.ZoneFieldKind.BOOL -> Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 44.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(field.label, color = cs.onSurface, style = AppTextStyles.titleMedium)
                            if (field.hint.isNotBlank()) {
                                Text(field.hint, color = extra.muted, style = AppTextStyles.labelRegular)
                            }
                        }
                        // Booleans are stored as strings. Only the exact text "true" shows the
                        // switch on, so a missing key or any other text shows it off. Toggling
                        // writes "true" or "false".
                        Switch(
                            checked = values[field.key] == "true",
                            onCheckedChange = { v -> values[field.key] = v.toString() },
                        )
                    }
                    com.landelor.qqbot.data.ZoneFieldKind.SELECT -> {
                        Text(field.label, color = cs.onSurface, style = AppTextStyles.titleMedium)
                        Spacer(Modifier.height(8.dp))
                        // The key, not the kind, picks the special cases here. Any SELECT field
                        // whose key is neither "gameMode" nor "gameVersion" gets its own options
                        // and writes straight into the map.
                        when (field.key) {
                            "gameMode" -> {
                                // For example, with options local and remote and gameZoneCanLocal
                                // false, only the remote chip is offered. The filter does not
                                // touch any value already stored under the key.
                                val opts = if (stateDelegate.value.gameZoneCanLocal) {
                                    field.options
                                } else {
                                    field.options.filter { it.first != "local" }
                                }
                                OptionChips(
                                    options = opts,
                                    selected = values[field.key] ?: "",
                                    onSelect = { v -> values[field.key] = v },
                                )
                                // The warning appears exactly when the local option was filtered
                                // out, so the user sees why it is missing.
                                if (!stateDelegate.value.gameZoneCanLocal) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        "本机直连仅管理员可用，当前账号未开放该连接方式",
                                        color = extra.warning,
                                        style = AppTextStyles.labelRegular,
                                    )
                                }
                            }
                            "gameVersion" -> OptionChips(
                                options = presetOptions,
                                selected = values[field.key] ?: "",
                                onSelect = onPresetSelected,
                            )
                            else -> OptionChips(
                                options = field.options,
                                selected = values[field.key] ?: "",
                                onSelect = { v -> values[field.key] = v },
                            )
                        }
                        if (field.hint.isNotBlank()) {
                            Spacer(Modifier.height(6.dp))
                            Text(field.hint, color = extra.muted, style = AppTextStyles.labelRegular)
                        }
                    }
                    else -> {
                        // Text, SECRET and NUMBER kinds all store the raw typed text. SECRET only
                        // masks the display, and NUMBER only asks for a numeric keyboard, so no
                        // parsing or range check happens here.
                        OutlinedTextField(
                            value = values[field.key] ?: "",
                            onValueChange = { v -> values[field.key] = v },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(field.label) },
                            visualTransformation = if (field.kind == com.landelor.qqbot.data.ZoneFieldKind.SECRET) {
                                PasswordVisualTransformation()
                            } else {
                                VisualTransformation.None
                            },
                            keyboardOptions = KeyboardOptions(
                                keyboardType = if (field.kind == com.landelor.qqbot.data.ZoneFieldKind.NUMBER) {
                                    KeyboardType.Number
                                } else {
                                    KeyboardType.Text
                                },
                            ),
                            singleLine = true,
                            shape = AppShapes.field,
                        )
                        if (field.hint.isNotBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(field.hint, color = extra.muted, style = AppTextStyles.labelRegular)
                        }
                    }
                }
                // Every field, whatever its kind, is followed by the same 12dp gap, which keeps
                // the spacing between rows uniform.
                Spacer(Modifier.height(12.dp))
            }
        }
}
