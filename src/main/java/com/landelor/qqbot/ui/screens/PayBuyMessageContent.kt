/*
 * Displays one status message with a close button, driven by two mutable states owned by the
 * caller. Both values are read during composition, so setting either one elsewhere redraws the
 * text. Pressing close clears both together.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class PayBuyMessageContent(val extra: ExtraColors, val cs: ColorScheme, val errorState: MutableState<String?>, val noticeState: MutableState<String?>) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Error wins over notice; with both null the text is empty.
        val msg = errorState.value ?: noticeState.value ?: ""
        // Color is picked from errorState, so a notice uses onPrimaryContainer only when no error
        // is set.
        Text(msg, color = if (errorState.value != null) extra.danger else cs.onPrimaryContainer, style = AppTextStyles.bodyMedium)
        Spacer(Modifier.height(4.dp))
        // Dismisses both the error and the notice message
        TextButton(onClick = {
            errorState.value = null
            noticeState.value = null
        }, content = { Text("关闭") })
    }
}
