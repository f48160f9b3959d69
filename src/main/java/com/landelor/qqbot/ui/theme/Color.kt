/*
 * Defines the app's raw colours in light and dark pairs and feeds them into two Material 3
 * ColorSchemes. It also builds two ExtraColors bundles for roles Material lacks, such as success,
 * warning, muted and a three-stop hero gradient. LocalExtraColors passes one bundle down the
 * composition. The feature tint and avatar lists hold only light-theme values, and the avatar list
 * repeats several brand hex values literally, so it does not follow edits to the named constants.
 */
package com.landelor.qqbot.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

// 主色 — Light。
val LightPrimary = Color(0xFF1C7CF6)
/**
 * Also listed in featureTintPalette, which always holds the light values whatever the theme.
 */
val LightBrandCyan = Color(0xFF12B7F5)

// 辅色，重点、强调或修饰用。
val LightAccentPurple = Color(0xFF7C6CF5)

// 状态色 — Light。
val LightSuccess = Color(0xFF10B981)
/**
 * Warning has no Material role and reaches screens only through ExtraColors.warning and the
 * feature tint list.
 */
val LightWarning = Color(0xFFF59E0B)
/**
 * Danger feeds error and onErrorContainer, and errorContainer at 12% alpha. It also feeds
 * ExtraColors.danger and a feature tint entry, so one edit changes all of them.
 */
val LightDanger = Color(0xFFEF4444)

// 表面 / 背景 — Light。
val LightAppBackground = Color(0xFFF5F7FC)
val LightSurface = Color(0xFFFFFFFF)
val LightSurfaceVariant = Color(0xFFEDF2FA)
val LightOutline = Color(0xFFE3EAF4)

// 文字 — Light。
val LightOnSurface = Color(0xFF111C31)
val LightOnSurfaceSecondary = Color(0xFF5A6B85)
/**
 * Muted has no Material slot and is read only through ExtraColors.muted.
 */
val LightMuted = Color(0xFF8B98A9)

// Hero 渐变 stops — Light。
val LightHeroStart = Color(0xFF0B1B3A)
/**
 * The hero stops are passed as a list in start, mid, end order. LightHeroEnd has the same value as
 * LightPrimary but is its own constant, so changing primary leaves the gradient unchanged.
 */
val LightHeroMid = Color(0xFF123C7A)
val LightHeroEnd = Color(0xFF1C7CF6)

// 主色 — Dark。
val DarkPrimary = Color(0xFF63B3FF)
/**
 * The dark primaries are lighter than their light twins. The dark scheme puts the near-black
 * 0xFF06182E on them as onPrimary, onSecondary and onTertiary instead of white, and its containers
 * use 18% alpha where the light scheme uses 12%.
 */
val DarkBrandCyan = Color(0xFF4FD2FF)
val DarkAccentPurple = Color(0xFFA99BFF)

// 状态色 — Dark，明度略高。
val DarkSuccess = Color(0xFF34D399)
val DarkWarning = Color(0xFFFBBF24)
val DarkDanger = Color(0xFFF87171)

// 表面 / 背景 — Dark。
val DarkAppBackground = Color(0xFF0B1220)
val DarkSurface = Color(0xFF141E31)
val DarkSurfaceVariant = Color(0xFF1B2941)
val DarkOutline = Color(0xFF26354F)

// 文字 — Dark。
val DarkOnSurface = Color(0xFFEAF1FB)
val DarkOnSurfaceSecondary = Color(0xFF9FB0C8)
val DarkMuted = Color(0xFF6E819C)

// Hero 渐变 stops — Dark。
val DarkHeroStart = Color(0xFF0A1426)
val DarkHeroMid = Color(0xFF102B55)
/**
 * Unlike in the light set, DarkHeroEnd differs from DarkPrimary.
 */
val DarkHeroEnd = Color(0xFF1B4FA8)

