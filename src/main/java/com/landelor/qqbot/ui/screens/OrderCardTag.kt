/*
 * Draws one tag string in the given tone colour, using the shared label text style.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.theme.AppTextStyles

@Composable
internal fun OrderCardTag(tag: String, tone: Color) {
    Text(
        text = tag,
        color = tone,
        style = AppTextStyles.label,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 9.dp),
    )
}
