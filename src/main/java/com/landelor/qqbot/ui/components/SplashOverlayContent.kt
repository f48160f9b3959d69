/*
 * Draws the splash ad layer inside a BoxWithConstraints. The bitmap at index p fills the whole
 * box, cropped and centered. When no bitmap exists at that index, two faint white circles sit at
 * opposite corners instead.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * 广告图层 Content：
 * 按序号取广告图作全屏底图（ContentScale.Crop）；无图时用半透明圆形装饰占位。
 */
@Composable
internal fun BoxWithConstraintsScope.SplashOverlayContent(bitmaps: List<ImageBitmap>, p: Int) {
    // getOrNull yields null for an empty list or for any index outside 0..size-1, such as p = 3
    // with three bitmaps. That selects the placeholder branch instead of throwing.
    val bmp = bitmaps.getOrNull(p)
    when {
        bmp != null -> Image(
            bitmap = bmp, contentDescription = "开屏广告",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop, alignment = Alignment.Center,
        )
        else -> {
            // A 210dp circle is anchored top-end and shifted 54dp right and 60dp up, so part of it
            // lies past the corner. It is white at 8% alpha.
            Box(
                Modifier.align(Alignment.TopEnd).offset(x = 54.dp, y = (-60).dp)
                    .size(210.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.08f))
            )
            // A 190dp circle sits at bottom-start, shifted 60dp left and 90dp down, at 6% alpha.
            Box(
                Modifier.align(Alignment.BottomStart).offset(x = (-60).dp, y = 90.dp)
                    .size(190.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.06f))
            )
        }
    }
}
