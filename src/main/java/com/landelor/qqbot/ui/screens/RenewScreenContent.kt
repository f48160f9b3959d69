/*
 * Builds the group summary shown on the renewal screen from an optional LicenseGroup and the group
 * number: an avatar-and-title row, a thin divider, then two label/value rows. Content is an
 * extension on ColumnScope, so it can only be called from inside a Column's scope. When group is
 * null, each field falls back: the name becomes the group number, the expiry a dash, and the days
 * left 0.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.LicenseGroup
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** 续费界面中群信息卡片的内容 */
internal class RenewScreenContent(
    private val scheme: ColorScheme,
    private val extra: ExtraColors,
    private val group: LicenseGroup?,
    private val groupNo: String,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start) {
            // The avatar URL gets an empty avatar string when group is null, and the display name
            // falls back to the bare group number.
            RemoteAvatar(groupAvatarUrl(groupNo, group?.avatar ?: ""),
                group?.name ?: groupNo, size = 48.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width remains after the 48dp avatar and
            // 12dp spacer.
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(group?.name ?: "群 $groupNo",
                    color = scheme.onSurface,
                    style = AppTextStyles.titleLarge)
                Spacer(Modifier.height(3.dp))
                // Comparing with == true makes a null group count as non-permanent, so a missing
                // group shows an expiry of "—".
                Text(if (group?.permanent == true) "永久授权 · 无需续费" else "当前到期 ${group?.expireText ?: "—"}",
                    style = AppTextStyles.bodyMedium,
                    color = extra.muted)
            }
        }
        Spacer(Modifier.height(14.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(extra.outlineSoft))
        Spacer(Modifier.height(10.dp))
        // A blank or empty label is treated like a missing one and shows the per-group default.
        InfoRow("授权状态", group?.label?.takeIf { it.isNotBlank() } ?: "按群授权")
        // Permanent wins over daysLeft; a null group or null daysLeft shows "0 天".
        InfoRow("剩余天数", if (group?.permanent == true) "永久" else "${group?.daysLeft ?: 0} 天")
    }
}
