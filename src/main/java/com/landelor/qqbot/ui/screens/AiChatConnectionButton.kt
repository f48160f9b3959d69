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

/** 测试连通性按钮内容 */
private class AiChatConnectionButton(
    private val state: State<AppUiState>
) {
    @Composable
    fun RowScope.Content() {
        // Reading state.value during composition makes this content recompose whenever the state
        // changes.
        // While busy, a spinner and a "testing" label replace the title, using a smaller text
        // style.
        if (state.value.busy) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
            // Gap between the spinner and its label.
            Spacer(Modifier.width(8.dp))
            Text("测试中…", style = AppTextStyles.bodyMedium)
        } else {
            Text("🧪 测试连通性", style = AppTextStyles.titleMedium)
        }
    }
}
