/*
 * Stores theme colors and an InviteStats value and exposes a composable invoke extension on
 * ColumnScope, so a caller draws the card body by invoking the instance inside a Column.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.theme.ExtraColors

// Card body: period counts on top, a divider, then rejoin/inviter/group counts below.
private data class InviteStatsContent(
    private val extra: ExtraColors,
    private val s: com.landelor.qqbot.data.InviteStats,
) {
    /**
     * Because this extends ColumnScope, it must run inside a Column, which stacks the rows,
     * spacers and divider in order.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // Each weight(1f) gives a cell an equal third of the row width, whatever its label or
            // number length.
            InviteMiniStat("今日", s.today, Modifier.weight(1f))
            InviteMiniStat("本周", s.week, Modifier.weight(1f))
            InviteMiniStat("本月", s.month, Modifier.weight(1f))
        }
        // The matching 14.dp spacers above and below keep the divider centred between the rows.
        Spacer(Modifier.height(14.dp))
        // This 1.dp-tall, full-width Box filled with outlineSoft draws the divider line.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(extra.outlineSoft)
        )
        Spacer(Modifier.height(14.dp))
        androidx.compose.foundation.layout.Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // These cells use the same weighting as the top row, so the columns line up
            // vertically.
            InviteMiniStat("重新入群", s.rejoin, Modifier.weight(1f))
            InviteMiniStat("邀请人", s.inviters, Modifier.weight(1f))
            InviteMiniStat("涉及群", s.groupCount, Modifier.weight(1f))
        }
    }
}
