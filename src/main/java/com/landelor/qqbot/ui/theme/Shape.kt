/*
 * Maps app shape tokens onto Material shape slots; only extraSmall and extraLarge get literal
 * radii here.
 */
package com.landelor.qqbot.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

val AppShapesScheme = Shapes(
    extraSmall = RoundedCornerShape(8.dp),
    small = AppShapes.button,
    medium = AppShapes.cardSmall,
    large = AppShapes.card,
    extraLarge = RoundedCornerShape(28.dp)
)
