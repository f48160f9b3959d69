/*
 * Draws a small bar chart of recent invite counts inside a caller's Column. Only the final 14
 * trend points are used. When there are none, a muted placeholder is shown instead. Otherwise each
 * point gets an equal-width column holding a bar, scaled against the largest count, over a short
 * date label, and all bars share one bottom baseline.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.InviteStats
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import kotlin.math.max

private class InviteStatsTrendContent(
    private val stats: InviteStats,
    private val extra: ExtraColors,
    private val cs: ColorScheme,
) {
    @Composable
    fun ColumnScope.Content() {
        // takeLast keeps the final 14 entries in list order, or every entry when there are fewer.
        val trend = stats.trend.takeLast(14)
        if (trend.isEmpty()) {
            Text("暂无趋势数据", modifier = Modifier.padding(vertical = 12.dp), color = extra.muted, style = AppTextStyles.bodyMedium)
            return
        }

        // 柱状图
        val maxCount = trend.maxOf { it.count }.coerceAtLeast(1)
        // The largest count maps to a 120 dp bar. Because maxCount is floored at 1, all-zero
        // counts divide by 1 rather than 0.
        val chartHeight = 120f
        // The 150 dp minimum height leaves room for a full 120 dp bar plus the 4 dp gap and the
        // label. Bottom alignment lines the labels up on one row.
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 150.dp),
            verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            trend.forEach { point ->
                val h = (point.count.toFloat() / maxCount) * chartHeight
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Bar height is count / maxCount * 120. With counts 5 and 20, maxCount is 20
                    // and the 5 bar is 30 dp tall. Heights are clamped to at least 4 dp, so a zero
                    // count still shows a stub.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(max(4f, h).dp)
                            .clip(AppShapes.chip)
                            .background(cs.primary),
                    )
                    Spacer(Modifier.height(4.dp))
                    // Only the last five characters of each date string are shown, and maxLines =
                    // 1 stops the label from wrapping in narrow columns.
                    Text(point.date.takeLast(5), color = extra.muted, maxLines = 1, style = AppTextStyles.labelRegular)
                }
            }
        }
    }
}
