/*
 * Shows a fixed explanation inside a column, with no state of its own: a title, a paragraph on why
 * verification-code SMS can arrive late, and a note on how this page compares balances and sent
 * counts. The passed ColorScheme and ExtraColors only choose text colors.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * 顶部简要说明：验证码延迟的原因。
 */

internal class SmsChannelNotes(private val cs: ColorScheme, private val extra: ExtraColors) {
    @Composable
    fun ColumnScope.Content() {
            Text(
                "验证码为什么会延迟？",
                color = cs.onSurface,
                style = AppTextStyles.titleMedium,
            )
            // The 6.dp gaps are set directly here rather than taken from AppDimens.itemGap.
            Spacer(Modifier.height(6.dp))
            Text(
                "服务器到短信宝实测约 100~300ms，接口返回 0 只表示「已接受提交」。" +
                    "若短信正文与短信宝后台已审核模板不是逐字一致（含签名括号、标点、分钟数、编码），" +
                    "短信会被放进模板匹配 / 排队队列，数分钟后才下发且余额延后扣减。",
                color = cs.onSurfaceVariant,
                style = AppTextStyles.labelRegular,
            )
            Spacer(Modifier.height(6.dp))
            // This note uses extra.muted, while the paragraph above uses onSurfaceVariant. It
            // matches the placeholder color in the channel actions panel.
            Text(
                "本页先显示「实际发送内容」，再用通道对照测试比较发送前后的余额与已发条数，判定是否走即时快速通道。",
                color = extra.muted,
                style = AppTextStyles.labelRegular,
            )
    }
}
