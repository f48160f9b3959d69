/*
 * Renders the licence-card redemption logs from the shared UI state as rows inside the caller's
 * column. The class is built with the state holder and two colour sets. Its invoke is an extension
 * on ColumnScope, so it runs only within a Column's content, where its rows stack vertically.
 * Reading state.value during composition makes the list recompose when the state changes.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class LicenseCardLogs(
    private val state: State<AppUiState>,
    private val extra: ExtraColors,
    private val cs: ColorScheme
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Shows at most the 8 most recent card logs, separated by thin dividers
        state.value.cardLogs.take(8).forEachIndexed { i, log ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Passing null as the content description marks the icon as decorative for
                // accessibility services.
                Icon(
                    Icons.Default.ConfirmationNumber,
                    null,
                    Modifier.size(20.dp),
                    tint = cs.primary
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1 gives this column all leftover width, which pushes the time text to the
                // row's right edge.
                Column(Modifier.weight(1f)) {
                    Text(
                        "群 ${log.groupNo} · +${log.days} 天",
                        style = AppTextStyles.bodyMedium,
                        color = cs.onSurface
                    )
                    Text(
                        log.code,
                        style = AppTextStyles.labelRegular,
                        color = extra.muted
                    )
                }
                // Only the first ten characters of the time string are shown, and shorter strings
                // appear whole.
                Text(
                    log.time.take(10),
                    style = AppTextStyles.labelRegular,
                    color = extra.muted
                )
            }
            // Dividers go only between rows. With 10 logs the bound is 7, so indices 0 to 6 get a
            // divider and the eighth row gets none. An empty list draws nothing.
            if (i < minOf(state.value.cardLogs.size, 8) - 1) {
                Box(Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(extra.outlineSoft))
            }
        }
    }
}
