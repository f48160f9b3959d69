/*
 * Shows a full-screen editor where the user pans and zooms a bitmap behind a fixed square window,
 * then returns the part inside the window as a 128x128 bitmap. The zoom, horizontal offset and
 * vertical offset live in three remembered state values. Pinch gestures, the slider and the reset
 * button all change that state, and the first two call clampOffsets afterwards. A Canvas draws the
 * shading and guides over the image, and the confirm button passes the current state to buildCrop,
 * which maps the square back to source pixels.
 */
package com.landelor.qqbot.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

@Composable
fun AvatarCropOverlay(
    source: Bitmap,
    onCancel: () -> Unit,
    onConfirm: (Bitmap) -> Unit,
) {
    // The zoom is a multiplier on top of baseScale, so 1 means the image just covers the square.
    // The offsets are in screen pixels, measured from the centred position.
    var scale by remember { mutableStateOf(1f) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }

    BoxWithConstraints(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.94f))) {
        val density = LocalDensity.current
        // The square is 86% of the shorter side of the screen. On a 1000px-wide portrait screen it
        // is 860px.
        val areaSize = minOf(maxWidth, maxHeight)
        val boxDp = areaSize * 0.86f
        val boxPx = with(density) { boxDp.toPx() }

        val srcW = source.width.toFloat()
        val srcH = source.height.toFloat()
        // This is the cover scale: the larger ratio makes the shorter source side exactly fill the
        // square. For an 860px square and a 1000x500 source, the ratios are 0.86 and 1.72, so it
        // picks 1.72 and the image is drawn at 1720x860.
        val baseScale = max(boxPx / srcW, boxPx / srcH)
        val minScale = 1f
        val maxScale = 4f

        // Limits each offset to half the overhang of the zoomed image past the square, so no edge
        // of the image can move inside the window. In the 1720x860 case at zoom 1, maxOffX is 430
        // and maxOffY is 0, so the image only slides sideways.
        fun clampOffsets() {
            val maxOffX = max(0f, (srcW * baseScale * scale - boxPx) / 2f)
            val maxOffY = max(0f, (srcH * baseScale * scale - boxPx) / 2f)
            offsetX = offsetX.coerceIn(-maxOffX, maxOffX)
            offsetY = offsetY.coerceIn(-maxOffY, maxOffY)
        }

        // The image is centred and clipped to the square. Its layout size is the square, so the
        // Crop scaling gives exactly baseScale, which buildCrop relies on.
        Box(Modifier.size(boxDp).align(Alignment.Center).clipToBounds()) {
            Image(
                bitmap = source.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale,
                        scaleY = scale,
                        translationX = offsetX,
                        translationY = offsetY,
                    )
                    .pointerInput(source, boxPx, baseScale) {
                        // A pinch multiplies the zoom and a drag adds to the offsets. Clamping
                        // runs after both, because zooming out shrinks the allowed offset range.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(minScale, maxScale)
                            offsetX += pan.x
                            offsetY += pan.y
                            clampOffsets()
                        }
                    },
                contentScale = ContentScale.Crop,
            )
        }

        // This canvas fills the same parent as the centred square, so centring boxPx here gives
        // the same left and top edges as the image window.
        Canvas(Modifier.fillMaxSize()) {
            val left = (size.width - boxPx) / 2f
            val top = (size.height - boxPx) / 2f
            val right = left + boxPx
            val bottom = top + boxPx
            val shade = Color(0x88000000)

            // Four rectangles darken everything outside the square without covering it. The sizes
            // are kept at zero or more in case the canvas is smaller than the square.
            drawRect(shade, topLeft = Offset(0f, 0f), size = Size(size.width, top.coerceAtLeast(0f)))
            drawRect(shade, topLeft = Offset(0f, bottom), size = Size(size.width, (size.height - bottom).coerceAtLeast(0f)))
            drawRect(shade, topLeft = Offset(0f, top), size = Size(left.coerceAtLeast(0f), boxPx))
            drawRect(shade, topLeft = Offset(right, top), size = Size((size.width - right).coerceAtLeast(0f), boxPx))

            val grid = Color.White.copy(alpha = 0.55f)
            val gridStroke = 1.dp.toPx()
            // Draws two vertical and two horizontal lines at the thirds of the square.
            for (i in 1..2) {
                val x = left + (boxPx * i / 3f)
                val y = top + (boxPx * i / 3f)
                drawLine(grid, Offset(x, top), Offset(x, bottom), strokeWidth = gridStroke)
                drawLine(grid, Offset(left, y), Offset(right, y), strokeWidth = gridStroke)
            }

            drawRect(
                color = Color.White,
                topLeft = Offset(left, top),
                size = Size(boxPx, boxPx),
                style = Stroke(width = 2.dp.toPx()),
            )

            // Each corner accent is 8% of the square, but no longer than 28dp.
            val corner = min(boxPx * 0.08f, 28.dp.toPx())
            val cornerStroke = 3.dp.toPx()
            drawLine(Color.White, Offset(left, top), Offset(left + corner, top), cornerStroke)
            drawLine(Color.White, Offset(left, top), Offset(left, top + corner), cornerStroke)
            drawLine(Color.White, Offset(right, top), Offset(right - corner, top), cornerStroke)
            drawLine(Color.White, Offset(right, top), Offset(right, top + corner), cornerStroke)
            drawLine(Color.White, Offset(left, bottom), Offset(left + corner, bottom), cornerStroke)
            drawLine(Color.White, Offset(left, bottom), Offset(left, bottom - corner), cornerStroke)
            drawLine(Color.White, Offset(right, bottom), Offset(right - corner, bottom), cornerStroke)
            drawLine(Color.White, Offset(right, bottom), Offset(right, bottom - corner), cornerStroke)
        }

        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter)
                .padding(horizontal = 20.dp, vertical = 16.dp),
        ) {
            Text("裁剪头像", color = Color.White, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(4.dp))
            Text(
                "拖动移动图片，双指或滑块缩放",
                color = Color.White.copy(alpha = 0.72f),
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Column(
            Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .background(Color(0xFF141414))
                .padding(horizontal = 20.dp, vertical = 12.dp),
        ) {
            Text("缩放", color = Color.White.copy(alpha = 0.78f), style = MaterialTheme.typography.labelMedium)
            Slider(
                value = scale,
                onValueChange = {
                    scale = it.coerceIn(minScale, maxScale)
                    clampOffsets()
                },
                valueRange = minScale..maxScale,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = {
                        scale = 1f
                        offsetX = 0f
                        offsetY = 0f
                    },
                    modifier = Modifier.weight(1f),
                ) { Text("重置") }
                OutlinedButton(onClick = onCancel, modifier = Modifier.weight(1f)) { Text("取消") }
                Button(
                    onClick = { onConfirm(buildCrop(baseScale, srcW, srcH, boxPx, source, scale, offsetX, offsetY)) },
                    modifier = Modifier.weight(1.6f),
                ) { Text("完成") }
            }
        }
    }
}

