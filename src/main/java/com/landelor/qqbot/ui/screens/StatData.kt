package com.landelor.qqbot.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private, so it can only be used inside this file.
 */
private data class StatData(
    val label: String,
    val value: String,
    val icon: ImageVector,
    val tint: Color
)
