/*
 * Builds reusable dashboard cards in Compose. A private surface helper clips to a rounded shape,
 * paints a diagonal tint-to-surface gradient and border, draws two decorative circles, then the
 * caller's content. An icon badge and a pill-shaped action button are the other shared parts. The
 * three public cards pick a tint from their inputs and lay out badge, text column and action
 * inside that surface. Nothing is remembered between recompositions: every value comes from
 * parameters, MaterialTheme.colorScheme and LocalExtraColors.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * The same shape is passed to clip and border, so the border traces the clipped outline exactly.
 */
private val PremiumShape = RoundedCornerShape(22.dp)
/**
 * A radius far larger than any height used here is clamped by the shape, so both ends become full
 * semicircles at any height.
 */
private val PillShape = RoundedCornerShape(999.dp)

/**
 * Clipping comes before background so the gradient is cut to the corners. An infinite end offset
 * makes the brush span the whole box diagonally, fading from 15% tint through 6% tint to the plain
 * surface colour at the bottom-right.
 */
@Composable
private fun PremiumSurface(
    modifier: Modifier = Modifier,
    tint: Color,
    content: @Composable BoxScope.() -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Box(
        modifier = modifier
            .clip(PremiumShape)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        tint.copy(alpha = 0.15f),
                        tint.copy(alpha = 0.06f),
                        cs.surface
                    ),
                    start = Offset.Zero,
                    end = Offset(Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY)
                )
            )
            .border(1.dp, tint.copy(alpha = 0.18f), PremiumShape)
    ) {
        // This circle is pushed 32dp right and 36dp up past the top-end corner, and the outer clip
        // trims it. Only about 88dp by 84dp of the 120dp circle shows, as a soft corner blob.
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 32.dp, y = (-36).dp)
                .size(120.dp)
                .clip(CircleShape)
                .background(tint.copy(alpha = 0.11f))
        )
        // This circle always uses brandCyan, whatever the tint. Offset 30dp left and 34dp down, it
        // leaves roughly 56dp by 52dp of its 86dp visible.
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset(x = (-30).dp, y = 34.dp)
                .size(86.dp)
                .clip(CircleShape)
                .background(extra.brandCyan.copy(alpha = 0.08f))
        )
        // Content is emitted after both circles, so it draws on top of them.
        content()
    }
}

/**
 * The icon is sized at 48% of the badge: 23.04dp in the default 48dp badge, 21.12dp in the 44dp
 * badges used below. Its null content description marks it as decorative.
 */
@Composable
private fun PremiumIconBadge(
    icon: ImageVector,
    tint: Color,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(16.dp))
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        tint,
                        tint.copy(alpha = 0.72f)
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(size * 0.48f),
            tint = Color.White
        )
    }
}

@Composable
private fun PremiumAction(
    text: String,
    onClick: () -> Unit,
    tint: Color,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    icon: ImageVector? = null
) {
    // The clip comes before clickable so the ripple stays inside the pill. Padding comes after
    // clickable, so the padded area also takes taps. When enabled is false, clicks are ignored but
    // colours stay the same.
    Box(
        modifier = modifier
            .heightIn(min = 40.dp)
            .clip(PillShape)
            .background(tint.copy(alpha = 0.13f))
            .border(1.dp, tint.copy(alpha = 0.20f), PillShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The spacer is added only with an icon, so text-only actions have no leading gap.
            if (icon != null) {
                Icon(icon, null, modifier = Modifier.size(15.dp), tint = tint)
                Spacer(Modifier.width(5.dp))
            }
            Text(
                text = text,
                color = tint,
                style = AppTextStyles.label
            )
        }
    }
}
/** 可复用的渐变功能开启进度卡 */
@Composable
fun FeatureProgressCard(enabledCount: Int, total: Int, percent: Int, progress: Float, modifier: Modifier = Modifier) {
    // The counts drive the header texts and status dot, while progress drives the bar and footer.
    // Percent is displayed as given, so the caller must keep all four values consistent.
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The clamp means enabledCount above total (for example 12 of 10) counts as nothing pending,
    // and the card shows the success state instead of a negative number.
    val disabledCount = (total - enabledCount).coerceAtLeast(0)
    val stateColor = if (disabledCount == 0) extra.success else extra.warning

    PremiumSurface(
        modifier = modifier
            .fillMaxWidth(),
        tint = cs.primary
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PremiumIconBadge(icon = Icons.Default.Bolt, tint = cs.primary)
                Spacer(Modifier.width(14.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "已启用 $enabledCount / $total 项功能",
                        color = cs.onSurface,
                        style = AppTextStyles.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.height(4.dp))
                    // The subtitle swaps between an all-enabled line and a pending count, trimmed
                    // to one line with an ellipsis.
                    Text(
                        text = if (disabledCount == 0) "全部功能已开启 · 按群独立生效" else "$disabledCount 项待开启 · 配置按群独立生效",
                        color = extra.muted,
                        style = AppTextStyles.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Spacer(Modifier.width(10.dp))
                // The right column stacks a coloured status dot and label above the large
                // percentage. It takes only the width it needs, after the weighted text column.
                Column(horizontalAlignment = Alignment.End) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(stateColor)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(
                            text = if (disabledCount == 0) "全部已启用" else "$disabledCount 项待开启",
                            color = stateColor,
                            style = AppTextStyles.label,
                            maxLines = 1
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "$percent%",
                        color = cs.primary,
                        style = AppTextStyles.numberMedium
                    )
                }
            }
            Spacer(Modifier.height(18.dp))
            // The track is a full-width 10dp pill. The gradient fill inside it is a fraction of
            // that width.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(10.dp)
                    .clip(PillShape)
                    .background(cs.surfaceVariant)
            ) {
                // Progress is clamped before it becomes a width fraction: 1.3 fills the track, and
                // -0.2 gives an empty bar. A clamped 0.5 fills exactly half.
                Box(
                    modifier = Modifier
                        .fillMaxHeight()
                        .fillMaxWidth(progress.coerceIn(0f, 1f))
                        .clip(PillShape)
                        .background(
                            Brush.horizontalGradient(
                                colors = listOf(extra.brandCyan, cs.primary, extra.accentPurple)
                            )
                        )
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Text("功能开启进度", color = extra.muted, style = AppTextStyles.labelRegular)
                Spacer(Modifier.weight(1f))
                // This footer checks only progress, not the counts, so it reads "all ready" only
                // once progress reaches 1.
                Text(
                    text = if (progress >= 1f) "全部就绪" else "继续完善配置",
                    color = if (progress >= 1f) extra.success else cs.primary,
                    style = AppTextStyles.labelRegular
                )
            }
        }
    }
}

