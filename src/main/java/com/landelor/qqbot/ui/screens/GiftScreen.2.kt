package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.StatTile
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

// Overview tab of the gift screen: stat tiles, distribution notes and the list of pending members.
@Composable
private fun OverviewTab(v: BackendV6356.GiftView, busy: Boolean, onImport: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // weight(1f) on each tile splits the row evenly, giving a two-by-two grid across both rows.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatTile("礼包码总数", v.stats.total.toString(), Icons.Default.Redeem, cs.primary, Modifier.weight(1f))
        StatTile("未发放", v.stats.unused.toString(), Icons.Default.Inventory2, Color(0xFF1B8A5A), Modifier.weight(1f))
    }
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        StatTile("已发放", v.stats.sent.toString(), Icons.Default.Send, Color(0xFF0A8FC9), Modifier.weight(1f))
        // This count comes from v.joined, not from v.stats like the other three tiles.
        StatTile("已登记新人", v.joined.toString(), Icons.Default.PersonAdd, Color(0xFF8B5CF6), Modifier.weight(1f))
    }
    Spacer(Modifier.height(12.dp))

    AppCard {
        Text("发放说明", color = cs.onSurface, style = AppTextStyles.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "按 QQ / OpenID 识别成员：退群重进仍是同一人，首次进群时间不刷新，不能重复领取。" +
                "待加好友补发是已取码但私聊失败的成员，加好友后自动补发。",
            color = extra.muted, style = AppTextStyles.bodyMedium
        )
        Spacer(Modifier.height(10.dp))
        // The chip's text and colour both follow cfg.enabled, so they always agree.
        StatusChip(
            if (v.cfg.enabled) "领取指令已开启" else "领取指令已关闭",
            if (v.cfg.enabled) Color(0xFF1B8A5A) else cs.error
        )
        Spacer(Modifier.height(6.dp))
        // Only the exact value "auto" shows the join-time mode label; any other mode string,
        // including empty or unknown values, shows the claim-command label.
        Text("发放模式：" + if (v.cfg.mode == "auto") "进群即发（旧方式）" else "指令领取（推荐）", color = cs.onSurface, style = AppTextStyles.bodyMedium)
        // A blank claim command shows a placeholder instead of an empty label.
        Text("领取指令：" + v.cfg.claimCmd.ifBlank { "未设置" }, color = cs.onSurface, style = AppTextStyles.bodyMedium)
        Spacer(Modifier.height(12.dp))
        // While busy, the import button shows its loading state.
        PrimaryActionButton("批量导入礼包码", onImport, loading = busy)
    }

    // The pending card is left out entirely when the list is empty, so no zero-count header
    // appears.
    if (v.pending.isNotEmpty()) {
        Spacer(Modifier.height(12.dp))
        AppCard {
            Text("待加好友补发（" + v.pending.size + "）", color = cs.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(8.dp))
            v.pending.forEach { p ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // A blank nickname falls back to a generic member label so the row never
                        // renders empty.
                        Text(p.nick.ifBlank { "成员" }, color = cs.onSurface, style = AppTextStyles.bodyMedium)
                        Text("预留码：" + p.code, color = extra.muted, style = AppTextStyles.label)
                    }
                }
            }
        }
    }
}
