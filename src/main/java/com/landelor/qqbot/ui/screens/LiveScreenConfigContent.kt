/*
 * Builds the live-stream settings form as a Compose lambda over text and flag state holders that
 * the caller creates and passes in, so edits typed here land directly in the caller's state. Each
 * text field writes its raw string back on every keystroke. The save button gives all six holders
 * to saveConfig, and it is disabled whenever busy holds true.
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles

/**
 * Config card content: two number fields side by side, a full-width reward
 * field, and the save button.
 */
internal class LiveScreenConfigContent(
    private val vm: AppViewModel,
    private val cfgMin: MutableState<String>,
    private val cfgGrace: MutableState<String>,
    private val cfgReward: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
) {
    /**
     * A lambda with a ColumnScope receiver, so it has to be called from inside a column's content.
     * It is built once per instance, and each recomposition reads the current state values.
     */
    val invoke: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) on both fields splits the row's width equally after the 10dp gap: a 330dp
            // row gives each field 160dp. KeyboardType.Number only picks the keyboard and does not
            // filter input, so cfgMin can hold empty or non-digit text.
            OutlinedTextField(
                value = cfgMin.value,
                onValueChange = { cfgMin.value = it },
                label = { Text("开播宣告分钟") },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = AppShapes.field,
            )
            // Same equal weighting as the minutes field. The grace value is also stored as raw,
            // unchecked text.
            OutlinedTextField(
                value = cfgGrace.value,
                onValueChange = { cfgGrace.value = it },
                label = { Text("退播邮件宽限(分钟)") },
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = AppShapes.field,
            )
        }

        Spacer(Modifier.height(10.dp))

        OutlinedTextField(
            value = cfgReward.value,
            onValueChange = { cfgReward.value = it },
            label = { Text("观播奖励文案") },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            shape = AppShapes.field,
        )

        Spacer(Modifier.height(12.dp))

        Button(
            onClick = {
                saveConfig(vm, cfgMin, cfgGrace, cfgReward, busy, err)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
        ) { Text("保存", style = AppTextStyles.labelLarge) }
    }
}
