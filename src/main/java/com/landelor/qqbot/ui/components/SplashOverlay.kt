/*
 * Shows a full-screen splash ad that cycles through two bundled images, counts down and then calls
 * onDismiss once, and tints the status bar to match the top of the current image. The composable
 * effects capture the window's bar colours and icon appearance, apply new values, and restore the
 * captured values when they leave composition or their keys change. SplashOverlay runs two
 * coroutines, a countdown and a page timer. The page index drives the bitmap, edge colour,
 * status-bar tint and indicator dots. closeSplash is the single exit for the countdown, the skip
 * button and the link tap, and its shared flag makes onDismiss fire at most once.
 */
package com.landelor.qqbot.ui.components

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import androidx.compose.animation.Crossfade
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import com.landelor.qqbot.R
import com.landelor.qqbot.data.SplashConfig
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import kotlinx.coroutines.delay

private val SplashEdgeBlue = Color(0xFF78D6FF)

private val SplashEdgeWhite = Color(0xFFE2ECFA)

/**
 * Walks down the ContextWrapper chain through baseContext until it reaches an Activity. It returns
 * null for a null context or one that wraps no Activity, so every caller must handle a missing
 * window.
 */
private fun Context?.findActivity(): Activity? = when (this) {
    null -> null
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Composable
fun DarkHeroStatusBarEffect(statusColor: Color) {
    val view = LocalView.current
    // Keyed on the colour, so a new colour disposes the previous effect, restoring the captured
    // values, before this one captures and applies again.
    DisposableEffect(view, statusColor) {
        val window = view.context.findActivity()?.window
        if (window == null) {
            onDispose {}
        } else {
            val insetsController = WindowCompat.getInsetsController(window, view)
            val oldStatusColor = window.statusBarColor
            val oldAppearanceLightStatusBars = insetsController.isAppearanceLightStatusBars
            window.statusBarColor = statusColor.toArgb()
            // False asks for light icons, which suit the dark colour this effect is meant for.
            insetsController.isAppearanceLightStatusBars = false
            onDispose {
                window.statusBarColor = oldStatusColor
                insetsController.isAppearanceLightStatusBars = oldAppearanceLightStatusBars
            }
        }
    }
}

@Composable
fun ContentStatusBarEffect(background: Color, darkTheme: Boolean) {
    val view = LocalView.current
    DisposableEffect(view, background, darkTheme) {
        val window = view.context.findActivity()?.window
        if (window == null) {
            onDispose {}
        } else {
            val insetsController = WindowCompat.getInsetsController(window, view)
            val oldStatusColor = window.statusBarColor
            val oldNavigationColor = window.navigationBarColor
            val oldLightStatusBars = insetsController.isAppearanceLightStatusBars
            val oldLightNavigationBars = insetsController.isAppearanceLightNavigationBars
            // isNavigationBarContrastEnforced only exists from API 29 (Q), so on older devices
            // null marks that there is nothing to restore.
            val oldContrastEnforced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.isNavigationBarContrastEnforced
            } else {
                null
            }
            window.statusBarColor = background.toArgb()
            window.navigationBarColor = background.toArgb()
            insetsController.isAppearanceLightStatusBars = !darkTheme
            insetsController.isAppearanceLightNavigationBars = !darkTheme
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // With enforcement on, the system may draw a scrim over the navigation bar, which
                // would hide the chosen background colour.
                window.isNavigationBarContrastEnforced = false
            }
            onDispose {
                window.statusBarColor = oldStatusColor
                window.navigationBarColor = oldNavigationColor
                insetsController.isAppearanceLightStatusBars = oldLightStatusBars
                insetsController.isAppearanceLightNavigationBars = oldLightNavigationBars
                // The SDK check repeats the one above only so the Q-only setter compiles. A
                // non-null saved value already implies Q or later.
                if (oldContrastEnforced != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = oldContrastEnforced
                }
            }
        }
    }
}

