package com.landelor.qqbot.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * 文本阶梯：12 / 14 / 15 / 16 / 20 / 22 / 24 / 28 / 32 字号。
 */
object AppTextStyles {
    /**
     * Larger styles set line height 8sp above font size, e.g. 32sp on 40sp. Smaller steps use a
     * tighter gap, down to 12sp on 16sp.
     */
    val Display = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.Bold,     lineHeight = 40.sp)
    val Headline = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold,    lineHeight = 32.sp)
    val TitleLarge = TextStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 28.sp)
    val TitleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp)
    val BodyLarge = TextStyle(fontSize = 15.sp, fontWeight = FontWeight.Normal,  lineHeight = 22.sp)
    val BodyMedium = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Normal, lineHeight = 20.sp)
    /**
     * Label and LabelRegular differ only in weight, so a size change should be made to both.
     */
    val Label = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.SemiBold,   lineHeight = 16.sp)
    val LabelRegular = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Normal, lineHeight = 16.sp)

    /** 数字指标。 */
    val NumberLarge = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 34.sp)
    val NumberMedium = TextStyle(fontSize = 22.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
}
