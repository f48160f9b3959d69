/*
 * Renders a bot picker inside the caller's column: a title, then either an empty-state hint or one
 * tappable row per bot. The selected id lives in the caller-owned botId state. Because each row
 * reads botId.value while composing, changing it recomposes every row's highlight and radio button
 * together. If botId holds an id that matches no listed bot, no row appears selected.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.BotDetail
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// Card content listing the available bots; selecting a row stores its id in botId.
@Composable
internal fun ColumnScope.GroupOpenCardContent(
    cs: ColorScheme,
    bots: List<BotDetail>,
    extra: ExtraColors,
    botId: MutableState<String>,
) {
    Text("选择机器人", color = cs.onSurface, style = AppTextStyles.titleMedium)
    Spacer(Modifier.height(10.dp))

    // With an empty list no rows render, so botId cannot be changed from this card and keeps
    // whatever value the caller supplied.
    if (bots.isEmpty()) {
        Text(
            "暂无可用机器人，请联系管理员先添加并启用机器人",
            color = extra.muted,
            style = AppTextStyles.bodyMedium,
        )
    } else {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each row compares its own id with botId.value, so every row whose id equals it gets
            // the tinted background and a selected radio; two bots sharing an id would highlight
            // together.
            bots.forEach { b ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(AppShapes.cardSmall)
                        .background(
                            if (botId.value == b.id) cs.primary.copy(alpha = 0.1f)
                            else extra.surfaceVariant,
                        )
                        .clickable(onClick = { botId.value = b.id })
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The avatar is fixed at 36 dp, and the weighted column next to it takes the
                    // remaining width, which keeps the radio button pinned to the row's end.
                    RemoteAvatar(url = b.bestAvatarUrl, name = b.nick, size = 36.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(b.nick, color = cs.onSurface, style = AppTextStyles.bodyMedium)
                        // Any platform value other than "official", including an empty or unknown
                        // one, is labelled as OneBot v11.
                        Text(
                            if (b.platform == "official") "QQ 开放平台" else "OneBot v11",
                            color = extra.muted,
                            style = AppTextStyles.labelRegular,
                        )
                    }
                    // The radio button repeats the row's click handler, so tapping either the row
                    // or the button selects the same bot.
                    RadioButton(
                        selected = botId.value == b.id,
                        onClick = { botId.value = b.id },
                    )
                }
            }
        }
    }
}
