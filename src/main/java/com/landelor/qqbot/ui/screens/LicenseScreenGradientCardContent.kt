/*
 * Fills a license overview card: a title row with a group-count chip, then a row of four counters
 * from LicenseSummary. It holds no state. The group list is read only for its size. Because of the
 * BoxScope receiver, callers must invoke it inside a Box, and the white text relies on their
 * background.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.LicenseGroup
import com.landelor.qqbot.data.LicenseSummary
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles

@Composable
internal fun BoxScope.LicenseScreenGradientCardContent(
    list: List<LicenseGroup>,
    summary: LicenseSummary,
) {
    Column(modifier = Modifier.padding(20.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives this text column all the width the chip leaves, which keeps the chip
            // at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text("群授权总览", color = Color.White, style = AppTextStyles.titleLarge)
                Spacer(Modifier.height(4.dp))
                // ifBlank swaps in a default subtitle when label is empty or only whitespace.
                Text(
                    summary.label.ifBlank { "按群授权" },
                    color = Color.White.copy(alpha = 0.78f),
                    style = AppTextStyles.bodyMedium,
                )
            }
            StatusChip("${list.size} 个群", Color.White, emphasized = true)
        }
        Spacer(Modifier.height(18.dp))
        // Each stat has weight 1f, so the four share the width equally, a quarter each.
        Row(
            modifier = Modifier.fillMaxWidth(),
        ) {
            LicenseHeroStat("生效", summary.activeCount.toString(), modifier = Modifier.weight(1f))
            LicenseHeroStat("即将到期", summary.soonCount.toString(), modifier = Modifier.weight(1f))
            LicenseHeroStat("已到期", summary.expiredCount.toString(), modifier = Modifier.weight(1f))
            LicenseHeroStat("永久", summary.permanentCount.toString(), modifier = Modifier.weight(1f))
        }
    }
}
