/*
 * Three holder classes each keep the data for one header card and expose a composable extension on
 * BoxScope, so each can only be called from inside a caller's Box that supplies the card's surface
 * and size. The game-zone and account cards read fields of State<AppUiState> during composition,
 * so they recompose when that state object changes. The group card works only from plain values
 * passed to its constructor, so its text changes only when a new instance is built. All three draw
 * white text at reduced alpha and pick success or warning colours from ExtraColors to show on/off
 * status.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.data.GameZoneInfo
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import androidx.compose.foundation.layout.Arrangement
import com.landelor.qqbot.data.GroupInfo
import com.landelor.qqbot.data.LicenseGroup
import com.landelor.qqbot.ui.components.RemoteAvatar

/**
 * Mixes two sources: the default zone comes from the constructor, while the zone count and sign-in
 * status come from the shared state, so the two can disagree if the caller passes a zone that is
 * not in state.gameZones.
 */
internal class GameZoneGradientCardContent(
    private val defaultZone: GameZoneInfo?,
    private val extra: ExtraColors,
    private val state: State<AppUiState>
) {
    /**
     * Needs BoxScope because the two circles use align against the enclosing Box; they are drawn
     * before the Column so the text paints on top of them.
     */
    @Composable
    fun BoxScope.Content() {
        // Decorative translucent circles in opposite corners of the card
        Box(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(140.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.08f))
        )
        Box(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .size(88.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.05f))
        )
        Column(modifier = Modifier.padding(18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f makes the title column take all the width the chip leaves, pushing the
                // chip to the end of the row.
                Column(modifier = Modifier.weight(1f)) {
                    Text("游戏分区 · 签到积分入库", color = Color.White, style = AppTextStyles.titleLarge)
                    Spacer(modifier = Modifier.height(6.dp))
                    val gameSignActive = state.value.gameSignActive
                    Text(
                        if (gameSignActive) "签到系统已开通" else "签到系统未开通",
                        color = Color.White.copy(alpha = 0.85f),
                        style = AppTextStyles.bodyMedium
                    )
                }
                Spacer(modifier = Modifier.width(8.dp))
                // Reading the same state field again keeps the chip's label and colour in step
                // with the subtitle text above it.
                val gameSignActive = state.value.gameSignActive
                StatusChip(
                    if (gameSignActive) "已开通" else "未开通",
                    if (gameSignActive) extra.success else extra.warning,
                    outlined = true
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            val gameSignExpireText = state.value.gameSignExpireText
            // A blank expiry string, including one that holds only spaces, is shown as a dash
            // rather than an empty label.
            Text(
                "有效期：${gameSignExpireText.ifBlank { "—" }}",
                color = Color.White.copy(alpha = 0.78f),
                style = AppTextStyles.bodyMedium
            )
            Spacer(modifier = Modifier.height(4.dp))
            val gameZonesSize = state.value.gameZones.size
            // A null default zone shows a fixed placeholder label, while zero zones still prints
            // the count 0.
            val defaultZoneName = defaultZone?.name ?: "未设置"
            Text(
                "共 $gameZonesSize 个分区 · 默认分区：$defaultZoneName",
                color = Color.White.copy(alpha = 0.78f),
                style = AppTextStyles.bodyMedium
            )
        }
    }
}

/**
 * Every field may be absent except groupNo, which is the final fallback for both the avatar name
 * and the title.
 */
internal class GroupGradientCardContent(
    private val groupNo: String,
    private val info: GroupInfo?,
    private val colors: ExtraColors,
    private val group: LicenseGroup?,
) {
    @Composable
    fun BoxScope.Content() {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Example: with info null and group avatar "x", the URL argument comes from
            // groupAvatarUrl(groupNo, "x"); with both absent it gets an empty string.
            RemoteAvatar(
                // A blank best avatar URL falls back to the license group's avatar
                url = groupAvatarUrl(groupNo, info?.bestAvatarUrl.orEmpty().ifBlank { group?.avatar.orEmpty() }),
                name = info?.name ?: groupNo,
                size = 56.dp,
                fallbackColor = Color.White,
                borderColor = Color.White.copy(alpha = 0.5f),
                borderWidth = 2.dp,
            )
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // The title falls back to a prefixed group number, whereas the avatar name above
                // uses the bare groupNo.
                Text(
                    info?.name ?: "群 $groupNo",
                    style = AppTextStyles.titleLarge,
                    color = Color.White,
                )
                Spacer(Modifier.height(4.dp))
                // A missing info object yields a count of 0 and the unbound label rather than an
                // error.
                Text(
                    "${info?.memberCount ?: 0} 人 · ${info?.botName ?: "未绑定"}",
                    style = AppTextStyles.bodyMedium,
                    color = Color.White.copy(alpha = 0.78f),
                )
            }
            // Comparing enabled with true treats a null info or a null flag as stopped, which
            // selects the warning colour. Modifier and true are passed by position.
            StatusChip(
                if (info?.enabled == true) "服务中" else "已停用",
                if (info?.enabled == true) colors.success else colors.warning,
                Modifier,
                true,
            )
        }
    }
}

internal class AccountGradientCardContent(
    private val state: State<AppUiState>
) {
    /**
     * Every value comes from state.value.me except the login account string, which is read from
     * state.value itself.
     */
    @Composable
    fun BoxScope.invoke() {
        Row(
            modifier = Modifier.padding(20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same emailVerified flag drives both the avatar's verified argument and the text
            // line below, so the two always agree.
            RemoteAvatar(
                url = state.value.me.bestAvatar,
                name = state.value.me.displayName,
                size = 56.dp,
                fallbackColor = Color.White,
                borderColor = Color.White.copy(alpha = 0.5f),
                borderWidth = 2.dp,
                verified = state.value.me.emailVerified,
            )
            Spacer(Modifier.width(16.dp))
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = state.value.me.displayName,
                    style = AppTextStyles.titleLarge,
                    color = Color.White
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "当前登录账号：${state.value.account}",
                    color = Color.White.copy(alpha = 0.82f),
                    style = AppTextStyles.bodyMedium
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    text = if (state.value.me.emailVerified) "邮箱已验证" else "邮箱未验证",
                    color = Color.White.copy(alpha = 0.72f),
                    style = AppTextStyles.labelRegular
                )
            }
        }
    }
}
