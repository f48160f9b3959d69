/*
 * Card and tile composables built on the app theme's shapes and extra colors: a plain bordered
 * card, a gradient card, and small emoji, stat and quick-action tiles. heroBrush supplies the
 * gradient that GradientCard paints, and FeatureQuickItem nests EmojiTile at 40 dp. Tints are
 * applied at low alpha (8 to 18 percent) for backgrounds and borders and at full strength for
 * icons and values, so one tint color drives a whole tile. Nothing keeps state, and each call
 * draws only from its arguments and the current theme.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** hero 渐变：左上到右下，按给定色序铺开。 */
fun heroBrush(colors: List<Color>): Brush = Brush.linearGradient(colors)

/**
 * 通用卡片：表面色底、细描边、内边距。padding / color / container / background 是调用处对
 * contentPadding 与 containerColor 的另一种写法。
 */
@Composable
fun AppCard(
    modifier: Modifier = Modifier,
    shape: Shape = AppShapes.card,
    containerColor: Color = MaterialTheme.colorScheme.surface,
    contentPadding: PaddingValues = PaddingValues(18.dp),
    padding: PaddingValues? = null,
    color: Color? = null,
    container: Color? = null,
    background: Color? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    val extra = LocalExtraColors.current
    // The background takes the first non-null of color, container, background, then
    // containerColor, and padding overrides contentPadding the same way. Clipping comes before
    // background and border so both follow the shape's corners.
    Column(
        modifier = modifier
            .clip(shape)
            .background(color ?: container ?: background ?: containerColor)
            .border(1.dp, extra.outline, shape)
            .padding(padding ?: contentPadding),
        content = content
    )
}

/** 渐变卡：hero 渐变底，内容默认白字。 */
@Composable
fun GradientCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val extra = LocalExtraColors.current
    // White is provided as LocalContentColor, so Text and Icon inside default to white over the
    // gradient. Children that pass an explicit color still override it.
    CompositionLocalProvider(LocalContentColor provides Color.White) {
        Column(
            modifier = modifier
                .clip(AppShapes.card)
                .background(heroBrush(extra.heroColors))
                .padding(20.dp),
            content = content
        )
    }
}

/** 功能入口的 emoji 小方块：tint 浅底。 */
@Composable
fun EmojiTile(emoji: String, tint: Color, size: Dp = 44.dp) {
    Box(
        modifier = Modifier
            .size(size)
            .clip(AppShapes.iconTile)
            .background(tint.copy(alpha = 0.14f)),
        contentAlignment = Alignment.Center
    ) {
        // The emoji font size scales with the tile. The default 44 dp gives 19.8 sp, and the 40 dp
        // used by FeatureQuickItem gives 18 sp.
        Text(emoji, fontSize = (size.value * 0.45f).sp)
    }
}

/** 数字统计小卡：图标、数值、标签。 */
@Composable
fun StatTile(label: String, value: String, icon: ImageVector, tint: Color, modifier: Modifier = Modifier) {
    val extra = LocalExtraColors.current
    Column(
        modifier = modifier
            .clip(AppShapes.cardSmall)
            .background(tint.copy(alpha = 0.08f))
            .border(1.dp, tint.copy(alpha = 0.18f), AppShapes.cardSmall)
            .padding(12.dp)
    ) {
        // This is a 28 dp circle at 16% of tint behind the 16 dp icon.
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center
        ) {
            // contentDescription is null, so accessibility services treat the icon as decorative,
            // and the value and label text carry the meaning.
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = tint)
        }
        Spacer(Modifier.height(8.dp))
        Text(value, color = tint, style = AppTextStyles.numberMedium, maxLines = 1)
        // Only the label ellipsizes; the value line above is simply cut at one line.
        Text(label, color = extra.muted, style = AppTextStyles.labelRegular, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** 快捷操作入口：emoji 方块 + 标题；selected 时描边用 iconTint。 */
@Composable
fun FeatureQuickItem(
    title: String,
    emoji: String,
    iconTint: Color,
    selected: Boolean = false,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The border switches to iconTint when selected. clickable sits after clip, so the ripple
    // keeps the rounded shape, and before padding, so the padded area is tappable too.
    Column(
        modifier = modifier
            .clip(AppShapes.cardSmall)
            .background(cs.surface)
            .border(1.dp, if (selected) iconTint else extra.outline, AppShapes.cardSmall)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        EmojiTile(emoji = emoji, tint = iconTint, size = 40.dp)
        Spacer(Modifier.height(8.dp))
        Text(title, color = cs.onSurface, style = AppTextStyles.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
