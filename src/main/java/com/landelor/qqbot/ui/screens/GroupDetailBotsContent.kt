/*
 * Lays out a list of bots as tappable cells inside a Column supplied by the caller. The
 * constructor fixes the list, colors, view model and group number. Composition only reads them.
 * Each tap goes straight to AppViewModel.bindGroupBot, and what changes after a bind depends on
 * the list the caller passes in next.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.bindGroupBot
import com.landelor.qqbot.data.BotDetail
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/**
 * Card content of the group detail screen:
 * a chunked 2-column grid of [bots]; tapping a cell binds that bot to the group.
 */
internal class GroupDetailBotsContent(
    private val bots: List<BotDetail>,
    private val extra: ExtraColors,
    private val vm: AppViewModel,
    private val groupNo: String,
    private val cs: ColorScheme,
)
{
    /**
     * Because this is an operator extension on ColumnScope, it can only be called where a Column
     * receiver is in scope, and its rows go into that column.
     */
    @Composable
    operator fun ColumnScope.invoke()
    {
        // Five bots give rows of sizes 2, 2 and 1. An empty list emits nothing at all.
        bots.chunked(2).forEach { row: List<BotDetail> ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying remember on vm, groupNo and the bot reuses one lambda across
                // recompositions and rebuilds it when any key changes.
                row.forEach { b: BotDetail ->
                    val onClick = remember(vm, groupNo, b)
                    {
                        {
                            // The bot's id is sent, not its nick.
                            vm.bindGroupBot(groupNo, b.id)
                        }
                    }
                    // weight(1f) gives both cells an equal share of the row after the 8dp gap.
                    // clip comes first so the background and click ripple follow the chip shape.
                    Box(
                        Modifier
                            .weight(1f)
                            .clip(AppShapes.chip)
                            .background(extra.surfaceVariant)
                            .clickable(onClick = onClick)
                            .padding(horizontal = 12.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // Long nicks are cut to one line with an ellipsis, so every cell keeps the
                        // same height.
                        Text(
                            b.nick,
                            color = cs.onSurface,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = AppTextStyles.labelRegular
                        )
                    }
                }
                // keep a lone bot at half width
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            // This gap follows every row, including the last, so the grid ends with 8dp of space.
            Spacer(Modifier.height(8.dp))
        }
    }
}
