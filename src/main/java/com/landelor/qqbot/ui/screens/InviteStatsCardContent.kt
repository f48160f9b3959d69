/*
 * Renders the body of a card showing the user's registration invite code, how many people
 * registered with it, who invited the user, and any reward codes earned. The class holds the
 * colors, one InviteInfo snapshot, the clipboard and the view model, and invoke lays the content
 * out top to bottom inside a column the caller supplies. Both kinds of copy action put the raw
 * code on the clipboard and then ask the view model for a toast. The reward section appears only
 * when the reward list is non-empty. Each reward's copy button is disabled and relabeled when its
 * code is blank.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.InviteInfo
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class InviteStatsCardContent(
    private val extra: ExtraColors,
    private val info: InviteInfo,
    private val cs: ColorScheme,
    private val clipboard: ClipboardManager,
    private val vm: AppViewModel,
) {
    /**
     * Called from inside a Column; with(c) makes the caller's ColumnScope the receiver, so every
     * child is stacked directly in that column instead of a new one.
     */
    @Composable
    operator fun invoke(c: ColumnScope) = with(c) {
        // Notice that registration invite codes are separate from group invite stats
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Info,
                null,
                modifier = Modifier.size(16.dp),
                tint = extra.warning
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "以下为「账号注册邀请码」数据，与上方群成员邀请统计是两套独立体系、互不相关",
                color = extra.warning,
                style = AppTextStyles.labelRegular,
            )
        }
        Spacer(Modifier.height(14.dp))
        Text(
            "我的注册邀请码",
            color = extra.muted,
            style = AppTextStyles.labelRegular
        )
        Spacer(Modifier.height(4.dp))
        // A blank or whitespace-only code shows a placeholder instead. The copy button below is
        // disabled for the same condition, so the placeholder can never reach the clipboard.
        Text(
            info.code.ifBlank { "暂无邀请码" },
            color = cs.primary,
            style = AppTextStyles.numberLarge,
        )
        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // weight(1f) takes all width left after the inviter text, pushing that text to the
            // right edge. Top alignment keeps both texts level if the count wraps.
            Text(
                "已邀请 ${info.count} 人注册",
                modifier = Modifier.weight(1f),
                color = cs.onSurfaceVariant,
                style = AppTextStyles.bodyMedium,
            )
            Text(
                "邀请人：${info.invitedBy.ifBlank { "无" }}",
                color = cs.onSurfaceVariant,
                style = AppTextStyles.bodyMedium,
            )
        }
        Spacer(Modifier.height(14.dp))
        // Copies info.code as it stands, then shows the toast. The enabled check uses the same
        // isNotBlank test as the placeholder above.
        PrimaryActionButton("复制邀请码", {
            clipboard.setText(AnnotatedString(info.code))
            vm.showToast("邀请码已复制")
        }, enabled = info.code.isNotBlank())

        // With an empty reward list nothing follows the copy button: no divider, heading or rows.
        if (info.rewards.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // A 1 dp tall full-width box filled with the soft outline color serves as a horizontal
            // divider.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(extra.outlineSoft)
            )
            Spacer(Modifier.height(12.dp))
            Text(
                "邀请奖励卡密",
                color = extra.muted,
                style = AppTextStyles.label,
            )
            Spacer(Modifier.height(6.dp))
            // One row per reward in list order. Every row is composed at once, with no lazy list
            // or scrolling of its own.
            info.rewards.forEach { r ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 6.dp)
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // For invitee "abc" and days 7 this reads "abc · +7 天". A blank invitee
                        // becomes a dash, and maxLines = 1 keeps long names to a single line.
                        Text(
                            "${r.invitee.ifBlank { "—" }} · +${r.days} 天",
                            color = cs.onSurface,
                            style = AppTextStyles.bodyMedium,
                            maxLines = 1,
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            r.time.ifBlank { "—" },
                            color = extra.muted,
                            style = AppTextStyles.labelRegular,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.width(8.dp))
                    // The 44 dp minimum height keeps a usable touch target. A blank reward code
                    // disables the button, so an empty string is never copied.
                    TextButton(
                        onClick = {
                            clipboard.setText(AnnotatedString(r.code))
                            vm.showToast("卡密已复制")
                        },
                        enabled = r.code.isNotBlank(),
                        modifier = Modifier.heightIn(min = 44.dp),
                    ) {
                        // The label uses the same blank-code test as enabled, so a disabled button
                        // reads as not yet issued.
                        InviteStatsRewardCopyLabel(r)

                    }
                }
            }
        }
    }
}

/** 奖励卡密的复制按钮文字；没有卡密时提示未发放。 */
@Composable
private fun InviteStatsRewardCopyLabel(r: com.landelor.qqbot.data.InviteRewardItem) {
    Text(if (r.code.isNotBlank()) "复制卡密" else "未发放", style = AppTextStyles.labelRegular)
}
