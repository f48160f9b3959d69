package com.landelor.qqbot.ui.components

import androidx.compose.ui.unit.dp

/**
 * Spacing scale from largest to smallest: 20dp screen padding down to 8dp inner gap.
 */
object AppDimens {
    val ScreenPadding = 20.dp
    val CardGap = 16.dp
    val ItemGap = 12.dp
    val InnerGap = 8.dp
}
