/*
 * Maps app text styles onto Material typography slots; several slots share a style, such as
 * titleSmall and bodyLarge, and unlisted slots keep Material defaults.
 */
package com.landelor.qqbot.ui.theme

import androidx.compose.material3.Typography

val AppTypography = Typography(
    displaySmall = AppTextStyles.display,
    headlineMedium = AppTextStyles.headline,
    titleLarge = AppTextStyles.titleLarge,
    titleMedium = AppTextStyles.titleMedium,
    titleSmall = AppTextStyles.bodyLarge,
    bodyLarge = AppTextStyles.bodyLarge,
    bodyMedium = AppTextStyles.bodyMedium,
    bodySmall = AppTextStyles.labelRegular,
    labelLarge = AppTextStyles.bodyMedium,
    labelMedium = AppTextStyles.label,
    labelSmall = AppTextStyles.label
)
