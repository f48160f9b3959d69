/*
 * Fetches image bytes through ApiClient and decodes them into a Compose ImageBitmap, shrunk by the
 * sample factor; missing data, a failed decode or any thrown error returns null.
 */
package com.landelor.qqbot.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.landelor.qqbot.data.ApiClient

internal suspend fun loadRemoteImage(url: String, sample: Int): ImageBitmap? {
    return try {
        val data = ApiClient.fetchImage(url) ?: return null
        // A sample of 4 decodes a 1000x800 image at about 250x200.
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        BitmapFactory.decodeByteArray(data, 0, data.size, options)?.asImageBitmap()
    } catch (_: Throwable) {
        null
    }
}
