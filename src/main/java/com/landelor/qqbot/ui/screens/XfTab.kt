/*
 * Holds one tab's key, display label and icon as value-compared data.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class XfTab(
    val key: String,
    val label: String,
    val icon: ImageVector
)
