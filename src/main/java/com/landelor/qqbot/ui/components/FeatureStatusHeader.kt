/*
 * Draws a full-width header card for a feature page, with an emoji tile, a title block and an
 * on/off status pill, plus an optional master switch. The caller owns the enabled state. This
 * composable only reads it and reports switch changes through onToggle, so the header changes only
 * after the caller recomposes it with a new enabled value. The tint colours the card gradient,
 * border and detail line, while the pill's colour depends only on enabled.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * 功能页头：`emoji + 标题 + 副栏(+detail) + 「已启用 / 已停用」状态胶囊`，可选总开关。
 */
@Composable
fun FeatureStatusHeader(
    title: String,
    subtitle: String,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    emoji: String = "⚙️",
    tint: Color = MaterialTheme.colorScheme.primary,
    detail: String? = null,
    showSwitch: Boolean = false,
    busy: Boolean = false,
    onToggle: (Boolean) -> Unit = {},
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val shape = AppShapes.card
    // stateColor drives the pill's fill, border, dot and label together: true picks extra.success
    // and false picks extra.muted.
    val stateColor = if (enabled) extra.success else extra.muted
    // The gradient fades the tint from 16% to 3% alpha. clip comes before background so the
    // gradient is cut to the card shape, and padding comes last so content sits inside the border.
    Box(
        modifier =
            modifier
                .fillMaxWidth()
                .clip(shape)
                .background(
                    Brush.linearGradient(
                        listOf(
                            tint.copy(alpha = 0.16f),
                            tint.copy(alpha = 0.03f),
                        ),
                    ),
                )
                .border(1.dp, tint.copy(alpha = 0.22f), shape)
                .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            EmojiTile(emoji = emoji, tint = tint, size = 48.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives this column the width left over by the tile and the status column,
            // so a long title truncates at one line instead of pushing the pill out.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = cs.onSurface, maxLines = 1, style = AppTextStyles.titleLarge)
                Spacer(Modifier.height(4.dp))
                Text(subtitle, color = extra.muted, maxLines = 2, style = AppTextStyles.labelRegular)
                // Null and blank detail are both skipped together with their spacer, so a value
                // like "  " leaves no empty gap.
                if (!detail.isNullOrBlank()) {
                    Spacer(Modifier.height(4.dp))
                    Text(detail, color = tint, maxLines = 1, style = AppTextStyles.labelRegular)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The chip uses 14% and 28% alpha of stateColor for its fill and border, a lighter
                // version of the same colour as its dot and label.
                Row(
                    modifier =
                        Modifier
                            .clip(AppShapes.chip)
                            .background(stateColor.copy(alpha = 0.14f))
                            .border(1.dp, stateColor.copy(alpha = 0.28f), AppShapes.chip)
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier =
                            Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(stateColor),
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (enabled) "已启用" else "已停用",
                        color = stateColor,
                        style = AppTextStyles.label,
                    )
                }
                // When shown, the switch's checked value mirrors enabled, and onToggle receives
                // the requested new value. A busy value of true disables it, so a second toggle
                // can't start while the caller's work is still running.
                if (showSwitch) {
                    Spacer(Modifier.height(6.dp))
                    // heightIn(min = 44.dp) enlarges the touch area, and the semantics block gives
                    // accessibility services a label because the switch has no visible text.
                    Switch(
                        checked = enabled,
                        onCheckedChange = onToggle,
                        modifier =
                            Modifier
                                .heightIn(min = 44.dp)
                                .semantics { contentDescription = "功能总开关" },
                        enabled = !busy,
                    )
                }
            }
        }
    }
}
