/*
 * Shows one GblEntryInfo as a title, an optional reason and two buttons that send an approve or
 * reject review through AppViewModel.gblReview. Both actions share the caller's busy, error and
 * entries states. Busy disables the buttons while a request runs. After each review the list is
 * fetched again with gblList and parsed by BackendV564.gblEntries into entries, so the screen
 * redraws from fresh data.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.gblList
import com.landelor.qqbot.gblReview
import com.landelor.qqbot.data.BackendV564
import com.landelor.qqbot.data.GblEntryInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import org.json.JSONObject

class GblReviewEntryContent(
    private val entry: GblEntryInfo,
    private val scheme: ColorScheme,
    private val viewModel: AppViewModel,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val entries: MutableState<List<GblEntryInfo>>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        with(scope) {
            // Blank parts are dropped before joining, so qq "123" with an empty groupNo gives
            // "123", and when both are blank the placeholder title is used.
            val title = listOf(entry.qq, entry.groupNo)
                .filter(CharSequence::isNotBlank)
                .joinToString(" · ")
                .ifBlank { "未命名条目" }
            Text(title, color = scheme.onSurface, style = AppTextStyles.titleMedium)
            if (entry.reason.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(entry.reason, color = scheme.onSurfaceVariant, style = AppTextStyles.bodyMedium)
            }
            Spacer(Modifier.height(12.dp))
            // Each button has weight 1f, so the two split the row width evenly.
            Row(Modifier, Arrangement.spacedBy(10.dp), Alignment.Top) {
                Button(
                    onClick = { 
                        busy.value = true
                        viewModel.gblReview(entry.id, "approve") { _, message ->
                            busy.value = false
                            // The review callback's success flag is not read; the list is reloaded
                            // either way and the returned message is shown as a toast.
                            refresh(viewModel, busy, error, entries)
                            viewModel.showToast(message)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    shape = AppShapes.button
                ) { Text("批准通过") }
                OutlinedButton(
                    onClick = { 
                        busy.value = true
                        viewModel.gblReview(entry.id, "reject") { _, message ->
                            busy.value = false
                            refresh(viewModel, busy, error, entries)
                            viewModel.showToast(message)
                        }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                    shape = AppShapes.button
                ) { Text("驳回请求") }
            }
        }
    }
}

/** 重新拉取名单；失败信息写入 [error]。 */
private fun refresh(vm: AppViewModel, busy: MutableState<Boolean>, error: MutableState<String>, entries: MutableState<List<GblEntryInfo>>) {
    // Busy is raised again because the review callback has just cleared it, and it stays true
    // until the list request answers.
    busy.value = true
    vm.gblList { ok, msg ->
        busy.value = false
        // On success msg holds the list JSON and the error text is cleared; on failure msg becomes
        // the error text and entries keep their old value.
        if (ok) { error.value = ""; entries.value = BackendV564.gblEntries(JSONObject(msg)) } else error.value = msg
    }
}
