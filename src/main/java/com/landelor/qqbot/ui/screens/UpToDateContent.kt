/*
 * Draws the "already up to date" block of the update screen. It shows a check icon tinted with the
 * success colour next to a title and a muted hint that points the user to the recheck button. It
 * only displays content and holds no state. All colours come from the passed ExtraColors and
 * ColorScheme.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

@Composable
internal fun ColumnScope.UpToDateContent(
    extra: ExtraColors,
    scheme: ColorScheme,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it and read the title text, which carries the same meaning.
        Icon(
            imageVector = Icons.Default.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = extra.success,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the 28dp icon and the 12dp gap, so
        // the long hint wraps inside the row instead of overflowing it.
        Column(Modifier.weight(1f)) {
            Text(
                text = "当前已是最新版本",
                style = AppTextStyles.titleMedium,
                color = scheme.onSurface,
            )
            Spacer(Modifier.height(4.dp))
            Text(
                text = "你仍可点击下方「重新检查更新」重新向服务器确认。",
                style = AppTextStyles.bodyMedium,
                color = extra.muted,
            )
        }
    }
}
