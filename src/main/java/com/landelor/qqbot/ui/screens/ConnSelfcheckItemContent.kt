/*
 * Renders one backend check item into the caller's Column: a colored status dot beside the title,
 * then optional detail and fix lines. Each optional line adds its own 6dp spacer only when its
 * text is non-blank, so empty fields leave no gap.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.BackendCheckItem
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// 独立 Composable：单条自检项
@Composable
internal fun ColumnScope.ConnSelfcheckItemContent(
    item: BackendCheckItem,
    cs: ColorScheme,
    extra: ExtraColors
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // isOk is tested before isWarn, so an item flagged both ways shows the success color. An
        // item with neither flag falls through to the danger color.
        val dot = when {
            item.isOk -> extra.success
            item.isWarn -> extra.warning
            else -> extra.danger
        }

        Box(Modifier.size(10.dp).clip(CircleShape).background(dot))
        Spacer(Modifier.width(10.dp))
        // A blank title falls back to the item key, so the row still shows some text.
        Text(text = item.title.ifBlank { item.key }, color = cs.onSurface, style = AppTextStyles.titleMedium)
    }

    if (item.detail.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        Text(text = item.detail, color = cs.onSurfaceVariant, style = AppTextStyles.bodyMedium)
    }

    if (item.fix.isNotBlank()) {
        Spacer(Modifier.height(6.dp))
        // The fix text gets an advice prefix and the warning color, which sets it apart from the
        // detail line above.
        Text(text = "建议：${item.fix}", color = extra.warning, style = AppTextStyles.labelRegular)
    }
}
