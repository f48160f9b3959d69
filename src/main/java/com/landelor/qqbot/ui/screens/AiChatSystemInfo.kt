/*
 * Renders the AI settings as label/value InfoRow lines followed by the system prompt, reading each
 * value from the AiSettings given at construction. Content must be called inside a ColumnScope, so
 * the rows stack vertically.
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

import com.landelor.qqbot.data.AiSettings
import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** AI 设置信息卡片内容 */
private class AiChatSystemInfo(
    private val ai: AiSettings,
    private val extra: ExtraColors,
    private val cs: ColorScheme
) {
    @Composable
    fun ColumnScope.Content() {
        // Blank text fields show a dash so the row is not left empty, while the numeric fields
        // below are shown through toString as they are.
        InfoRow("服务商", ai.provider.ifBlank { "—" })
        InfoRow("最大 Tokens", ai.maxTokens.toString())
        InfoRow("温度", ai.temperature.toString())
        InfoRow("上下文轮数", ai.context.toString())
        InfoRow("每日限额", ai.dailyLimit.toString())
        InfoRow("触发方式", ai.trigger.ifBlank { "—" })
        InfoRow("指令前缀", ai.prefix.ifBlank { "—" })
        Spacer(Modifier.height(6.dp))
        Text("系统提示词", color = extra.muted, style = AppTextStyles.label)
        Spacer(Modifier.height(2.dp))
        // A blank system prompt, including one of only whitespace, shows a "not set" placeholder
        // instead of an empty line.
        Text(
            if (ai.systemPrompt.isBlank()) "（未设置）" else ai.systemPrompt,
            color = cs.onSurface,
            style = AppTextStyles.bodyMedium
        )
    }
}