@Composable
private fun SplashStatusBarEffect(statusColor: Color, lightStatusIcons: Boolean) {
    val view = LocalView.current
    // Keyed only on view, so the original bar state is captured once and restored when the splash
    // leaves. Page changes do not dispose it, so the first page's colour is never mistaken for the
    // original.
    DisposableEffect(view) {
        val window = view.context.findActivity()?.window
        if (window == null) {
            onDispose {}
        } else {
            val insetsController = WindowCompat.getInsetsController(window, view)
            val oldStatusColor = window.statusBarColor
            val oldLightStatusIcons = insetsController.isAppearanceLightStatusBars
            window.statusBarColor = statusColor.toArgb()
            insetsController.isAppearanceLightStatusBars = lightStatusIcons
            onDispose {
                window.statusBarColor = oldStatusColor
                insetsController.isAppearanceLightStatusBars = oldLightStatusIcons
            }
        }
    }
    // Reapplies colour and icon mode each time the tint changes with the page, without touching
    // the values saved above.
    LaunchedEffect(statusColor, lightStatusIcons) {
        val window = view.context.findActivity()?.window ?: return@LaunchedEffect
        val insetsController = WindowCompat.getInsetsController(window, view)
        window.statusBarColor = statusColor.toArgb()
        insetsController.isAppearanceLightStatusBars = lightStatusIcons
    }
}

// Average colour of a few pixels near the top edge of the image, used to tint the status bar.
private fun splashTopColor(bitmap: ImageBitmap?): Color {
    // With no bitmap, the same fallback colour is used as when sampling throws.
    if (bitmap == null) return Color(0xFF0B1B3A)
    return runCatching {
        val bmp = bitmap.asAndroidBitmap()
        // Samples the row at 1% of the height, clamped into range. For a 2340-pixel-tall image
        // that is row 23.
        val y = (bmp.height * 0.01).toInt().coerceIn(0, bmp.height - 1)
        var r = 0
        var g = 0
        var b = 0
        var n = 0
        // Four points across the row. For a width of 1080 they are x = 216, 432, 648, 864. The
        // result is their integer RGB mean, and alpha is dropped.
        listOf(0.20f, 0.40f, 0.60f, 0.80f).forEach { fx ->
            val x = (bmp.width * fx).toInt().coerceIn(0, bmp.width - 1)
            val c = bmp.getPixel(x, y)
            r += android.graphics.Color.red(c)
            g += android.graphics.Color.green(c)
            b += android.graphics.Color.blue(c)
            n++
        }
        Color(android.graphics.Color.rgb(r / n, g / n, b / n))
    }.getOrDefault(Color(0xFF0B1B3A))
}

// Perceived brightness; light backgrounds need dark status bar icons.
private fun colorIsLight(color: Color): Boolean {
    // Compose colour channels are 0 to 1. Pure white gives 1.0, which is light. Pure blue gives
    // 0.114, which is dark and keeps light icons.
    val luminance = color.red * 0.299 + color.green * 0.587 + color.blue * 0.114
    return luminance > 0.5
}

