/*
 * Draws a circular avatar that shows a decoded remote image when one is available, and otherwise
 * the first letter of a name on a tinted circle. RemoteAvatar runs loadAvatarBitmap through
 * produceState keyed on the url. The letter therefore shows until a bitmap arrives, and stays if
 * loading yields nothing. An optional verified badge sits over the bottom-right corner.
 */
package com.landelor.qqbot.ui.components

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.ApiClient
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun RemoteAvatar(url: String, name: String, modifier: Modifier = Modifier, size: Dp = 48.dp, fallbackColor: Color = MaterialTheme.colorScheme.primary, borderColor: Color = Color.Transparent, borderWidth: Dp = 0.dp, verified: Boolean = false) {
    // State starts at null, so the letter draws first; a new url cancels the running load and
    // starts another.
    val bitmap by produceState<ImageBitmap?>(null, url) { value = loadAvatarBitmap(url) }
    val shape = CircleShape
    // Clipping comes before border and background so both follow the circle; the tint is
    // fallbackColor at 16% alpha.
    val avatarBox = Modifier.size(size).clip(shape).then(if (borderWidth > 0.dp) Modifier.border(borderWidth, borderColor, shape) else Modifier).background(fallbackColor.copy(alpha = 0.16f))
    // For the default 48dp size the badge is 17.28dp.
    val badgeSize = size * 0.36f
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Box(modifier = avatarBox, contentAlignment = Alignment.Center) {
            // The local copy lets the delegated state be smart-cast after the null check.
            val bmp = bitmap
            if (bmp != null) {
                Image(bitmap = bmp, contentDescription = "$name 头像", modifier = Modifier.size(size).clip(shape), contentScale = ContentScale.Crop)
            } else {
                // An empty or whitespace-only name gives a blank initial, which is replaced by
                // "Q"; " alice" gives "A".
                val initial = name.trim().take(1).uppercase()
                Text(text = if (initial.isBlank()) "Q" else initial, color = fallbackColor, style = AppTextStyles.titleMedium)
            }
        }
        if (verified) {
            val successColor = LocalExtraColors.current.success
            Icon(imageVector = Icons.Filled.Verified, contentDescription = "邮箱已验证", modifier = Modifier.align(Alignment.BottomEnd).size(badgeSize), tint = successColor)
        }
    }
}

// Accepts base64 data: URIs and http(s) URLs; anything else yields no bitmap.
private suspend fun loadAvatarBitmap(raw: String): ImageBitmap? = withContext(Dispatchers.IO) {
    val url = raw.trim()
    // The literal text "null" is treated the same as a blank value.
    if (url.isBlank() || url == "null") return@withContext null
    try {
        val bytes = if (url.startsWith("data:", true)) {
            // Everything after the first comma is decoded as base64; with no comma there is no
            // payload.
            val comma = url.indexOf(',')
            if (comma < 0) return@withContext null
            Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
        } else {
            if (!url.startsWith("http://", true) && !url.startsWith("https://", true)) {
                return@withContext null
            }
            ApiClient.fetchImage(url) ?: return@withContext null
        }
        val opts = BitmapFactory.Options()
        // A sample size of 1 decodes at full resolution.
        opts.inSampleSize = 1
        // decodeByteArray returns null for bytes it cannot decode, which leaves the letter
        // fallback in place.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
    } catch (_: Exception) { null }
}
