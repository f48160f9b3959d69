/*
 * Draws the header of a bot edit card, an avatar beside a title and subtitle, all in white, inside
 * a padded row. The class holds three MutableState strings from its caller and reads them during
 * composition, so changes to those states elsewhere redraw the header. It is called like a
 * function through its invoke operator, with a BoxScope.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.theme.AppTextStyles

class BotEditCardContent(
    private val avatarState: MutableState<String>,
    private val nickState: MutableState<String>,
    private val platformState: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: BoxScope) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(20.dp)
        ) {
            // A whitespace-only value such as "  " is passed to RemoteAvatar as an empty string;
            // any other value goes through unchanged.
            val avatar = if (avatarState.value.isNotBlank()) {
                avatarState.value
            } else {
                ""
            }
            // When the nickname is blank, the avatar gets the name "机器人", while the title below
            // uses its own default, "新机器人".
            val fallbackNickName = if (nickState.value.isBlank()) {
                "机器人"
            } else {
                nickState.value
            }
            RemoteAvatar(
                url = avatar,
                name = fallbackNickName,
                size = 56.dp,
                fallbackColor = Color.White,
                borderColor = Color.White.copy(alpha = 0.5f),
                borderWidth = 1.5.dp
            )
            Spacer(Modifier.width(14.dp))
            // A weight of 1f lets the text column fill the row width left after the 56dp avatar
            // and the 14dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                val displayNick = if (nickState.value.isBlank()) {
                    "新机器人"
                } else {
                    nickState.value
                }
                Text(
                    displayNick,
                    color = Color.White,
                    style = AppTextStyles.titleLarge
                )
                Spacer(Modifier.height(4.dp))
                // Only the exact value "official" picks the open-platform subtitle; any other
                // value, including an empty one or "Official", shows the OneBot v11 text.
                val subtitle = if (platformState.value == "official") {
                    "QQ 开放平台官方机器人"
                } else {
                    "OneBot v11 协议端"
                }
                Text(
                    subtitle,
                    color = Color.White.copy(alpha = 0.78f),
                    style = AppTextStyles.bodyMedium
                )
            }
        }
    }
}
