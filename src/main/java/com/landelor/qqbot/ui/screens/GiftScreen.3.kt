package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

// The gift codes tab: lists the codes of the group with their status,
// sorted so that sent codes come last.

@Composable
private fun CodesTab(view: BackendV6356.GiftView) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalExtraColors.current
    // Booleans sort false before true, and sortedBy is stable, so each group keeps the order it
    // had in view.codes.
    val codes = view.codes.sortedBy { it.status == "sent" } // 待发在前，已发在后
    AppCard {
        Text("礼包码池（${view.codes.size}）", style = AppTextStyles.titleMedium, color = cs.onSurface)
        Spacer(Modifier.height(8.dp))
        if (codes.isEmpty()) {
            Text("本群还没有礼包码，请在「概览」或配置页导入。",
                style = AppTextStyles.bodyMedium, color = ext.muted)
        } else {
            codes.forEach { c ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1f takes the width left after the chip, which keeps the chip at the
                    // right edge.
                    Column(Modifier.weight(1f)) {
                        Text(c.code, style = AppTextStyles.bodyMedium, color = cs.onSurface)
                        // The separator and name are added only for a non-blank toName, so an
                        // unsent code shows just its status label.
                        val sub = c.statusLabel + if (c.toName.isNotBlank()) " · ${c.toName}" else ""
                        Text(sub, style = AppTextStyles.label, color = ext.muted)
                    }
                    // Only "sent" and "pending" have their own colour; any other status, including
                    // an empty one, gets the green fallback.
                    StatusChip(
                        c.statusLabel,
                        when (c.status) {
                            "sent" -> Color(0xFF0A8FC9)
                            "pending" -> Color(0xFFB26A00)
                            else -> Color(0xFF1B8A5A)
                        },
                    )
                }
                HorizontalDivider(color = ext.outlineSoft)
            }
        }
    }
}
