/*
 * Renders the intercept-log card of the AI ad screen inside a caller's column, using state holders
 * handed in from outside. It draws a header with the log count, the log rows, a toggle that
 * expands a collapsed list, and, for admins only, a two-step clear action. Clearing calls the view
 * model, and on success reloads status through loadStatus, which writes back into the same logs
 * and status holders that drive this card.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.clearAiAdLogs
import com.landelor.qqbot.data.AiAdLogInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import androidx.compose.material3.ColorScheme
import org.json.JSONObject

/**
 * Every field is a state holder owned by the caller, so writes made here recompose any other UI
 * that reads the same holders.
 */
private class AiAdScreenCardContent(
    private val extra: ExtraColors,
    private val colorScheme: ColorScheme,
    private val logs: MutableState<List<AiAdLogInfo>>,
    private val showAllLogs: MutableState<Boolean>,
    private val state: State<AppUiState>,
    private val confirmClear: MutableState<Boolean>,
    private val vm: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val notice: MutableState<String>,
    private val error: MutableState<String?>,
    private val active: MutableState<Boolean>,
    private val expireText: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("拦截日志", color = colorScheme.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.weight(1f))
            // The count is the full list size, not the rows drawn: with 25 logs collapsed, 10 rows
            // show but the header reads 25.
            Text("最近 ${logs.value.size} 条", color = extra.muted, style = AppTextStyles.labelRegular)
        }
        Spacer(Modifier.height(8.dp))
        if (logs.value.isEmpty()) {
            Text("暂无拦截记录", color = extra.muted, style = AppTextStyles.bodyMedium)
        } else {
            // Only the first 10 entries are shown until the list is expanded
            val shown = if (showAllLogs.value) logs.value else logs.value.take(10)
            shown.forEach { log ->
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.cardSmall,
                    color = colorScheme.surfaceVariant.copy(alpha = 0.45f),
                ) {
                    AiAdLogRow(log, extra, colorScheme)
                }
            }
            // The toggle appears only above 10 entries; with exactly 10, take(10) already shows
            // every row, so no button is drawn.
            if (logs.value.size > 10) {
                Spacer(Modifier.height(8.dp))
                TextButton(onClick = { showAllLogs.value = !showAllLogs.value }) {
                    AiAdShowAllLabel(showAllLogs, logs)
                }
            }
        }

        // Clear controls depend on the admin flag in the current app state, so they appear or
        // vanish as that state changes.
        if (state.value.isAdmin) {
            Spacer(Modifier.height(10.dp))
            // The first click only sets confirmClear, which swaps this button for a warning and a
            // cancel/confirm row.
            if (!confirmClear.value) {
                TextButton(onClick = { confirmClear.value = true }) {
                    ClearLogsLabel()
                }
            } else {
                Text("确定清空全部拦截记录？此操作不可恢复。", color = extra.danger, style = AppTextStyles.bodyMedium)
                Row(Modifier, horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    TextButton(onClick = { confirmClear.value = false }) {
                        CancelLabel()
                    }
                    // The prompt is closed before the request starts, and busy is set here and
                    // cleared in the callback whether or not the request succeeded.
                    TextButton(onClick = {
                        confirmClear.value = false
                        busy.value = true
                        vm.clearAiAdLogs { ok, raw ->
                            busy.value = false
                            if (ok) {
                                // The message comes from the response's msg field, falling back to
                                // a fixed text, and the status reload then refreshes the log list.
                                notice.value = JSONObject(raw).optString("msg", "已清空拦截日志")
                                loadStatus(vm, busy, error, active, expireText, logs)
                            } else {
                                // On failure the raw response text becomes the error shown to the
                                // user.
                                error.value = raw
                            }
                        }
                    }) {
                        ConfirmClearLabel(extra)
                    }
                }
            }
        }
    }
}
