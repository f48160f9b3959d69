/*
 * Builds a ranking page where the user picks a rank type (character or master level), one enabled
 * game zone and a Top N size, then asks the view model for a ranking and lists the returned rows.
 * Zones come from vm.state after loadGameZones is requested on entry, and the zone choice defaults
 * to the active zone, else the first enabled one. query() sends zoneId, rankBy and top to
 * vm.gameRank, and its callback writes loading, queried, result and error. The lower half of the
 * page uses those four values to show a guide card, an error card, an empty-result card or the row
 * list, and RankRow draws each row.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.gameRank
import com.landelor.qqbot.loadGameZones
import com.landelor.qqbot.data.BackendV6311
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONObject

// 排行榜页：按所选游戏分区实时统计等级排行榜，展示 Top N 排行列表。
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameRankScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Keyed on Unit, so the zone load is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadGameZones() }

    // Disabled zones are dropped here, so the dropdown and the default selection below only ever
    // see enabled zones.
    val zones = state.gameZones.filter { it.enabled }
    var rankBy by remember { mutableStateOf("level") }
    var top by remember { mutableStateOf(20) }
    var zoneId by remember { mutableStateOf("") }
    // Reruns when the zone list or active id changes, but only fills zoneId while it is blank, so
    // a zone the user picked is kept. Example: active id "b" with enabled zones [a, b] picks "b";
    // if "b" is disabled it falls back to "a"; with no enabled zones it stays blank.
    LaunchedEffect(zones, state.gameZoneActiveId) {
        if (zoneId.isBlank()) zoneId = zones.firstOrNull { it.id == state.gameZoneActiveId }?.id ?: zones.firstOrNull()?.id ?: ""
    }
    var loading by remember { mutableStateOf(false) }
    // 是否已经发起过查询；用于区分“未查询/查询中”与“已查询但空数据”。
    var queried by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<BackendV6311.GameRankView?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    fun query() {
        // Without a zone the backend is never called and loading is never set, so the button does
        // not enter its loading state.
        if (zoneId.isBlank()) { error = "请先选择一个已启用的游戏分区"; return }
        loading = true; error = null
        // Every path through this callback first clears loading and sets queried, so the button
        // leaves its loading state after a failed call, a bad body or a backend-reported failure
        // alike.
        vm.gameRank(zoneId, rankBy, top) { ok, raw ->
            loading = false
            queried = true
            // On call failure raw itself is shown as the error text and any earlier result is
            // cleared.
            if (!ok) { error = raw; result = null; return@gameRank }
            // A body that does not parse as a JSON object ends the callback with a fixed
            // parse-failure message.
            val j = runCatching { JSONObject(raw) }.getOrNull() ?: run { error = "解析失败"; return@gameRank }
            val v = BackendV6311.gameRank(j)
            // A parsed view with ok false shows its own msg, or a fallback asking to check the
            // zone connection when msg is blank.
            if (!v.ok) { error = v.msg.ifBlank { "查询失败，请检查分区连接" }; result = null }
            else { result = v; error = null }
        }
    }

    PageScaffold(title = "等级排行榜", onBack = onBack, subtitle = "角色 / 大师等级 · 实时读取游戏库") {
        Text(
            text = "按所选分区的游戏数据库实时统计等级排行（取等级大于 0 的角色，按等级降序）。大师等级字段需在分区编辑中配置（奇迹端通常为 mLevel）。",
            color = extra.muted, style = AppTextStyles.bodyMedium,
        )
        Spacer(Modifier.height(14.dp))

        // 排行类型
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each selector resets queried but leaves result and error alone; queried only matters
            // when both are null, where it brings the guide card back.
            FilterChip(selected = rankBy == "level", onClick = { rankBy = "level"; queried = false }, label = { Text("角色等级") }, modifier = Modifier.weight(1f))
            FilterChip(selected = rankBy == "master", onClick = { rankBy = "master"; queried = false }, label = { Text("大师等级") }, modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        PageSectionLabel("游戏分区")
        if (zones.isNotEmpty()) {
            val names = zones.map { it.name }
            // Remembered inside this branch, so the open state exists only while there are enabled
            // zones.
            var expanded by remember { mutableStateOf(false) }
            // Falls back to a placeholder when zoneId matches no enabled zone, for example while
            // it is still blank.
            val selectedName = zones.firstOrNull { it.id == zoneId }?.name ?: "请选择分区"
            ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                OutlinedTextField(
                    value = selectedName, onValueChange = {}, readOnly = true, label = { Text("选择游戏分区") },
                    trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                )
                ExposedDropdownMenu(expanded, { expanded = false }) {
                    // names was mapped from this same zones list, so names[i] is the name of z.
                    zones.forEachIndexed { i, z ->
                        DropdownMenuItem(text = { Text(names[i]) }, onClick = { zoneId = z.id; queried = false; expanded = false })
                    }
                }
            }
        } else {
            // 未启用任何游戏分区时，提示先去配置
            AppCard {
                Text("暂无已启用的游戏分区", color = extra.muted, style = AppTextStyles.bodyMedium)
                Text(
                    "需先在「服务专区 → 游戏设置」配置并启用游戏分区，排行统计才能读取数据库福利表。",
                    color = extra.muted, style = AppTextStyles.labelRegular,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        PageSectionLabel("取前 N 名")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // top starts at 20, so "Top 20" is the chip selected when the page opens.
            for (k in listOf(10, 20, 30, 50, 100)) SelectableChip(label = "Top $k", selected = top == k, onClick = { top = k; queried = false })
        }

        Spacer(Modifier.height(14.dp))
        // The label switches to a busy text while loading is true; loading is also handed to the
        // button.
        PrimaryActionButton(if (loading) "查询中…" else "🔍 查询排行", ::query, loading = loading)

        Spacer(Modifier.height(14.dp))
        error?.let {
            AppCard { Text(it, color = cs.error, style = AppTextStyles.bodyMedium) }
            Spacer(Modifier.height(10.dp))
        }

        val r = result
        // The guide card needs all three: no result, no error and no finished query. After a
        // failed query result is null but error is set, so only the error card shows.
        if (r == null && !queried && error == null) {
            // 尚未查询时展示引导文案
            AppCard {
                Text("点击「查询排行」按钮后展示等级排行榜", color = extra.muted, style = AppTextStyles.bodyMedium)
            }
        } else if (r != null) {
            // The label follows r.by from the returned view, not the current rankBy chip, so
            // switching chips does not relabel a result already on screen.
            val rankLabel = if (r.by == "master") "大师等级" else "角色等级"
            if (r.rows.isEmpty()) {
                AppCard {
                    Text("该分区暂无符合条件的角色（角色表无等级大于 0 的记录）。", color = extra.muted, style = AppTextStyles.bodyMedium)
                    if (!r.database.isNullOrBlank()) Text("数据库：${r.database}", color = extra.muted, style = AppTextStyles.labelRegular)
                }
            } else {
                AppCard(contentPadding = PaddingValues(0.dp)) {
                    // Rank is the position in rows plus one, so the order of rows in the parsed
                    // view is the ranking shown; the divider is skipped after the last row.
                    r.rows.forEachIndexed { i, row ->
                        RankRow(rank = i + 1, row = row, level = row.level, label = rankLabel)
                        if (i < r.rows.size - 1) HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.10f))
                    }
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "数据来源：分区「${r.zone}」${if (!r.database.isNullOrBlank()) " · 库 ${r.database}" else ""} · 共 ${r.rows.size} 名",
                    color = extra.muted, style = AppTextStyles.labelRegular,
                )
            }
        }
    }
}

@Composable
private fun RankRow(rank: Int, row: BackendV6311.GameRankRow, level: Int, label: String) {
    val cs = MaterialTheme.colorScheme
    val medal = when (rank) { 1 -> "🥇"; 2 -> "🥈"; 3 -> "🥉"; else -> "$rank." }
    // Only used for the plain number of ranks above 3, so it always resolves to the muted color
    // there.
    val topColor = if (rank <= 3) Color(0xFFF59E0B) else LocalExtraColors.current.muted
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(34.dp).background(if (rank <= 3) Color(0xFFF59E0B).copy(alpha = 0.14f) else cs.surfaceVariant, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            // Ranks 1 to 3 show their medal on an amber-tinted circle; other ranks show the bare
            // number on the surfaceVariant circle.
            if (rank <= 3) Text(medal, style = AppTextStyles.label)
            else Text("$rank", color = topColor, style = AppTextStyles.bodyMedium)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // A blank character name or account is shown as "-" so the row never has an empty
            // line.
            Text(row.char.ifBlank { "-" }, style = AppTextStyles.bodyMedium)
            Text("账号 ${row.account.ifBlank { "-" }}", color = LocalExtraColors.current.muted, style = AppTextStyles.labelRegular)
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.Top) {
            // The number comes from the level parameter, which the caller fills with row.level.
            Text("$level", color = Color(0xFFE0563F), style = AppTextStyles.numberMedium)
            Text(label, color = LocalExtraColors.current.muted, style = AppTextStyles.labelRegular)
        }
    }
}