/**
 * The card is tinted with accentPurple, and its default title and message can be overridden. The
 * refresh action uses the primary colour instead, so it stands out from the card tint.
 */
@Composable
fun ConfigNoticeCard(
    onRefresh: () -> Unit,
    busy: Boolean,
    modifier: Modifier = Modifier,
    title: String = "配置说明",
    message: String = "配置保存在服务器，按群独立生效"
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    PremiumSurface(
        modifier = modifier.fillMaxWidth(),
        tint = extra.accentPurple
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            PremiumIconBadge(
                icon = Icons.Default.Info,
                tint = extra.accentPurple,
                size = 44.dp
            )
            Spacer(Modifier.width(13.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = cs.onSurface, style = AppTextStyles.titleMedium)
                Spacer(Modifier.height(3.dp))
                // The message may wrap to two lines before it is cut with an ellipsis, unlike the
                // single-line texts in the other cards.
                Text(
                    message,
                    color = extra.muted,
                    style = AppTextStyles.labelRegular,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(10.dp))
            // While busy, the action is disabled and its label changes, so repeated taps during a
            // sync never call onRefresh again.
            PremiumAction(
                text = if (busy) "同步中" else "刷新",
                onClick = onRefresh,
                enabled = !busy,
                icon = Icons.Default.Refresh,
                tint = cs.primary
            )
        }
    }
}

@Composable
fun LicenseAlertCard(
    expiringCount: Int,
    expiredCount: Int,
    onDetails: () -> Unit,
    modifier: Modifier = Modifier
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Any positive count raises the alert. Zero or negative counts leave the card in its normal
    // state.
    val alert = expiringCount > 0 || expiredCount > 0
    // Expired outranks expiring. With 3 expiring and 1 expired, the tint is danger, and the title
    // and subtitle mention only the expired group. With 3 expiring and 0 expired, the tint is
    // warning.
    val tint = when {
        expiredCount > 0 -> extra.danger
        alert -> extra.warning
        else -> extra.success
    }
    PremiumSurface(
        modifier = modifier
            .fillMaxWidth(),
        tint = tint
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The badge switches to a warning icon whenever either count is positive, while its
            // colour follows the three-way tint above.
            PremiumIconBadge(
                icon = if (alert) Icons.Default.WarningAmber else Icons.Default.VerifiedUser,
                tint = tint,
                size = 44.dp
            )
            Spacer(Modifier.width(13.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    when {
                        expiredCount > 0 -> "$expiredCount 个群授权已到期"
                        // The seven-day window is fixed text only. The card receives expiringCount
                        // already counted and does no date logic of its own.
                        expiringCount > 0 -> "$expiringCount 个群将在 7 天内到期"
                        else -> "授权状态正常"
                    },
                    color = cs.onSurface,
                    style = AppTextStyles.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(Modifier.height(3.dp))
                Text(
                    text = when {
                        expiredCount > 0 -> "立即续费恢复服务，避免群功能中断"
                        expiringCount > 0 -> "及时续费，避免群功能中断"
                        else -> "所有群授权均在有效期内"
                    },
                    color = extra.muted,
                    style = AppTextStyles.labelRegular,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Spacer(Modifier.width(10.dp))
            // This action is always enabled and always calls onDetails. Only its label and tint
            // change with the alert state.
            PremiumAction(
                text = if (alert) "去续费" else "详情",
                onClick = onDetails,
                icon = Icons.Default.ArrowForward,
                tint = tint
            )
        }
    }
}
