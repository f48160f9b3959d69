/*
 * Renders the inside of a button row: while the observed app state is busy, a small white spinner
 * and a gap come before the fixed confirm-logout-and-switch label.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.ui.theme.AppTextStyles

private class SwitchAccountButtonLabel(private val state: State<AppUiState>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading state.value here means each change of busy recomposes this label.
        if (state.value.busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp,
                color = Color.White
            )
            // The gap is emitted only together with the spinner, so the idle label has no leading
            // space.
            Spacer(Modifier.width(8.dp))
        }
        Text("确认退出并切换", style = AppTextStyles.titleMedium)
    }
}
