/*
 * Shows one feature's configuration screen, built from the view model's state and the feature id.
 * The id is mapped through ConfigSpecs to a collection name, and ExtraMappers turns the raw state
 * data for that collection into rows. Those rows drive the enabled counts, the master switch, a
 * short preview list and the statistics grid. Flipping the master switch writes every row back
 * with one shared enabled value through vm.saveCollection. Both bottom buttons, and the switch
 * when there are no rows, send the user to the collection's config list through onOpenConfigList.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.loadGameZones
import com.landelor.qqbot.saveCollection
import com.landelor.qqbot.data.ConfigRow
import com.landelor.qqbot.data.ConfigSpecs
import com.landelor.qqbot.data.ExtraMappers
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.ConfigNoticeCard
import com.landelor.qqbot.ui.components.FeatureStatusHeader
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import com.landelor.qqbot.ui.theme.LocalExtraColors
import com.landelor.qqbot.ui.theme.featureTintPalette

import org.json.JSONArray
import org.json.JSONObject

/**
 * Recomposes whenever vm.state emits, so every value derived below is recomputed from the latest
 * state; it holds no local state apart from the scroll position.
 */
@Composable
fun FeatureDetailScreen(
    vm: AppViewModel,
    featureId: String,
    onBack: () -> Unit,
    onOpenConfigList: (String) -> Unit,
    onOpenGameZone: () -> Unit = {},
) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // Null when the id is not in the loaded feature list, so every feature-derived value below
    // falls back to the collection's own title and description, or to a default emoji.
    val feature = state.features.find { it.id == featureId }
    val collection = ConfigSpecs.featureCollection(featureId)

    // 签到类配置进入页面时加载游戏空间列表
    LaunchedEffect(featureId) { if (collection == "signin") vm.loadGameZones() }

    val collectionTitle = ConfigSpecs.title(collection)
    val collectionDesc = ConfigSpecs.description(collection)
    // A blank name counts as missing, the same as null, so an empty name string still yields a
    // readable title.
    val featureName = feature?.name?.takeIf { it.isNotBlank() } ?: collectionTitle
    val featureEmoji = feature?.emoji?.takeIf { it.isNotBlank() } ?: "⚙️"
    val featureDesc = feature?.description?.takeIf { it.isNotBlank() } ?: collectionDesc
    // Clamps the index into the palette range, and a null feature uses index 0; for example, with
    // six colours a tintIndex of 9 becomes 5 and -2 becomes 0.
    val featureTint: Color =
        featureTintPalette[(feature?.tintIndex ?: 0).coerceIn(0, featureTintPalette.lastIndex)]

    // Rows are re-derived from rawData on every recomposition, so after a save followed by a
    // refresh the counts and previews follow the new data.
    val rows = ExtraMappers.rows(state.rawData, collection)
    val total = rows.size
    val enabledCount = rows.count { it.enabled }
    // Every row is either enabled or disabled, so disabled is the remainder; 5 rows with 2 enabled
    // gives 3.
    val disabledCount = total - enabledCount
    // Keeps only non-blank group numbers and counts each once; group numbers "1", "", "1" and "2"
    // give two groups.
    val groups = rows.map { it.groupNo }.filter { it.isNotBlank() }.distinct()
    // 任一条目启用即视为总开关打开；关闭总开关会把全部条目改为停用
    val masterOn = enabledCount > 0

    // Local function that captures this composition's rows, so it always writes back the rows
    // shown on screen. With no rows there is nothing to switch, so it shows a toast and opens the
    // config list instead of saving.
    fun setAllEnabled(enabled: Boolean) {
        if (rows.isEmpty()) {
            vm.showToast("请先在下方添加配置")
            onOpenConfigList(collection)
            return
        }
        // Each row's JSON is rebuilt from its string form, so putting "enabled" changes a new
        // object rather than row.json. All other fields pass through unchanged, and the whole
        // collection is saved as one array.
        val arr = JSONArray()
        rows.forEach { row ->
            val o = JSONObject(row.json.toString())
            o.put("enabled", enabled)
            arr.put(o)
        }
        vm.saveCollection(collection, arr, "「$featureName」已${if (enabled) "启用" else "停用"}")
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        featureName,
                        color = cs.onSurface,
                        maxLines = 1,
                        style = AppTextStyles.titleMedium,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text("返回", style = AppTextStyles.labelRegular)
                    }
                },
                actions = {
                    TextButton(onClick = { vm.refresh() }, enabled = !state.busy) {
                        Text("刷新", style = AppTextStyles.labelRegular)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = cs.surface,
                    navigationIconContentColor = cs.onSurface,
                    titleContentColor = cs.onSurface,
                    actionIconContentColor = cs.onSurface,
                ),
            )
        },
        bottomBar = {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(cs.surface),
            ) {
                // This button and the outlined one below run the same navigation and differ only
                // in emphasis.
                Button(
                    onClick = { onOpenConfigList(collection) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    enabled = !state.busy,
                    shape = AppShapes.button,
                    colors = ButtonDefaults.buttonColors(containerColor = cs.primary),
                ) { Text("打开配置管理", color = cs.onPrimary, style = AppTextStyles.label) }
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { onOpenConfigList(collection) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    enabled = !state.busy,
                    shape = AppShapes.button,
                ) {
                    Text("添加配置", style = AppTextStyles.label)
                }
            }
        },
        containerColor = cs.background,
    ) { padding ->
        val scroll = rememberScrollState()
        // Applies the Scaffold padding before verticalScroll so content does not slide under the
        // bars, and adds the screen margins inside the scrolling area.
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(scroll)
                .padding(horizontal = AppDimens.screenPadding)
                .padding(top = 16.dp, bottom = 24.dp),
        ) {
            // The switch state comes from masterOn rather than local state, so it only moves once
            // the saved data comes back through state.
            FeatureStatusHeader(
                title = featureName,
                subtitle = featureDesc,
                enabled = masterOn,
                emoji = featureEmoji,
                tint = featureTint,
                detail = "$enabledCount / $total 条配置已启用",
                showSwitch = true,
                busy = state.busy,
                onToggle = { setAllEnabled(it) },
            )

            Spacer(Modifier.height(16.dp))
            DetailSectionLabel("配置摘要 · $collectionTitle")
            AppCard(
                Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
            ) {
                // Placeholder row for an empty collection, drawn with the muted tint instead of
                // the feature colour.
                if (rows.isEmpty()) {
                    ConfigRecordRow(
                        title = "暂未添加配置",
                        subtitle = "添加后可单独启用或停用",
                        groupNo = "—",
                        enabled = false,
                        tint = extra.muted,
                    )
                } else {
                    // Previews at most three rows; with 5 rows max is 3, so rows 0 to 2 are shown
                    // with a divider after rows 0 and 1 only.
                    val max = minOf(3, rows.size)
                    rows.subList(0, max).forEachIndexed { i, row ->
                        ConfigRecordRow(
                            title = configTitle(row, collection),
                            subtitle = configSubtitle(row, collection),
                            groupNo = row.groupNo.ifBlank { "—" },
                            enabled = row.enabled,
                            tint = featureTint,
                        )
                        if (i < max - 1) DetailDivider()
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            DetailSectionLabel("数据统计")
            AppCard(
                Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            ) {
                FeatureStatistics(
                    total = total,
                    enabledCount = enabledCount,
                    disabledCount = disabledCount,
                    groups = groups,
                    extra = extra,
                    cs = cs,
                )
            }

            // The game-zone extension only applies to the signin collection, which is also the
            // only case where the LaunchedEffect above loads gameZones.
            if (collection == "signin") {
                Spacer(Modifier.height(16.dp))
                DetailSectionLabel("扩展设置 · 按账号生效")
                AppCard(Modifier.fillMaxWidth(), shape = AppShapes.cardSmall, contentPadding = PaddingValues(16.dp)) {
                    // Tapping this row goes to onOpenGameZone, and its subtitle reports how many
                    // zones are loaded, for example "已维护 4 个游戏".
                    ExtensionRow(
                        icon = Icons.Default.Apps,
                        iconBg = extra.successContainer,
                        iconFg = extra.success,
                        title = "游戏空间",
                        subtitle = if (state.gameZones.isEmpty()) "未维护游戏池" else "已维护 ${state.gameZones.size} 个游戏",
                        value = "去设置",
                        valueColor = featureTint,
                        showChevron = true,
                        trailingContent = null,
                        onClick = onOpenGameZone,
                    )
                    Spacer(Modifier.height(8.dp))
                    // No onClick is passed, so this row is not clickable, and its empty trailing
                    // slot adds nothing.
                    ExtensionRow(
                        icon = Icons.Default.MenuBook,
                        iconBg = cs.primaryContainer,
                        iconFg = cs.primary,
                        title = "新闻推送",
                        subtitle = "暂未接入，增加配置后增加",
                        value = "未启用",
                        valueColor = cs.onSurfaceVariant,
                        showChevron = false,
                        trailingContent = {},
                    )
                }
            }

            Spacer(Modifier.height(16.dp))
            // Gives a second refresh entry point, with the same busy guard as the top bar action.
            ConfigNoticeCard(
                onRefresh = { vm.refresh() },
                busy = state.busy,
                title = collectionTitle,
                message = collectionDesc,
            )
        }
    }
}

@Composable
private fun DetailSectionLabel(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(vertical = 8.dp),
        color = LocalExtraColors.current.muted,
        style = AppTextStyles.label,
    )
}

