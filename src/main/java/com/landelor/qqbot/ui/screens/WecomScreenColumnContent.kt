/*
 * Builds the enterprise WeChat channel settings form as a column-scoped composable lambda that the
 * caller places inside its own Column. Every input reads from and writes back to a MutableState
 * the caller owns, so the entered values outlive this lambda and stay visible to other code
 * holding the same state. The save button hands all eighteen of the passed states except extra and
 * scheme to saveWecomSettings, so the states must already hold the values to save when it is
 * tapped.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import org.json.JSONObject

/**
 * The function itself is not composable and only captures its arguments; the returned lambda does
 * the composing and rereads each state's value whenever it recomposes.
 */
fun WecomScreenColumnContent(
    extra: ExtraColors,
    vm: AppViewModel,
    scheme: ColorScheme,
    enabledState: MutableState<Boolean>,
    corpIdState: MutableState<String>,
    cbTokenState: MutableState<String>,
    aesKeyState: MutableState<String>,
    replyModeState: MutableState<String>,
    busyState: MutableState<Boolean>,
    bindsState: MutableState<List<WecomBindInfo>>,
    confRawState: MutableState<JSONObject>,
    groupOptionsState: MutableState<List<Pair<String, String>>>,
    tokenState: MutableState<String>,
    endpointState: MutableState<String>,
    grantsRawState: MutableState<List<JSONObject>>,
    logsRawState: MutableState<List<JSONObject>>,
    isAdminConfState: MutableState<Boolean>,
    errState: MutableState<String>
): @Composable ColumnScope.() -> Unit {
    return {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight of 1f lets the label take all spare width, which pushes the switch to the
        // row's trailing edge.
        Text(
            "启用企业微信渠道",
            style = AppTextStyles.bodyMedium,
            color = scheme.onSurface,
            modifier = Modifier.weight(1f)
        )
        Switch(
            checked = enabledState.value,
            onCheckedChange = { enabledState.value = it }
        )
    }
    Spacer(Modifier.height(10.dp))

    // The CorpID, CBToken and AESKey fields all follow one pattern: each keystroke overwrites the
    // whole state string, with no trimming or validation here.
    OutlinedTextField(
        value = corpIdState.value,
        onValueChange = { corpIdState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("企业 CorpID") },
        singleLine = true,
        shape = AppShapes.field,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = cbTokenState.value,
        onValueChange = { cbTokenState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("CBToken") },
        singleLine = true,
        shape = AppShapes.field,
    )
    Spacer(Modifier.height(8.dp))
    OutlinedTextField(
        value = aesKeyState.value,
        onValueChange = { aesKeyState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("AESKey") },
        singleLine = true,
        shape = AppShapes.field,
    )

    Spacer(Modifier.height(10.dp))
    Text(
        "回复模式",
        style = AppTextStyles.labelRegular,
        color = extra.muted,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both chips test the same string for equality, so at most one is ever selected, and if
        // replyModeState holds anything other than "stream" or "text", such as an empty string,
        // neither chip shows as selected.
        FilterChip(
            selected = replyModeState.value == "stream",
            onClick = { replyModeState.value = "stream" },
            label = { Text("stream（流式占位 + 异步回包）") },
        )
        FilterChip(
            selected = replyModeState.value == "text",
            onClick = { replyModeState.value = "text" },
            label = { Text("text（同步直接回复）") },
        )
    }

    Spacer(Modifier.height(10.dp))
    Text(
        "留空的凭据不会覆盖已保存值；仅当本次输入新值时才更新。",
        style = AppTextStyles.labelRegular,
        color = extra.muted,
    )

    Spacer(Modifier.height(12.dp))
    // The button's busy flag is read from busyState on each recomposition, and the same state
    // object is also passed to saveWecomSettings.
    PrimaryActionButton(
        "保存设置",
        onClick = { saveWecomSettings(vm, busyState, enabledState, corpIdState, cbTokenState, aesKeyState, replyModeState, bindsState, confRawState, groupOptionsState, tokenState, endpointState, grantsRawState, logsRawState, isAdminConfState, errState) },
        busy = busyState.value
    )
    }
}
