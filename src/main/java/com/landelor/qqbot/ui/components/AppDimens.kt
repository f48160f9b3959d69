/*
 * Shared dp sizes for spacing and corners; blockGap and inputRadius reuse cardGap and radius.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.ui.unit.dp

object AppDimens {
    val screenPadding = 20.dp
    val cardGap = 16.dp
    val itemGap = 12.dp
    val innerGap = 8.dp
    val blockGap = cardGap

    /** 圆角，与 AppShapes.button / field 相同（14dp）。 */
    val radius = 14.dp
    val inputRadius = radius
}
