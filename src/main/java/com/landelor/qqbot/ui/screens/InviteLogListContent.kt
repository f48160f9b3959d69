/*
 * Renders the join-log section of an InviteStats inside the caller's Column. It is limited to the
 * first 50 entries of logs, taken in list order. An empty slice shows a muted placeholder;
 * otherwise each entry becomes an InviteLogRow with a 1dp soft-outline divider between neighbours,
 * the same layout as the inviter list.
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

@Composable
internal fun ColumnScope.InviteLogListContent(
    s: InviteStats,
    extra: ExtraColors,
) {
    // Only the first 50 log entries are shown.
    val recent = s.logs.take(50)
    // Checking the capped slice is the same as checking logs, because take(50) of an empty list is
    // empty.
    if (recent.isEmpty()) {
        Text(
            "暂无入群记录",
            style = AppTextStyles.bodyMedium,
            color = extra.muted,
            modifier = Modifier.padding(vertical = 12.dp),
        )
    } else {
        // Every row except the first gets a divider above it, so a full 50-entry slice draws 49
        // dividers.
        recent.forEachIndexed { i, log ->
            if (i > 0) Box(
                modifier = Modifier.fillMaxWidth()
                    .height(1.dp)
                    .background(extra.outlineSoft),
            )
            // Unlike the inviter rows, no position number is passed, so log rows are unranked.
            InviteLogRow(log)
        }
    }
}
