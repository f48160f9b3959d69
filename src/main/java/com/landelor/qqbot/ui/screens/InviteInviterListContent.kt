/*
 * Renders the per-inviter section of an InviteStats inside the caller's Column. If byInviter is
 * empty it shows a muted placeholder; otherwise it draws one InviteInviterRow per entry, in list
 * order, with 1dp soft-outline dividers between rows.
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
internal fun ColumnScope.InviteInviterListContent(
    s: InviteStats,
    extra: ExtraColors,
) {
    // The placeholder gets vertical padding, so an empty section still takes up some space.
    if (s.byInviter.isEmpty()) {
        Text(
            "暂无邀请人数据",
            style = AppTextStyles.bodyMedium,
            color = extra.muted,
            modifier = Modifier.padding(vertical = 12.dp),
        )
    } else {
        // A divider is drawn only before rows after the first, so three inviters give two dividers
        // and none at the top or bottom.
        s.byInviter.forEachIndexed { i, v ->
            if (i > 0) Box(
                modifier = Modifier.fillMaxWidth()
                    .height(1.dp)
                    .background(extra.outlineSoft),
            )
            // The rank is 1-based (index 0 becomes 1) and follows byInviter's own order, since
            // nothing is sorted here.
            InviteInviterRow(i + 1, v)
        }
    }
}