/** Material 3 官方色位（Light）。 */
val LightColorScheme: ColorScheme = lightColorScheme(
    primary = LightPrimary,
    onPrimary = Color.White,
    primaryContainer = LightPrimary.copy(alpha = 0.12f),
    onPrimaryContainer = LightPrimary,
    secondary = LightBrandCyan,
    onSecondary = Color.White,
    secondaryContainer = LightBrandCyan.copy(alpha = 0.14f),
    onSecondaryContainer = LightOnSurface,
    tertiary = LightAccentPurple,
    onTertiary = Color.White,
    background = LightAppBackground,
    onBackground = LightOnSurface,
    surface = LightSurface,
    onSurface = LightOnSurface,
    surfaceVariant = LightSurfaceVariant,
    onSurfaceVariant = LightOnSurfaceSecondary,
    error = LightDanger,
    onError = Color.White,
    errorContainer = LightDanger.copy(alpha = 0.12f),
    onErrorContainer = LightDanger,
    outline = LightOutline,
)

/** Material 3 官方色位（Dark）。 */
val DarkColorScheme: ColorScheme = darkColorScheme(
    primary = DarkPrimary,
    onPrimary = Color(0xFF06182E),
    primaryContainer = DarkPrimary.copy(alpha = 0.18f),
    onPrimaryContainer = DarkPrimary,
    secondary = DarkBrandCyan,
    onSecondary = Color(0xFF06182E),
    secondaryContainer = DarkBrandCyan.copy(alpha = 0.18f),
    onSecondaryContainer = DarkOnSurface,
    tertiary = DarkAccentPurple,
    onTertiary = Color(0xFF06182E),
    background = DarkAppBackground,
    onBackground = DarkOnSurface,
    surface = DarkSurface,
    onSurface = DarkOnSurface,
    surfaceVariant = DarkSurfaceVariant,
    onSurfaceVariant = DarkOnSurfaceSecondary,
    error = DarkDanger,
    onError = Color(0xFF2A0B0B),
    errorContainer = DarkDanger.copy(alpha = 0.18f),
    onErrorContainer = DarkDanger,
    outline = DarkOutline,
)

/** 扩展色位：Material 3 色板之外的状态色、辅色与 hero 渐变。 */
val LightExtraColors: ExtraColors = ExtraColors(
    brandCyan = LightBrandCyan,
    accentPurple = LightAccentPurple,
    success = LightSuccess,
    warning = LightWarning,
    danger = LightDanger,
    muted = LightMuted,
    outline = LightOutline,
    surfaceVariant = LightSurfaceVariant,
    heroGradient = listOf(LightHeroStart, LightHeroMid, LightHeroEnd),
    ink = LightOnSurface,
    textSecondary = LightOnSurfaceSecondary,
)

/**
 * Mirrors LightExtraColors field for field, so keep the two in step to give both themes every
 * field.
 */
val DarkExtraColors: ExtraColors = ExtraColors(
    brandCyan = DarkBrandCyan,
    accentPurple = DarkAccentPurple,
    success = DarkSuccess,
    warning = DarkWarning,
    danger = DarkDanger,
    muted = DarkMuted,
    outline = DarkOutline,
    surfaceVariant = DarkSurfaceVariant,
    heroGradient = listOf(DarkHeroStart, DarkHeroMid, DarkHeroEnd),
    ink = DarkOnSurface,
    textSecondary = DarkOnSurfaceSecondary,
)

/**
 * This is a static local, so readers with no provider above them get LightExtraColors even under a
 * dark theme. Changing the provided value recomposes all content under its provider, not only the
 * readers.
 */
val LocalExtraColors: ProvidableCompositionLocal<ExtraColors> =
    staticCompositionLocalOf { LightExtraColors }

/** 功能入口图标 tint 候选（7 色）。 */
val featureTintPalette: List<Color> = listOf(
    LightPrimary,
    LightDanger,
    LightSuccess,
    LightAccentPurple,
    LightWarning,
    LightBrandCyan,
    Color(0xFFEC4899),
)

/** 头像占位色（8 色）。 */
val avatarPalette: List<Color> = listOf(
    Color(0xFF1C7CF6),
    Color(0xFF7C6CF5),
    Color(0xFF10B981),
    Color(0xFFF59E0B),
    Color(0xFF12B7F5),
    Color(0xFFEF4444),
    Color(0xFF8B5CF6),
    Color(0xFF14B8A6),
)

/** 渐变 / 强调色底上的文字色。 */
object AppColors {
    // White text for gradient or accent backgrounds, which does not switch with the theme.
    val OnAccentText = Color.White
    // The same white at 82% alpha for secondary text on those backgrounds.
    val OnAccentTextMuted = Color.White.copy(alpha = 0.82f)
}
