/*
 * Renders one editor control per field spec, in list order, from inside a column. Every control
 * reads and writes a string in the shared snapshot map under the spec's key, so each edit triggers
 * recomposition and is seen by whoever owns that map. The spec's kind picks the control: a
 * rich-text reply field, a labelled switch, option chips, or an outlined text field. Booleans are
 * stored as "true"/"false". Whether a text field counts as required depends on the collection name
 * passed to the constructor.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.FieldKind
import com.landelor.qqbot.data.FieldSpec
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** 配置编辑卡片中的表单字段渲染：按字段类型显示富文本、开关、选项/群组或文本输入框 */
internal class ConfigEditFieldsContent(
    private val specs: List<FieldSpec>,
    private val values: SnapshotStateMap<String, String>,
    private val scheme: ColorScheme,
    private val groupOptions: List<Pair<String, String>>,
    private val extra: ExtraColors,
    private val collection: String,
) {
    @Composable
    fun ColumnScope.Content() {
        // Missing keys are read through orEmpty, so an absent entry shows as empty and is only
        // added to the map once the user edits it.
        specs.forEach { f ->
            when (f.kind) {
                FieldKind.RICHTEXT -> RichTextReplyField(
                    label = f.label,
                    value = values[f.key].orEmpty(),
                    onValueChange = { values[f.key] = it },
                    hint = f.hint,
                )
                FieldKind.BOOL -> {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The weight makes the label column take the leftover width, which keeps
                        // the switch pinned to the right edge.
                        Column(Modifier.weight(1f)) {
                            Text(f.label, color = scheme.onSurface, style = AppTextStyles.titleMedium)
                            if (f.hint.isNotBlank()) {
                                Text(f.hint, color = extra.muted, style = AppTextStyles.labelRegular)
                            }
                        }
                        // The switch is on only when the stored value is exactly "true". A missing
                        // key or any other string, such as "1", shows it as off. Toggling always
                        // writes "true" or "false" back.
                        Switch(
                            checked = values[f.key] == "true",
                            onCheckedChange = { values[f.key] = it.toString() },
                        )
                    }
                }
                // Both kinds share one layout. GROUP appends " *" to the label and draws its
                // choices from the constructor's groupOptions rather than from the spec.
                FieldKind.SELECT, FieldKind.GROUP -> {
                    Text(
                        text = f.label + if (f.kind == FieldKind.GROUP) " *" else "",
                        color = scheme.onSurface,
                        style = AppTextStyles.titleMedium,
                    )
                    Spacer(Modifier.height(8.dp))
                    // For example, a GROUP spec shows groupOptions even when its own options list
                    // is filled in, while a SELECT spec uses only f.options.
                    val opts = if (f.kind == FieldKind.GROUP) groupOptions else f.options
                    // With no options, a notice takes the place of the chips, so nothing can be
                    // picked and the stored value stays as it was.
                    if (opts.isEmpty()) {
                        Text(
                            text = "暂无可管理群，请先开通群",
                            color = extra.muted,
                            style = AppTextStyles.bodyMedium,
                        )
                    } else {
                        OptionChips(
                            options = opts,
                            selected = values[f.key].orEmpty(),
                            onSelected = { values[f.key] = it },
                        )
                    }
                    // The hint and its spacer appear only for a non-blank hint, so no empty gap is
                    // left below the chips.
                    if (f.hint.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(f.hint, color = extra.muted, style = AppTextStyles.labelRegular)
                    }
                }
                else -> {
                    // 规则/撤回的关键字与任务名称为必填项
                    val required = (collection == "rules" && f.key == "keyword") ||
                        (collection == "withdraw" && f.key == "keyword") ||
                        (collection == "tasks" && f.key == "name")
                    // The required flag is only passed on to the label. For example, collection
                    // "tasks" with key "name" is required, but "tasks" with key "keyword" is not.
                    // MULTILINE fields are multi-line with at least three visible lines, and every
                    // other kind stays single-line.
                    OutlinedTextField(
                        value = values[f.key].orEmpty(),
                        onValueChange = { values[f.key] = it },
                        label = { Text(configFieldLabel(f, required)) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = f.kind != FieldKind.MULTILINE,
                        minLines = if (f.kind == FieldKind.MULTILINE) 3 else 1,
                        shape = AppShapes.field,
                        keyboardOptions = if (f.kind == FieldKind.NUMBER) {
                            // Only the keyboard type changes. Any typed text is still stored as
                            // given, so the value is not guaranteed to be numeric.
                            KeyboardOptions(keyboardType = KeyboardType.Number)
                        } else {
                            KeyboardOptions()
                        },
                        placeholder = { Text(configFieldPlaceholder(f)) },
                    )
                }
            }
            // This gap follows every field of every kind, including the last one.
            Spacer(Modifier.height(12.dp))
        }
    }
}