@Composable
fun SplashOverlay(config: SplashConfig, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val extra = LocalExtraColors.current
    // Starts at the configured seconds. The countdown effect below overwrites it every second for
    // the skip label.
    var remain by remember { mutableStateOf(config.secondsSafe) }
    var page by remember { mutableStateOf(0) }
    // Shared with closeSplash so the countdown, the skip button and the link tap cannot each call
    // onDismiss.
    val closed = remember { mutableStateOf(false) }
    val imageRes = remember {
        intArrayOf(R.drawable.splash_b_hd, R.drawable.splash_d_hd)
    }
    // Indexed by page like imageRes, so entry 0 is the backdrop behind the first image.
    val edgeColors = remember { listOf(SplashEdgeBlue, SplashEdgeWhite) }

    LaunchedEffect(config.secondsSafe) {
        // For 3 seconds the label shows 3, 2, 1, and the splash closes after about 3 seconds. If
        // the value is 0 or less, the loop is skipped and the splash closes at once.
        for (s in config.secondsSafe downTo 1) {
            remain = s
            delay(1000L)
        }
        closeSplash(onDismiss, closed)
    }

    LaunchedEffect(config.secondsSafe, imageRes.size) {
        // Splits the countdown across the images, with at least 1200 ms per image. Five seconds
        // over two images gives 2500 ms. Two seconds gives 1000, which is raised to 1200.
        val per = maxOf(config.secondsSafe * 1000L / imageRes.size.toLong(), 1200L)
        while (true) {
            delay(per)
            // Wraps around, so the carousel keeps cycling until the overlay leaves composition and
            // the coroutine is cancelled.
            page = (page + 1) % imageRes.size
        }
    }

    // Decoded once per composition. A resource that fails to decode becomes null, and its page
    // falls back to the hero gradient and the text block.
    val bitmaps = remember {
        imageRes.map { res -> loadLocalSplashBitmap(context, res) }
    }
    // Recomputed only when the page changes, so the pixel sampling does not run on every
    // recomposition.
    val splashTop = remember(bitmaps, page) { splashTopColor(bitmaps.getOrNull(page)) }
    val lightStatusIcons = remember(splashTop) { colorIsLight(splashTop) }
    SplashStatusBarEffect(splashTop, lightStatusIcons)

    val bitmap = bitmaps.getOrNull(page)
    val edgeColor = edgeColors.getOrElse(page) { SplashEdgeBlue }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(
                if (bitmap != null) {
                    // The edge colour fills any area the cropped image does not cover and shows
                    // during the crossfade.
                    SolidColor(edgeColor)
                } else {
                    heroBrush(extra.heroColors)
                },
            )
            .then(
                if (config.linkSafe) {
                    // The whole surface opens the link only when linkSafe holds. Otherwise no
                    // click handling is attached.
                    Modifier.clickable {
                        openLink(config, context, onDismiss, closed)
                    }
                } else {
                    Modifier
                },
            ),
    ) {
        // Animates between the old and new page when page changes. maxWidth and maxHeight from
        // BoxWithConstraints make each image fill the overlay before cropping.
        Crossfade(targetState = page, label = "splash-carousel") { pageIndex ->
            val image = bitmaps.getOrNull(pageIndex)
            if (image != null) {
                Image(
                    bitmap = image,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(maxWidth, maxHeight),
                )
            }
        }

        // The skip pill sits below the status bar. clickable is applied before the inner padding,
        // so the padded area is part of the tap target.
        if (config.skippable) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .statusBarsPadding()
                    .padding(top = 8.dp, end = 16.dp, bottom = 8.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.45f))
                    .border(1.dp, Color.White.copy(alpha = 0.28f), CircleShape)
                    .clickable { closeSplash(onDismiss, closed) }
                    .padding(horizontal = 14.dp, vertical = 9.dp),
            ) {
                // Shows the live remain value, so the number ticks down with the countdown.
                Text("跳过 $remain", color = Color.White, style = AppTextStyles.bodyMedium)
                Spacer(Modifier.width(6.dp))
                Icon(
                    Icons.Default.Close,
                    contentDescription = "跳过广告",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            }
        }

        // The text block appears only for a page with no decoded image, in place of the artwork.
        if (bitmap == null) {
            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 28.dp)
                    .padding(bottom = 52.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Blank title or subtitle strings are omitted instead of leaving empty gaps.
                if (config.title.isNotBlank()) {
                    Text(
                        text = config.title,
                        color = Color.White,
                        style = AppTextStyles.headline,
                        textAlign = TextAlign.Center,
                    )
                }
                if (config.subtitle.isNotBlank()) {
                    Spacer(Modifier.height(10.dp))
                    Text(
                        text = config.subtitle,
                        color = Color.White.copy(alpha = 0.82f),
                        style = AppTextStyles.bodyLarge,
                        textAlign = TextAlign.Center,
                    )
                }
                // The hint appears only when the surface is actually clickable, matching the
                // condition on the clickable modifier.
                if (config.linkSafe) {
                    Spacer(Modifier.height(18.dp))
                    Text("点击查看详情 →", color = Color.White.copy(alpha = 0.78f), style = AppTextStyles.bodyMedium)
                }
            }
        }

        // This label is always drawn at bottom-left, above the navigation bar, whichever page is
        // shown.
        Text(
            text = "广告",
            color = Color.White.copy(alpha = 0.9f),
            style = AppTextStyles.labelRegular,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .navigationBarsPadding()
                .padding(start = 16.dp, bottom = 16.dp)
                .background(Color.Black.copy(alpha = 0.42f), RoundedCornerShape(3.dp))
                .border(1.dp, Color.White.copy(alpha = 0.18f), RoundedCornerShape(3.dp))
                .padding(horizontal = 10.dp, vertical = 3.dp),
        )

        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 26.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One dot per image. The current page's dot is 10 dp and solid white, and the others
            // are 9 dp and translucent.
            repeat(imageRes.size) { index ->
                Box(
                    Modifier
                        .size(if (index == page) 10.dp else 9.dp)
                        .clip(CircleShape)
                        .background(if (index == page) Color.White else Color.White.copy(alpha = 0.45f)),
                )
            }
        }
    }
}

