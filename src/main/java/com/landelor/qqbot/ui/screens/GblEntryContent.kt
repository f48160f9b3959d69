/*
 * Renders one entry as a row with a title built from the entry's qq and groupNo and a status chip
 * coloured by its state label.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.landelor.qqbot.data.GblEntryInfo
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

@Composable
private fun ColumnScope.GblEntryContent(info: GblEntryInfo, colors: ExtraColors, scheme: ColorScheme) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight lets the title column take the leftover width, which pushes the chip to the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            // Blank parts are dropped first so no stray separator appears; "123" and "" give
            // "123", while "123" and "45" give "123 · 45".
            val entryTitle = listOf(info.qq, info.groupNo).filter { it.isNotBlank() }.joinToString(" · ")
            Text(entryTitle.ifBlank { "条目" }, color = scheme.onSurface, style = AppTextStyles.bodyMedium)
        }
        StatusChip(
            info.stateLabel,
            if (info.stateLabel == "已生效") colors.success else colors.muted
        )
    }
}
