/*
 * Text-row composables for section labels, card headings and key/value lines, all using the app's
 * text styles with the muted extra color for secondary text. InfoRow is KeyValueRow with 6 dp
 * vertical padding instead of 8 dp and the default value color.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 页面分组小标题；title 是调用处对 text 的另一种写法。 */
@Composable
fun PageSectionLabel(text: String = "", modifier: Modifier = Modifier, title: String? = null) {
    // title, when non-null, is shown instead of text. The start and bottom insets are appended
    // after the caller's modifier, so they sit inside it.
    Text(
        title ?: text,
        color = LocalExtraColors.current.muted,
        style = AppTextStyles.label,
        modifier = modifier.padding(start = 4.dp, bottom = 8.dp)
    )
}

/** 卡片内的区块标题，可带一行说明。 */
@Composable
fun SectionTitle(title: String, subtitle: String? = null) {
    Column(Modifier.padding(bottom = 10.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleMedium)
        // isNullOrBlank skips null and whitespace-only subtitles, along with their 2 dp spacer.
        if (!subtitle.isNullOrBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = LocalExtraColors.current.muted, style = AppTextStyles.labelRegular)
        }
    }
}

/** 左标签、右数值的一行。 */
@Composable
fun InfoRow(label: String, value: String) {
    KeyValueRow(label = label, value = value, paddingV = 6.dp)
}

/** 键值行：valueColor 缺省为正文色，paddingV 为上下内边距。 */
@Composable
fun KeyValueRow(label: String, value: String, valueColor: Color? = null, paddingV: Dp = 8.dp) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = paddingV),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = LocalExtraColors.current.muted, style = AppTextStyles.bodyMedium)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the value all the width left after the label and the 12 dp gap, and
        // TextAlign.End pushes it to the right edge. A long value wraps within that space while
        // the label keeps its natural width.
        Text(
            value,
            color = valueColor ?: MaterialTheme.colorScheme.onSurface,
            style = AppTextStyles.bodyMedium,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f)
        )
    }
}