// Maps the visible crop square back to source pixels and scales the cut to 128x128.
private fun buildCrop(
    baseScale: Float,
    srcW: Float,
    srcH: Float,
    boxPx: Float,
    source: Bitmap,
    scale: Float,
    offsetX: Float,
    offsetY: Float,
): Bitmap = try {
    val totalScale = scale * baseScale
    val drawnW = srcW * totalScale
    val drawnH = srcH * totalScale
    // This is the left edge of the zoomed image in the square's coordinates. In the 1000x500
    // example at zoom 1, it is 430 - 860 + 0 = -430.
    val imgLeftPx = boxPx / 2f - drawnW / 2f + offsetX
    val imgTopPx = boxPx / 2f - drawnH / 2f + offsetY
    // The square's width in source pixels. For the example, 860 / 1.72 = 500. It is capped at the
    // smaller source side so the crop region fits the source.
    val srcSize = (boxPx / totalScale).coerceAtMost(minOf(srcW, srcH))
    // How far the square's left edge lies into the image, converted to source pixels: 430 / 1.72 =
    // 250. The crop therefore spans x 250 to 750 and the full height. It is limited so the region
    // does not run past the source.
    val srcLeft = ((0f - imgLeftPx) / totalScale).coerceIn(0f, (srcW - srcSize).coerceAtLeast(0f))
    val srcTop = ((0f - imgTopPx) / totalScale).coerceIn(0f, (srcH - srcSize).coerceAtLeast(0f))
    // Rounding can push the region one pixel off the bitmap, so the size is kept at least 1 and at
    // most the bitmap size. The origin is then clamped to match.
    val cropW = srcSize.roundToInt().coerceAtLeast(1).coerceAtMost(source.width)
    val cropH = srcSize.roundToInt().coerceAtLeast(1).coerceAtMost(source.height)
    val x = srcLeft.roundToInt().coerceIn(0, (source.width - cropW).coerceAtLeast(0))
    val y = srcTop.roundToInt().coerceIn(0, (source.height - cropH).coerceAtLeast(0))
    Bitmap.createScaledBitmap(Bitmap.createBitmap(source, x, y, cropW, cropH), 128, 128, true)
} catch (_: Exception) {
    // If the crop throws, or memory runs out, the whole source bitmap is scaled straight to
    // 128x128 instead.
    Bitmap.createScaledBitmap(source, 128, 128, true)
} catch (_: OutOfMemoryError) {
    Bitmap.createScaledBitmap(source, 128, 128, true)
}
