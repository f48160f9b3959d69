/*
 * Lists the status entries of the live overview, or a hint line when there are none. Because
 * overview.value is read during composition, the list is redrawn whenever the overview state
 * changes.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

private class LiveScreenStatusContent(
    private val extra: ExtraColors,
    private val overview: MutableState<LiveOverviewInfo>,
    private val cs: ColorScheme
) {
    @Composable
    fun ColumnScope.Content() {
        if (overview.value.status.isEmpty()) {
            Text(
                "暂无授权记录，可用 LV- 卡密或在管理端开通",
                color = extra.muted,
                style = AppTextStyles.bodyMedium
            )
        } else {
            // Draws one LiveStatusRow per entry, in list order, each given the same color sets.
            for (s in overview.value.status) {
                LiveStatusRow(s, extra, cs)
            }
        }
    }
}
