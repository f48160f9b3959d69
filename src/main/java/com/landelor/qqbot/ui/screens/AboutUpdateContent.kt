/*
 * Renders an update block: a row holding two lines of text and an optional status chip, then a
 * spacer and a primary action button. The constructor supplies every input, and invoke reads them
 * during composition. The hasNew flag picks the title, the subtitle, the button label and whether
 * the chip shows. The button's loading flag is read from state.value inside the composable, so a
 * change to updateChecking recomposes the button.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.data.UpdateInfo
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * The latest field is read only on the hasNew branch of the title, where its version name is
 * appended to the text.
 */
private class AboutUpdateContent(
    private val hasNew: Boolean,
    private val onCheckUpdate: () -> Unit,
    private val extra: ExtraColors,
    private val latest: UpdateInfo?,
    private val colorScheme: ColorScheme,
    private val state: State<AppUiState>
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Modifier.weight here comes from the enclosing Row's scope. It gives the text column
            // all width not used by the chip, so the chip is pushed to the row's end edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    if (hasNew) "\u53d1\u73b0\u65b0\u7248\u672c v" + latest?.versionName
                    else "\u5e94\u7528\u66f4\u65b0",
                    color = colorScheme.onSurface,
                    style = AppTextStyles.titleMedium
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    if (hasNew) "\u53ef\u5728 App \u5185\u4e0b\u8f7d\u3001\u6821\u9a8c\u5e76\u5b89\u88c5\uff0c\u65e0\u9700\u6d4f\u89c8\u5668"
                    else "\u68c0\u67e5\u7ebf\u4e0a\u7248\u672c\u5e76\u5728 App \u5185\u5b8c\u6210\u4e0b\u8f7d\u5b89\u88c5",
                    color = extra.muted,
                    style = AppTextStyles.labelRegular
                )
            }
            // With hasNew false the row holds only the text column, which then fills the full
            // width.
            if (hasNew) {
                StatusChip(
                    "\u53ef\u66f4\u65b0",
                    extra.warning
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // The same onCheckUpdate callback runs for both labels, so hasNew changes only the wording
        // here and not the action.
        PrimaryActionButton(
            if (hasNew) "\u67e5\u770b\u65b0\u7248\u672c\u5e76\u66f4\u65b0" else "\u68c0\u67e5\u66f4\u65b0",
            onCheckUpdate,
            loading = state.value.updateChecking
        )
    }
}
