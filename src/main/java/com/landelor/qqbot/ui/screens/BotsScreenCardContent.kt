/*
 * Draws the body of a bot summary card from a nullable BotDetail, the theme's ExtraColors and the
 * shared app UI state. When the detail is null it shows a centred placeholder and stops. Otherwise
 * it shows a header row with avatar, name, id and status chip, then today's message count, then
 * three equal-width stats. The group count comes from the shared state, not the detail, so reading
 * it during composition ties the card to changes in that state.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.BotDetail

// Content of the bot GradientCard; shows an empty state while no bot detail is available.
private class BotsScreenCardContent(
    private val detail: BotDetail?,
    private val colors: com.landelor.qqbot.ui.theme.ExtraColors,
    private val state: State<com.landelor.qqbot.AppUiState>,
) {
    /**
     * As an operator extension on BoxScope, it can only be called inside a Box content lambda,
     * though the body uses none of the receiver's members.
     */
    @Composable
    operator fun BoxScope.invoke() {
        // The early return below also smart-casts the private val detail to non-null, so the rest
        // of the body needs no null checks.
        if (detail == null) {
            Column(
                Modifier.fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("🤖", style = com.landelor.qqbot.ui.theme.AppTextStyles.headline, color = Color.White)
                Spacer(Modifier.height(12.dp))
                Text("暂无机器人", style = com.landelor.qqbot.ui.theme.AppTextStyles.titleMedium, color = Color.White)
                Spacer(Modifier.height(6.dp))
                Text(
                    "点击右上角刷新同步数据",
                    style = com.landelor.qqbot.ui.theme.AppTextStyles.labelRegular,
                    color = Color.White.copy(alpha = 0.72f)
                )
            }
            // Without this return, the detail layout would also be composed under the placeholder.
            return
        }

        Column(
            Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                com.landelor.qqbot.ui.components.RemoteAvatar(
                    url = detail.bestAvatarUrl,
                    name = detail.nick,
                    size = 48.dp,
                    fallbackColor = Color.White,
                    borderColor = Color.White.copy(alpha = 0.35f),
                    borderWidth = 1.5.dp
                )
                Spacer(Modifier.width(12.dp))
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(detail.nick, style = com.landelor.qqbot.ui.theme.AppTextStyles.titleMedium, color = Color.White)
                    Spacer(Modifier.height(2.dp))
                    // Only the exact value "official" picks the first label; any other platform
                    // string, including an empty one, gets the OneBot label.
                    val platformLabel =
                        if (detail.platform == "official") "QQ 开放平台 Webhook" else "OneBot v11"
                    Text(
                        "${detail.qq.ifBlank { detail.appId }} · $platformLabel",
                        style = com.landelor.qqbot.ui.theme.AppTextStyles.labelRegular,
                        color = Color.White.copy(alpha = 0.72f)
                    )
                }
                // Online state picks both the label and the theme colour, success or danger, so
                // the two always agree.
                com.landelor.qqbot.ui.components.StatusChip(
                    label = if (detail.online) "在线" else "离线",
                    color = if (detail.online) colors.success else colors.danger,
                    dot = true
                )
            }
            Spacer(Modifier.height(16.dp))
            // Bottom alignment plus the 4 dp bottom padding on the unit text lowers the small
            // label to sit near the foot of the large number.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    detail.msgToday.toString(),
                    style = com.landelor.qqbot.ui.theme.AppTextStyles.numberLarge,
                    color = Color.White
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "条 / 今日消息",
                    modifier = Modifier.padding(bottom = 4.dp),
                    style = com.landelor.qqbot.ui.theme.AppTextStyles.labelRegular,
                    color = Color.White.copy(alpha = 0.72f)
                )
            }
            Spacer(Modifier.height(16.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The count is the size of the whole groups list in the app state, not a per-bot
                // value, and reading state.value here recomposes the card when that list changes.
                BotHeroStat(
                    state.value.groups.size.toString(),
                    "服务群聊",
                    modifier = Modifier.weight(1f)
                )
                BotHeroStat(
                    if (detail.online) "在线" else "离线",
                    "运行状态",
                    modifier = Modifier.weight(1f)
                )
                // The uptime string is shown as given, with no formatting here.
                BotHeroStat(
                    detail.uptime,
                    "稳定运行",
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }
}
