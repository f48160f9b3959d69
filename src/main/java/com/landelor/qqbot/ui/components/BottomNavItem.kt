/*
 * Pairs a text label with a vector icon for one bottom navigation entry, visible only inside this
 * module.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

internal data class BottomNavItem(val label: String, val icon: ImageVector)
