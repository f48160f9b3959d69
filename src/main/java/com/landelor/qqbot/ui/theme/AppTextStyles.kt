/*
 * Holds the app's fixed Compose TextStyle values. The file first sets base styles with an explicit
 * size, weight and line height, then adds alias names that either point at those bases or derive
 * from them with copy. Edits belong on the base styles, because every alias reads from one.
 */
package com.landelor.qqbot.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 文本阶梯：12 / 14 / 15 / 16 / 20 / 22 / 24 / 28 / 32 字号。
 */
object AppTextStyles {
    /**
     * Line height runs 4 to 8 sp above font size across the base styles. For example, display puts
     * 32 sp text on a 40 sp line, and label puts 12 sp text on a 16 sp line.
     */
    val display = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold,     lineHeight = 40.sp)
    val headline = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold,    lineHeight = 32.sp)
    val titleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
    val titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    val bodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal,  lineHeight = 22.sp)
    val bodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)
    /**
     * label and labelRegular differ only in weight, so a size change should be made to both.
     */
    val label = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold,   lineHeight = 16.sp)
    val labelRegular = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp)

    /** 数字指标。 */
    val numberLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
    val numberMedium = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)

    /** 别名：与 Type.kt 中 Material 角色的映射一致。 */
    val titleSmall = bodyLarge
    /**
     * Object properties initialise from top to bottom, so each alias must stay below the base it
     * reads. If an alias were moved above its base, it would read that base before it is set.
     */
    val body = bodyMedium
    val button = bodyMedium
    val labelLarge = bodyMedium
    val bodySmall = labelRegular
    val caption = labelRegular
    val labelMedium = label
    val labelSmall = label
    val labelBold = label
    val labelStrong = label
    val labelEmphasis = label
    val screenTitle = headline
    val titleMediumOnPrimary = titleMedium
    /**
     * bodyStrong and monoSmall are separate copies that keep their base's size and line height and
     * change one attribute: weight to SemiBold, or family to Monospace.
     */
    val bodyStrong = bodyMedium.copy(fontWeight = FontWeight.SemiBold)
    val monoSmall = labelRegular.copy(fontFamily = FontFamily.Monospace)
}
