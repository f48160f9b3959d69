package com.landelor.qqbot.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** 仪表盘统计格：标签、数值、图标与色调。 */
internal data class StatData(
    val label: String,
    val value: String,
    val icon: ImageVector,
    val tint: Color
)
