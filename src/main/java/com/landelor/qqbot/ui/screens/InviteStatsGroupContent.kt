/*
 * Renders the per-group invite statistics as a list inside a caller's Column. When stats.byGroup
 * is empty it shows a muted placeholder text; otherwise it draws one InviteGroupRow per entry in
 * list order, with thin dividers between rows. Content is a ColumnScope extension, so it can only
 * be called from within a Column.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.InviteStats
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

private class InviteStatsGroupContent(
    private val stats: InviteStats,
    private val extra: ExtraColors,
) {
    @Composable
    fun ColumnScope.Content() {
        // Returning right after the placeholder keeps the placeholder from ever appearing
        // alongside rows.
        if (stats.byGroup.isEmpty()) {
            Text("暂无按群统计数据", modifier = Modifier.padding(vertical = 12.dp), color = extra.muted, style = AppTextStyles.bodyMedium)
            return
        }
        stats.byGroup.forEachIndexed { i, g ->
            if (i > 0) {
                // A divider goes only before rows after the first, so n groups give n-1 lines; 3
                // groups give 2.
                Box(Modifier.fillMaxWidth().height(1.dp).background(extra.outlineSoft))
            }
            InviteGroupRow(g)
        }
    }
}
