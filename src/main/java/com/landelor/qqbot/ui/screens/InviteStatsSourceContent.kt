/*
 * Renders a card section that explains where invite statistics come from and how they are counted.
 * It shows a heading row with an info icon, two fixed paragraphs, and then up to two optional
 * lines built from InviteStats. Colors come from the ColorScheme and ExtraColors that are passed
 * in, and styles come from AppTextStyles. The composables are emitted one after another, so the
 * caller's column sets their vertical layout.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.data.InviteStats
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Its operator invoke takes a ColumnScope, so an instance can be called from any column content;
 * it draws only from the three values given at construction.
 */
private class InviteStatsSourceContent(
    private val cs: ColorScheme,
    private val stats: InviteStats,
    private val extra: ExtraColors,
) {
    @Composable
    operator fun invoke(appCard: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            // With a null contentDescription the icon is decorative, and the heading text beside
            // it carries the meaning.
            Icon(Icons.Default.Info, contentDescription = null, modifier = Modifier.size(18.dp), tint = extra.accentPurple)
            Spacer(Modifier.width(8.dp))
            Text("数据来源与计算方式", color = cs.onSurface, style = AppTextStyles.titleMedium)
        }
        Spacer(Modifier.height(10.dp))
        Text(
            "数据来自 OneBot v11 的「群成员增加 / 减少」事件上报，记录谁邀请、邀请人 QQ 与昵称、被邀请人、入群时间，以及之后的退群 / 被踢。有效邀请 = 当前仍在群内的被邀请人数。",
            color = cs.onSurfaceVariant,
            style = AppTextStyles.bodyMedium
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "管理员可查看全部群，普通用户仅能查看自己管理的群；统计从该功能上线起累计，不追溯历史进群。",
            color = cs.onSurfaceVariant,
            style = AppTextStyles.bodyMedium
        )
        // The range line shows when either field is non-blank, and its spacer sits inside the
        // check so no gap is left when the line is hidden.
        if (stats.scope.isNotBlank() || stats.groupNo.isNotBlank()) {
            Spacer(Modifier.height(10.dp))
            val range = buildString {
                append("本次统计范围：")
                if (stats.groupNo.isNotBlank()) append("群 ${stats.groupNo}")
                // The separator is added only when both parts exist. For example, groupNo "123"
                // with scope "all" gives "群 123 · all", while scope alone gives just "all" after
                // the prefix.
                if (stats.groupNo.isNotBlank() && stats.scope.isNotBlank()) append(" · ")
                if (stats.scope.isNotBlank()) append(stats.scope)
            }
            Text(range, color = extra.muted, style = AppTextStyles.labelRegular)
        }
        // The operator suffix in parentheses is appended only when lastClearBy is non-blank;
        // otherwise an empty string is added.
        if (stats.lastClearAt.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                "上次清空：${stats.lastClearAt}${if (stats.lastClearBy.isNotBlank()) "（操作人 ${stats.lastClearBy}）" else ""}",
                color = extra.muted,
                style = AppTextStyles.labelRegular
            )
        }
    }
}