/**
 * Compact record line: a tinted icon tile, then three single-line texts, then a status chip that
 * reads either 启用 or 停用.
 */
@Composable
private fun ConfigRecordRow(
    title: String,
    subtitle: String,
    groupNo: String,
    enabled: Boolean,
    tint: Color,
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background uses the tint at 14% opacity, while the icon uses the full tint.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(AppShapes.iconTile)
                .background(tint.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Default.Tune, contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1 lets the text column take all the space left between the fixed tile and the
        // chip, so long titles are cut at one line instead of pushing the chip out.
        Column(Modifier.weight(1f)) {
            Text(title, color = cs.onSurface, maxLines = 1, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = extra.muted, maxLines = 1, style = AppTextStyles.labelRegular)
            Spacer(Modifier.height(2.dp))
            // A blank group number shows as a dash here as well, so callers do not have to pass
            // "—" themselves.
            Text("群 ${groupNo.ifBlank { "—" }}", color = extra.muted, maxLines = 1, style = AppTextStyles.labelRegular)
        }
        Spacer(Modifier.width(8.dp))
        StatusChip(
            text = if (enabled) "启用" else "停用",
            tone = if (enabled) extra.success else extra.muted,
        )
    }
}

/**
 * Not private, so other screens can use this one-pixel-high separator in the soft outline colour.
 */
