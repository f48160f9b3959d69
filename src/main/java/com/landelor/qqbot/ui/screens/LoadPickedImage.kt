/*
 * Decodes a picked image into a downsampled bitmap for cropping. On the IO dispatcher it reads the
 * URI twice: first for bounds only, then for pixels with a power-of-two sample size. Success
 * stores the bitmap in cropSource and clears pickedUri. Any failure other than cancellation shows
 * a toast and leaves pickedUri set.
 */
package com.landelor.qqbot.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.landelor.qqbot.AppViewModel
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val MaxPickImageWidth = 1200

suspend fun loadPickedImage(
    vm: AppViewModel,
    pickedUri: MutableState<Uri?>,
    context: Context,
    cropSource: MutableState<Bitmap?>,
) {
    val uri = pickedUri.value ?: return
    try {
        val bmp = withContext(Dispatchers.IO) {
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            val boundsStream = context.contentResolver.openInputStream(uri) ?: error("无法打开图片")
            boundsStream.use { BitmapFactory.decodeStream(it, null, opts) }
            val w = opts.outWidth
            val h = opts.outHeight
            if (w <= 0 || h <= 0) error("无法解析图片尺寸")
            // 按需采样，避免全尺寸位图占用过多内存
            val decodeOpts = BitmapFactory.Options().apply {
                inSampleSize = computeSample(w, h, MaxPickImageWidth)
            }
            // The image is reopened here because the bounds pass already consumed the first
            // stream.
            val decodeStream = context.contentResolver.openInputStream(uri) ?: error("无法打开图片")
            decodeStream.use { BitmapFactory.decodeStream(it, null, decodeOpts) }
                ?: error("无法解码图片")
        }
        cropSource.value = bmp
        pickedUri.value = null
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported to the user as a read failure.
        throw e
    } catch (e: Exception) {
        vm.showToast("读取图片失败")
    }
}

// 在 maxDim 约束内选取 2 的整数次幂作为解码采样率
private fun computeSample(w: Int, h: Int, maxDim: Int): Int {
    var s = 1
    // For a 4000x3000 image and a limit of 1200, 2000 >= 1200 doubles s to 2, then 1000 < 1200
    // stops the loop, so the decoded long side stays at or above maxDim.
    while (max(w, h) / (s * 2) >= maxDim) s *= 2
    return s
}
