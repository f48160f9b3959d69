package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.GroupInfo
import com.landelor.qqbot.data.LicenseGroup
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Every field except groupNo may be null. A null info still draws a full header from groupNo
 * alone, with a member count of 0 and the unbound label.
 */
internal class GradientCardContent(
    private val groupNo: String,
    private val info: GroupInfo?,
    private val colors: ExtraColors,
    private val group: LicenseGroup?,
) {
    /**
     * Declared on BoxScope, so callers can only place it inside a Box.
     */
    @Composable
    fun BoxScope.Content() {
        Row(
            modifier = Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RemoteAvatar(
                // A blank best avatar URL falls back to the license group's avatar
                url = groupAvatarUrl(groupNo, info?.bestAvatarUrl.orEmpty().ifBlank { group?.avatar.orEmpty() }),
                name = info?.name ?: groupNo,
                size = 56.dp,
                background = Color.White,
                borderColor = Color.White.copy(alpha = 0.5f),
                borderWidth = 2.dp,
            )
            Spacer(Modifier.width(14.dp))
            // Weight 1f gives the text column all width left after the avatar, which keeps the
            // status chip pinned at the row's end.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text(
                    info?.name ?: "群 $groupNo",
                    style = AppTextStyles.titleLarge,
                    color = Color.White,
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "${info?.memberCount ?: 0} 人 · ${info?.botName ?: "未绑定"}",
                    style = AppTextStyles.bodyMedium,
                    color = Color.White.copy(alpha = 0.78f),
                )
            }
            // Only an explicit true counts as enabled. A null info or null flag shows the stopped
            // label in the warning colour.
            StatusChip(
                if (info?.enabled == true) "服务中" else "已停用",
                if (info?.enabled == true) colors.success else colors.warning,
                Modifier,
                true,
            )
        }
    }
}
