/*
 * Renders a row of two equal-width buttons: one runs the view model's encryption self-test and
 * writes its outcome into cryptoResult, the other clears logs, shows a toast, then reloads the
 * page through loadWecom. Both buttons share the busy flag, which each sets before its async call
 * and resets in its callback, and both are disabled while it is set, so this row starts one
 * request at a time. The caller owns the state holders and they pass through unchanged to
 * loadWecom.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.wecomLogsClear
import com.landelor.qqbot.wecomSelftest
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.ui.theme.AppShapes
import kotlin.Pair
import org.json.JSONObject

/**
 * 企微控制台按钮区：加密自检 + 清空日志。
 *
 * 清空日志后会重新加载整个页面的数据。
 */
@Composable
internal fun ColumnScope.WecomScreenButtons(
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    cryptoResult: MutableState<String?>,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    confRaw: MutableState<JSONObject?>,
    enabled: MutableState<Boolean>,
    corpId: MutableState<String>,
    cbToken: MutableState<String>,
    aesKey: MutableState<String>,
    replyMode: MutableState<String>,
    binds: MutableState<List<WecomBindInfo>>,
    groupOptions: MutableState<List<Pair<String, String>>>,
    token: MutableState<String>,
    endpoint: MutableState<String>,
    grantsRaw: MutableState<List<JSONObject>>,
    logsRaw: MutableState<List<JSONObject>>,
    isAdminConf: MutableState<Boolean>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Modifier.weight(1f) on both buttons splits the row width evenly.
        OutlinedButton(
            onClick = {
                busy.value = true
                vm.wecomSelftest { ok, msg ->
                    busy.value = false
                    // A failure message gets a prefix so it stays distinct from a success message
                    // in the same result slot.
                    cryptoResult.value = if (ok) msg else "自检失败：$msg"
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy.value,
            shape = AppShapes.button
        ) { Text("加密自检") }
        OutlinedButton(
            onClick = {
                busy.value = true
                vm.wecomLogsClear { _, msg ->
                    busy.value = false
                    // The success flag is ignored, so the toast and reload run whether or not
                    // clearing worked.
                    vm.showToast(msg)
                    // The reload runs only after busy has been reset.
                    loadWecom(
                        vm, loading, err,
                        confRaw, enabled, corpId, cbToken, aesKey, replyMode,
                        binds, groupOptions,
                        token, endpoint,
                        grantsRaw, logsRaw,
                        isAdminConf
                    )
                }
            },
            modifier = Modifier.weight(1f),
            enabled = !busy.value,
            shape = AppShapes.button
        ) { Text("清空日志") }
    }
}
