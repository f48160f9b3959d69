/*
 * Shows report log entries from the caller-owned logs state and offers a button to clear them.
 * Every MutableState is owned by the caller; logs is the only one read for display. All the others
 * are passed through to loadWxScreen, so a successful clear reloads the whole screen's state. busy
 * stays true while the clear request runs.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.wxLogsClear
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import kotlin.Pair

import org.json.JSONObject

internal class WxLogsContent(
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val logs: MutableState<List<JSONObject>>,
    private val cs: ColorScheme,
    private val busy: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val confRaw: MutableState<JSONObject?>,
    private val enabled: MutableState<Boolean>,
    private val riskAccepted: MutableState<Boolean>,
    private val endpoint: MutableState<String>,
    private val binds: MutableState<List<WecomBindInfo>>,
    private val groupOptions: MutableState<List<Pair<String, String>>>,
    private val grants: MutableState<List<JSONObject>>,
    private val isAdmin: MutableState<Boolean>,
    private val redeemRoom: MutableState<String>,
) {
    /**
     * As a ColumnScope extension, the rows, spacer and button are added straight into the caller's
     * column.
     */
    @Composable
    fun ColumnScope.Content() {
        if (logs.value.isEmpty()) {
            // When the list is empty, only this placeholder appears and no clear button is shown.
            Text("暂无上报记录。", color = extra.muted, style = AppTextStyles.labelRegular)
        } else {
            // Only the 30 most recent entries are shown
            logs.value.take(30).forEach { l ->
                Row(
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
                ) {
                    // The time column has a fixed 120.dp width so messages line up; a missing
                    // "time" key shows "-".
                    Text(
                        l.optString("time", "-"),
                        style = AppTextStyles.labelRegular, color = extra.muted,
                        modifier = Modifier.width(120.dp)
                    )
                    // Text falls back from "msg" to "action" and then to "-". weight(1f) gives it
                    // the rest of the row.
                    Text(
                        l.optString("msg", l.optString("action", "-")),
                        style = AppTextStyles.labelRegular, color = cs.onSurface,
                        modifier = Modifier.weight(1f)
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // busy is set before the request and reset in the callback whether or not it succeeds.
            TextButton(onClick = {
                busy.value = true
                vm.wxLogsClear { ok, text ->
                    busy.value = false
                    if (ok) {
                        // The logs are refreshed through the full reload rather than by emptying
                        // the list locally.
                        loadWxScreen(
                            vm, loading, err, confRaw, enabled, riskAccepted, endpoint,
                            binds, groupOptions, grants, logs, isAdmin, redeemRoom
                        )
                        // On failure, the text from the callback is shown as the toast instead.
                        vm.showToast("日志已清空")
                    } else vm.showToast(text)
                }
            }) { wxLogsClearLabel() }
        }
    }
}
