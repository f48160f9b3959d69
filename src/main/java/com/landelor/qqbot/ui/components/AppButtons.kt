/*
 * Shared Material 3 button, chip and progress-bar composables drawn from the app theme's shapes,
 * text styles and extra colors. PrimaryActionButton is the base full-width button, and
 * PrimaryButton forwards to it with only text, click and enabled. Several parameters are alternate
 * spellings of others. Each composable merges them first (any of three loading flags, label over
 * text, the first non-null color alias) and then renders from the merged values only. No state is
 * held, so every look follows from the arguments and the current theme on each recomposition.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * 整行主按钮。加载中显示转圈并不可点；busy / isLoading 是调用处对 loading 的另一种写法，
 * label 是对 text 的另一种写法。
 */
@Composable
fun PrimaryActionButton(
    text: String = "",
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    busy: Boolean = false,
    isLoading: Boolean = false,
    label: String? = null,
    icon: (@Composable () -> Unit)? = null
) {
    // Any one of the three flags turns on the spinner. For example, busy = true with loading =
    // false still spins, and through the next argument it disables the button even when enabled is
    // true.
    val spinning = loading || busy || isLoading
    Button(
        onClick = onClick,
        enabled = enabled && !spinning,
        shape = AppShapes.button,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
    ) {
        // The spinner takes the icon's slot, so an icon passed together with a true loading flag
        // is not drawn until loading ends.
        if (spinning) {
            // The spinner color follows the button's content color, so it matches the label, which
            // is drawn in the disabled tint because the button is disabled while spinning.
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
            Spacer(Modifier.width(8.dp))
        } else if (icon != null) {
            icon()
            Spacer(Modifier.width(8.dp))
        }
        // A non-null label is shown instead of text.
        Text(label ?: text, style = AppTextStyles.titleMedium)
    }
}

/** 主按钮的简写。 */
@Composable
fun PrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    // The positional call fills text and onClick. enabled has to be named because the base
    // signature puts modifier before it.
    PrimaryActionButton(text, onClick, enabled = enabled)
}

/**
 * 状态胶囊：color 作底色与字色。label / tone / accent / tint 是调用处对 text 与 color 的另一种
 * 写法，showDot 同 dot，bordered / emphasized 同 outlined；filled 时实色底白字。
 */
@Composable
fun StatusChip(
    text: String = "",
    color: Color = MaterialTheme.colorScheme.primary,
    modifier: Modifier = Modifier,
    dot: Boolean = false,
    outlined: Boolean = false,
    filled: Boolean = false,
    label: String? = null,
    tone: Color? = null,
    accent: Color? = null,
    tint: Color? = null,
    showDot: Boolean = false,
    bordered: Boolean = false,
    emphasized: Boolean = false
) {
    // The color aliases are checked in the order tone, accent, tint, then color, so tone wins when
    // several are given.
    val c = tone ?: accent ?: tint ?: color
    // Any one of the three border flags draws the outline.
    val border = outlined || bordered || emphasized
    // Unfilled chips use c at 14% alpha for the background and full c for text and dot. Filled
    // chips use solid c with white text and dot. The 45% alpha border is added through then(), so
    // an unbordered chip keeps the plain modifier chain.
    Row(
        modifier = modifier
            .clip(AppShapes.chip)
            .background(if (filled) c else c.copy(alpha = 0.14f))
            .then(if (border) Modifier.border(1.dp, c.copy(alpha = 0.45f), AppShapes.chip) else Modifier)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // dot and showDot are interchangeable, and either one adds a 6 dp dot and a 5 dp gap
        // before the text.
        if (dot || showDot) {
            Box(
                Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(if (filled) Color.White else c)
            )
            Spacer(Modifier.width(5.dp))
        }
        // maxLines = 1 keeps the chip one line tall, and longer text is clipped rather than
        // wrapped.
        Text(label ?: text, color = if (filled) Color.White else c, style = AppTextStyles.label, maxLines = 1)
    }
}

/** 单选胶囊：选中时主色实底。label 是调用处对 text 的另一种写法。 */
@Composable
fun SelectableChip(
    text: String = "",
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    label: String? = null
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // selectable() adds selection semantics along with the click. It sits after clip and before
    // padding, so the whole padded area responds and the ripple stays inside the chip shape.
    Box(
        modifier = modifier
            .clip(AppShapes.chip)
            .background(if (selected) cs.primary else cs.surface)
            .border(1.dp, if (selected) cs.primary else extra.outline, AppShapes.chip)
            .selectable(selected = selected, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        // The text color flips with the background: onPrimary on the primary fill, onSurface
        // otherwise.
        Text(label ?: text, color = if (selected) cs.onPrimary else cs.onSurface, style = AppTextStyles.label, maxLines = 1)
    }
}

/** 进度条：progress 取 0..1，超出部分截断。 */
@Composable
fun AppProgressBar(progress: Float, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The outer 8 dp track uses surfaceVariant, and the inner box fills a fraction of its width.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(AppShapes.chip)
            .background(cs.surfaceVariant)
    ) {
        // progress is clamped first, so 1.4 draws a full bar and -0.2 an empty one. A value of
        // 0.35 fills 35% of the track width with the brandCyan-to-primary gradient.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth(progress.coerceIn(0f, 1f))
                .clip(AppShapes.chip)
                .background(Brush.horizontalGradient(listOf(extra.brandCyan, cs.primary)))
        )
    }
}