@Composable
fun DetailDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(LocalExtraColors.current.outlineSoft),
    )
}

/** 配置行的标题与副标题（取自 ConfigSpecs.summary）。 */
internal fun configTitle(row: ConfigRow, collection: String): String = ConfigSpecs.summary(collection, row).first

/**
 * Calls ConfigSpecs.summary a second time, separately from configTitle, so the summary is worked
 * out twice for each previewed row.
 */
internal fun configSubtitle(row: ConfigRow, collection: String): String = ConfigSpecs.summary(collection, row).second

/** 数据统计：总数、启用、停用与覆盖群数，四格并排。 */
@Composable
private fun FeatureStatistics(
    total: Int,
    enabledCount: Int,
    disabledCount: Int,
    groups: List<String>,
    extra: ExtraColors,
    cs: ColorScheme,
) {
    // Four columns of equal weight split the width evenly, whatever the length of their numbers.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        listOf(
            Triple("总配置", total, cs.onSurface),
            Triple("已启用", enabledCount, extra.success),
            Triple("已停用", disabledCount, extra.muted),
            Triple("覆盖群", groups.size, cs.primary),
        ).forEach { (label, value, color) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(value.toString(), color = color, style = AppTextStyles.numberMedium)
                Text(label, color = extra.muted, style = AppTextStyles.labelRegular)
            }
        }
    }
}

/** 扩展设置行：图标、标题与说明，右侧为状态值、可选的附加内容与箭头。 */
@Composable
private fun ExtensionRow(
    icon: ImageVector,
    iconBg: Color,
    iconFg: Color,
    title: String,
    subtitle: String,
    value: String,
    valueColor: Color,
    showChevron: Boolean,
    trailingContent: (@Composable () -> Unit)?,
    onClick: (() -> Unit)? = null,
) {
    // clickable is applied before the vertical padding, so the tap area and ripple include the
    // padded margin; with no onClick the row ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(AppShapes.iconTile).background(iconBg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = iconFg)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleMedium)
            Text(subtitle, color = LocalExtraColors.current.muted, style = AppTextStyles.labelRegular)
        }
        // The value text sits after the weighted column, so it and any trailing content stay
        // pinned to the right edge.
        Text(value, color = valueColor, style = AppTextStyles.label)
        trailingContent?.invoke()
        // The chevron takes valueColor, so it matches the value text next to it.
        if (showChevron) Icon(Icons.Default.ChevronRight, contentDescription = null, tint = valueColor)
    }
}
