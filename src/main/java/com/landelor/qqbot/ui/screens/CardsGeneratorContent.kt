/*
 * Renders a collapsible panel that collects card generation settings and passes them to the view
 * model's generateCards call. All input lives in MutableState holders supplied by the caller, so
 * this class only reads and writes them, and typed values stay in those holders while the panel is
 * collapsed. The header row toggles generatorOpen, and only while it is true are the option chips,
 * text fields and submit button composed. On submit the raw text is parsed and clamped here, and
 * the busy flag from uiState drives the button's loading state.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.generateCards
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// Content of the card generator panel on the cards screen.
internal class CardsGeneratorContent(
    private val vm: AppViewModel,
    private val scheme: ColorScheme,
    private val colors: ExtraColors,
    private val generatorOpen: MutableState<Boolean>,
    private val kind: MutableState<String>,
    private val plan: MutableState<String>,
    private val customDays: MutableState<String>,
    private val count: MutableState<String>,
    private val note: MutableState<String>,
    private val uiState: State<AppUiState>,
    private val twofa: MutableState<String>,
) {
    /**
     * Must be called from inside a Column's content, because the caller provides the ColumnScope
     * and the children are emitted in order as vertical siblings. Reading generatorOpen, plan and
     * uiState here makes the panel recompose whenever any of them changes.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier) {
            Column(modifier = Modifier.weight(1.0f)) {
                Text(text = "生成新卡密", color = scheme.onSurface, style = AppTextStyles.titleMedium)
                // The subtitle text depends on generatorOpen, so it is chosen again on each
                // recomposition.
                Text(text = if (generatorOpen.value) "设置类型、面额与数量后生成" else "六类卡密 · 支持自定义天数 · 一次最多 50 张", color = colors.muted, style = AppTextStyles.labelRegular)
            }
            // Flipping the shared state both shows or hides the form below and changes this
            // button's label.
            FilledTonalButton(onClick = { generatorOpen.value = !generatorOpen.value }, shape = AppShapes.button) {
                Text(text = if (generatorOpen.value) "收起" else "展开")
            }
        }
        if (generatorOpen.value) {
            Spacer(modifier = Modifier.height(16.dp))
            PageSectionLabel(text = "卡密类型")
            OptionChips(options = CardKinds, selected = kind.value, onSelected = { kind.value = it })
            Spacer(modifier = Modifier.height(12.dp))
            PageSectionLabel(text = "时长面额")
            OptionChips(options = Plans, selected = plan.value, onSelected = { plan.value = it })
            // The days field is shown only for the "custom" plan, but hiding it does not clear
            // customDays, so an earlier value is still sent on submit.
            if (plan.value == "custom") {
                Spacer(modifier = Modifier.height(10.dp))
                // Input is reduced to digits and capped at four characters, so the value parses to
                // at most 9999; for example "12a34" becomes "1234".
                OutlinedTextField(
                    value = customDays.value,
                    onValueChange = { it ->
                        customDays.value = it.filter { c -> c.isDigit() }.take(4)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("自定义天数") },
                    placeholder = { Text("输入天数") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = AppShapes.field,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top, modifier = Modifier) {
                // Keeps at most two digits, so 99 is the largest count that can be typed; the
                // submit handler then narrows it to the range 1..50.
                OutlinedTextField(
                    value = count.value,
                    onValueChange = { it ->
                        count.value = it.filter { c -> c.isDigit() }.take(2)
                    },
                    modifier = Modifier.width(110.dp),
                    label = { Text("数量") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = AppShapes.field,
                )
                // The note is stored exactly as typed and is trimmed only when the form is
                // submitted.
                OutlinedTextField(
                    value = note.value,
                    onValueChange = { note.value = it },
                    modifier = Modifier.weight(1.0f),
                    label = { Text("备注") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
            }
            // The verification field is composed only when uiState reports twofaEnabled, yet twofa
            // is passed on submit either way, holding whatever it last contained.
            if (uiState.value.twofaEnabled) {
                Spacer(modifier = Modifier.height(10.dp))
                // Keeps digits only, at most six, so "12 34-56" becomes "123456".
                OutlinedTextField(
                    value = twofa.value,
                    onValueChange = { it ->
                        twofa.value = it.filter { c -> c.isDigit() }.take(6)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("二次验证码") },
                    placeholder = { Text("6 位验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = AppShapes.field,
                )
            }
            Spacer(modifier = Modifier.height(14.dp))
            // An empty or unparsable count falls back to 1, and parsed values are clamped, so "0"
            // becomes 1 and "75" becomes 50. An empty days field is sent as 0. The arguments go
            // positionally as plan, count, trimmed note, kind, trimmed code and days.
            PrimaryActionButton(
                text = "生成卡密",
                onClick = {
                    val rawCount = count.value.toIntOrNull()?.coerceIn(
                        minimumValue = 1,
                        maximumValue = 50,
                    ) ?: 1
                    val days = customDays.value.toIntOrNull() ?: 0
                    vm.generateCards(plan.value, rawCount, note.value.trim(), kind.value, twofa.value.trim(), days)
                },
                loading = uiState.value.cardsBusy,
            )
        }
    }
}
