/*
 * Holds theme colors beyond the Material scheme as one immutable value; the aliases below are
 * getters over the primary fields, so changing outline or muted changes every alias at once.
 */
package com.landelor.qqbot.ui.theme

import androidx.compose.ui.graphics.Color

data class ExtraColors(
    val brandCyan: Color,
    val accentPurple: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val muted: Color,
    val outline: Color,
    val surfaceVariant: Color,
    val heroGradient: List<Color>,
    val ink: Color,
    val textSecondary: Color
) {
    // 各页面读取的别名。
    val outlineSoft get() = outline
    val cardBorder get() = outline
    val divider get() = outline
    val line get() = outline
    val heroColors get() = heroGradient
    val mute get() = muted
    val textMuted get() = muted
    val tips get() = muted
    val warn get() = warning
    val red get() = danger
    val green get() = success
    val weChat get() = success
    val cream get() = surfaceVariant
    /**
     * Tinted backgrounds keep the base color's RGB at alpha 0.12, so they follow each theme
     * variant.
     */
    val successContainer get() = success.copy(alpha = 0.12f)
    val warningBg get() = warning.copy(alpha = 0.12f)
}
