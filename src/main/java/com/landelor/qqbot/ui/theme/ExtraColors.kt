package com.landelor.qqbot.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Colors outside the Material scheme, provided through LocalExtraColors by QQBotTheme.
 */
data class ExtraColors(
    val brandCyan: Color,
    val accentPurple: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
    val muted: Color,
    val outlineSoft: Color,
    val surfaceVariant: Color,
    val heroColors: List<Color>
)