private fun closeSplash(onDismiss: () -> Unit, closed: MutableState<Boolean>) {
    // A second call, such as a skip tap racing the countdown's end, returns here without calling
    // onDismiss again.
    if (closed.value) return
    closed.value = true
    onDismiss()
}

private fun openLink(
    config: SplashConfig,
    context: Context,
    onDismiss: () -> Unit,
    closed: MutableState<Boolean>,
) {
    // Repeats the caller's check, so the function never starts an activity when the link is not
    // linkSafe.
    if (!config.linkSafe) return
    try {
        // The context is the composition's LocalContext, which may not be an Activity. NEW_TASK
        // lets startActivity work from a non-Activity context.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(config.link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    } catch (e: Exception) {
        // No app can open the link; the splash is closed anyway.
    }
    // Runs whether or not an app handled the link, so tapping always ends the splash.
    closeSplash(onDismiss, closed)
}

private fun loadLocalSplashBitmap(context: Context, resId: Int): ImageBitmap? {
    return runCatching {
        // The first decode only reads the size into outWidth and outHeight and allocates no
        // pixels. Its return value is therefore ignored.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeResource(context.resources, resId, bounds)
        val opts = BitmapFactory.Options().apply {
            inSampleSize = computeInSampleSize(
                w = bounds.outWidth,
                h = bounds.outHeight,
                maxW = 1080,
                maxH = 2340,
            )
        }
        // Any exception, or a null decode result, yields null for this page.
        BitmapFactory.decodeResource(context.resources, resId, opts)?.asImageBitmap()
    }.getOrNull()
}

// Power-of-two downsampling that keeps both sides at or above the limits, capped at 8.
private fun computeInSampleSize(w: Int, h: Int, maxW: Int, maxH: Int): Int {
    // A failed bounds decode leaves non-positive sizes, so the image is decoded at full size.
    if (w <= 0 || h <= 0) return 1
    var size = 1
    var width = w
    var height = h
    // For 4320×9360 against 1080×2340, it halves to 2160×4680 (size 2), then to 1080×2340 (size
    // 4). It stops there because 540 is below 1080, giving 4.
    while (width / 2 >= maxW && height / 2 >= maxH) {
        width /= 2
        height /= 2
        size *= 2
    }
    return size.coerceAtMost(8)
}
