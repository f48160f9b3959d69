/*
 * Renders a card body from the UI state: it takes the first three messages and shows either a
 * muted placeholder line or one BotEventRow per message.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.data.MessageInfo
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// Card body listing up to three of the most recent messages.
@Composable
internal fun ColumnScope.RecentMessagesContent(
    extra: ExtraColors,
    state: State<AppUiState>
) {
    // Reading state.value here makes this composable recompose when the state changes; take(3)
    // returns fewer items on a shorter list.
    val recent = state.value.messages.take(3)
    if (recent.isEmpty()) {
        Text("暂无最近消息", color = extra.muted, style = AppTextStyles.bodyMedium)
    } else {
        // The last argument is true only for the final row, so with three messages only i == 2
        // passes true.
        recent.forEachIndexed { i, msg: MessageInfo ->
            BotEventRow(msg.content, "${msg.time} · ${msg.sender}", i == recent.lastIndex)
        }
    }
}
