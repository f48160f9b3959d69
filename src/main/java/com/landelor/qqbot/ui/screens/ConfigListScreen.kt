/*
 * Lists every row of one config collection and routes to the editor. Rows come from
 * ExtraMappers.rows over the latest rawData on each composition, and a row's list position is the
 * index handed to onEdit. The editor must therefore read the same list in the same order for the
 * index to point at the same row. The add button passes -1, which the editor treats as a new row.
 * Each row shows its title, subtitle, group number and an enabled chip.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.ConfigSpecs
import com.landelor.qqbot.data.ExtraMappers
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 配置管理：一个集合（rules、welcome ...）的全部配置行，点行编辑，「添加配置」新建（index = -1）。 */
@Composable
fun ConfigListScreen(vm: AppViewModel, collection: String, onBack: () -> Unit, onEdit: (Int) -> Unit) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // 每次重组都从最新的 rawData 取行，保存后刷新即可看到新行
    val rows = ExtraMappers.rows(state.rawData, collection)

    PageScaffold(title = ConfigSpecs.title(collection), onBack = onBack, subtitle = ConfigSpecs.description(collection)) {
        // -1 is the index that asks the editor for a new row. The button is disabled while busy,
        // like the editor's save.
        PrimaryActionButton("添加配置", { onEdit(-1) }, enabled = !state.busy)
        Spacer(Modifier.height(12.dp))
        PageSectionLabel("配置列表 · ${rows.size}")
        AppCard(Modifier.fillMaxWidth()) {
            if (rows.isEmpty()) {
                Text("暂无配置，点上方「添加配置」新建", color = extra.muted, style = AppTextStyles.bodyMedium)
            }
            rows.forEachIndexed { i, row ->
                Row(
                    Modifier.fillMaxWidth().clickable { onEdit(i) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        // Title and subtitle are cut to a single line.
                        Text(configTitle(row, collection), color = cs.onSurface, maxLines = 1, style = AppTextStyles.titleMedium)
                        Text(configSubtitle(row, collection), color = extra.muted, maxLines = 1, style = AppTextStyles.labelRegular)
                        // A blank group number is shown as "—".
                        Text("群 ${row.groupNo.ifBlank { "—" }}", color = extra.muted, maxLines = 1, style = AppTextStyles.labelRegular)
                    }
                    Spacer(Modifier.width(8.dp))
                    // Both the chip text and its colour follow row.enabled.
                    StatusChip(if (row.enabled) "启用" else "停用", if (row.enabled) extra.success else extra.muted)
                }
                // Dividers are drawn only between rows, never after the last one.
                if (i < rows.lastIndex) DetailDivider()
            }
        }
    }
}
