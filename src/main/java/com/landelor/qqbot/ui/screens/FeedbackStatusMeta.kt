/*
 * Holds a display label together with the color to draw it in.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.ui.graphics.Color

internal data class FeedbackStatusMeta(
  val label: String,
  val color: Color,
)
