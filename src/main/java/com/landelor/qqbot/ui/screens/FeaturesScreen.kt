/*
 * Renders the group features screen: a header with a refresh button, group filter chips, a
 * progress card, switch rows for two fixed lists of feature ids, and entry rows that open other
 * pages, some of them only when state.isAdmin is true. Data comes from vm.state, while the picked
 * chip lives in local state and becomes a group number. That number decides whether switches read
 * and write every row of a feature's collection or only that group's rows. A flipped switch goes
 * through toggleFeature, and groupRows is shared with enabledIn so that reading and writing match
 * the same rows.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.saveCollection
import com.landelor.qqbot.data.FeatureInfo
import com.landelor.qqbot.data.FeatureKeys
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.ConfigNoticeCard
import com.landelor.qqbot.ui.components.EmojiTile
import com.landelor.qqbot.ui.components.FeatureProgressCard
import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import com.landelor.qqbot.ui.theme.featureTintPalette
import org.json.JSONArray
import org.json.JSONObject

/**
 * Navigation is passed straight through: each onOpen* callback becomes a row's onClick, and a
 * callback left at its default does nothing when tapped.
 */
@Composable
fun FeaturesScreen(
    vm: AppViewModel,
    onFeatureClick: (String) -> Unit,
    onOpenBotManage: () -> Unit,
    onOpenInviteStats: () -> Unit,
    onOpenAiAd: () -> Unit = {},
    onOpenPayBuy: () -> Unit = {},
    onOpenGameCast: () -> Unit = {},
    onOpenNews: () -> Unit = {},
    onOpenBackendHub: () -> Unit = {},
    onOpenXufei: () -> Unit = {},
    onOpenGameRank: () -> Unit = {},
    onOpenGift: () -> Unit = {},
    onOpenUdisc: () -> Unit = {},
    onOpenSecurity: () -> Unit = {}
) {
    // collectAsState recomposes the screen on every new AppUiState, so byId, the counts, the
    // filters and the switch values below are all rebuilt from the latest features, groups and
    // rawData.
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Index into filters: 0 means 全部群 and n ≥ 1 means state.groups[n - 1]. It is held only by
    // remember, so it goes back to 0 when the screen leaves composition; if a refresh shortens the
    // group list past it, no chip looks selected and groupNo falls back to null.
    var selectedFilter by remember { mutableStateOf(0) }

    val byId = state.features.associateBy { it.id }
    val enabledCount = state.features.count { it.enabled }
    val total = state.features.size
    // The total guard avoids 0/0, which would give NaN for an empty feature list. For example, 3
    // of 8 enabled gives progress 0.375 and percent 37, because toInt truncates; the count covers
    // all features whatever group is picked.
    val progress = if (total > 0) enabledCount.toFloat() / total else 0f
    val percent = (progress * 100).toInt()
    val filters = listOf("全部群") + state.groups.map { it.name }
    // Null while 全部群 is picked; otherwise the picked group's number, whose rows the switches
    // show and flip.
    val groupNo = state.groups.getOrNull(selectedFilter - 1)?.number

    // Only these ids, in this order, get switch rows; an id missing from state.features is dropped
    // by mapNotNull below rather than shown empty.
    val automationIds = listOf(
        "auto_reply", "keyword_recall",
        "group_welcome", "scheduler"
    )
    val operationIds = listOf("sign_in", "security", "ranking")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppDimens.screenPadding)
            .padding(top = 16.dp, bottom = 24.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("群功能", style = AppTextStyles.headline, color = cs.onSurface)
                Spacer(Modifier.height(4.dp))
                Text("按群独立配置 · 数据互不干扰", style = AppTextStyles.bodyMedium, color = extra.muted)
            }
            // The button is disabled while state.busy is true, the same flag that ConfigNoticeCard
            // receives at the bottom.
            IconButton(onClick = { vm.refresh() }, enabled = !state.busy) {
                Icon(Icons.Default.Refresh, contentDescription = "刷新功能", tint = cs.primary)
            }
        }

        Spacer(Modifier.height(16.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(AppDimens.innerGap),
            verticalAlignment = Alignment.Top
        ) {
            // Tapping a chip only changes selectedFilter; groupNo and every switch value then
            // recompute from the rawData already held, with no request made.
            filters.forEachIndexed { index, label ->
                SelectableChip(
                    label = label,
                    selected = selectedFilter == index,
                    onClick = { selectedFilter = index },
                    modifier = Modifier.heightIn(min = 48.dp)
                )
            }
        }
        Spacer(Modifier.height(16.dp))

        FeatureProgressCard(enabledCount, total, percent, progress)

        Spacer(Modifier.height(16.dp))
        FeaturesSectionLabel("自动化")
        AppCard(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.cardSmall,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) {
            // Row order follows automationIds, not the order of state.features.
            automationIds.mapNotNull { byId[it] }.forEachIndexed { index, feature ->
                FeaturesFeatureRow(
                    feature = feature,
                    checked = groupNo?.let { enabledIn(state, feature, it) } ?: feature.enabled,
                    onCheckedChange = { target -> toggleFeature(vm, onFeatureClick, state, feature, target, groupNo) },
                    onClick = { onFeatureClick(feature.id) }
                )
                // The index is compared against the filtered list, so a divider appears only
                // between two rendered rows, never after the last one.
                if (index < automationIds.mapNotNull { byId[it] }.lastIndex) FeaturesDivider()
            }
        }

        Spacer(Modifier.height(12.dp))
        FeaturesSectionLabel("互动与运营")
        AppCard(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.cardSmall,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) {
            operationIds.mapNotNull { byId[it] }.forEachIndexed { index, feature ->
                FeaturesFeatureRow(
                    feature = feature,
                    checked = groupNo?.let { enabledIn(state, feature, it) } ?: feature.enabled,
                    onCheckedChange = { target -> toggleFeature(vm, onFeatureClick, state, feature, target, groupNo) },
                    onClick = { onFeatureClick(feature.id) }
                )
                if (index < operationIds.mapNotNull { byId[it] }.lastIndex) FeaturesDivider()
            }
        }

        Spacer(Modifier.height(16.dp))
        FeaturesSectionLabel("运营与管理")
        AppCard(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.cardSmall,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) {
            FeaturesEntryRow(
                emoji = "📊",
                title = "邀请统计",
                subtitle = "查看群成员邀请新成员加群统计与排行",
                tint = extra.brandCyan,
                onClick = onOpenInviteStats
            )
            FeaturesDivider()
            FeaturesEntryRow(
                emoji = "🛡️",
                title = "AI 广告拦截",
                subtitle = "授权状态 · 卡密兑换 · 判定测试 · 按群防护配置",
                tint = extra.accentPurple,
                onClick = onOpenAiAd
            )
            // This entry, and the later ones wrapped in the same check, are left out entirely for
            // non-admins; each carries its own leading divider so the spacing stays right either
            // way.
            if (state.isAdmin) {
                FeaturesDivider()
                FeaturesEntryRow(
                    emoji = "🤖",
                    title = "机器人配置",
                    subtitle = "新增、编辑、启停与头像同步",
                    tint = featureTintPalette[0],
                    onClick = onOpenBotManage
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        FeaturesSectionLabel("服务与资讯")
        AppCard(
            modifier = Modifier.fillMaxWidth(),
            shape = AppShapes.cardSmall,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) {
            FeaturesEntryRow(
                emoji = "🛒",
                title = "在线购买",
                subtitle = "卡密 · 续费 · AI 拦截 · 直播 · 游戏播报 · 优惠码",
                tint = extra.brandCyan,
                onClick = onOpenPayBuy
            )
            FeaturesDivider()
            FeaturesEntryRow(
                emoji = "🎮",
                title = "游戏播报",
                subtitle = "游戏事件播报 · GC- 授权激活 · 采集器",
                tint = extra.accentPurple,
                onClick = onOpenGameCast
            )
            FeaturesDivider()
            FeaturesEntryRow(
                emoji = "📰",
                title = "资讯中心",
                subtitle = "公告与教程 · App 内原生阅读，不跳浏览器",
                tint = featureTintPalette[1],
                onClick = onOpenNews
            )
            FeaturesDivider()
            FeaturesEntryRow(
                emoji = "🧩",
                title = "渠道与运维",
                subtitle = if (state.isAdmin)
                    "企业微信 / 个人微信 · 自检 · 只读预览 · 黑名单"
                else
                    "企业微信 / 个人微信渠道授权卡密兑换",
                tint = featureTintPalette[2],
                onClick = onOpenBackendHub
            )
            FeaturesDivider()
            FeaturesEntryRow(
                emoji = "🏆",
                title = "等级排行榜",
                subtitle = "角色 / 大师等级 · 按游戏分区实时读取",
                tint = featureTintPalette[5],
                onClick = onOpenGameRank
            )
            if (state.isAdmin) {
                FeaturesDivider()
                FeaturesEntryRow(
                    emoji = "💰",
                    title = "续费管家",
                    subtitle = "到期 · 收益 · 催收 · 客户邮件提醒",
                    tint = featureTintPalette[3],
                    onClick = onOpenXufei
                )
            }
            FeaturesDivider()
            FeaturesEntryRow(
                emoji = "🎁",
                title = "进群礼包",
                subtitle = "新人发指令领取 · 机器人私聊发码 · 按群隔离",
                tint = extra.accentPurple,
                onClick = onOpenGift
            )
            if (state.isAdmin) {
                FeaturesDivider()
                FeaturesEntryRow(
                    emoji = "🏷️",
                    title = "用户专属折扣",
                    subtitle = "按用户设置折扣 · 下单自动生效",
                    tint = featureTintPalette[4],
                    onClick = onOpenUdisc
                )
                FeaturesDivider()
                FeaturesEntryRow(
                    emoji = "🛡️",
                    title = "安全自检",
                    subtitle = "默认口令 / 密钥 / 哈希 / HTTPS · 一键修复",
                    tint = cs.error,
                    onClick = onOpenSecurity
                )
            }
        }

        Spacer(Modifier.height(16.dp))
        // Gives a second refresh path at the end of the scroll, sharing the busy flag with the
        // header button.
        ConfigNoticeCard(onRefresh = { vm.refresh() }, busy = state.busy)
    }
}

// Sets "enabled" on every entry of the feature's collection; without entries it opens the feature's detail page.
internal fun toggleFeature(
    vm: AppViewModel,
    onFeatureClick: (String) -> Unit,
    state: AppUiState,
    feature: FeatureInfo,
    target: Boolean,
    groupNo: String? = null
) {
    // A feature with no entry in FeatureKeys.COLLECTION has nothing to toggle, so the user is sent
    // to its detail page instead.
    val collection = FeatureKeys.COLLECTION[feature.id]
    if (collection == null) {
        vm.showToast("暂无配置，可在功能详情页添加")
        onFeatureClick(feature.id)
        return
    }
    // optJSONArray gives null when rawData lacks the key or holds a non-array under it; both cases
    // lead to the same fallback below.
    val array = state.rawData.optJSONArray(collection)
    // With a group picked, only that group's rows are flipped; the others are saved back as they
    // are.
    val rows = array?.let { groupRows(it, groupNo) }.orEmpty()
    // This fallback also covers a picked group that has no rows yet, so a switch flip for that
    // group opens the detail page rather than saving.
    if (array == null || rows.isEmpty()) {
        vm.showToast("暂无配置，可在功能详情页添加")
        onFeatureClick(feature.id)
        return
    }
    val updated = JSONArray()
    // The whole array is rebuilt in its original order and saved, since saveCollection receives
    // the full collection. For example, with three rows and only rows 0 and 2 in the picked group,
    // row 1 is put back as is and rows 0 and 2 get "enabled" set to target.
    for (i in 0 until array.length()) {
        if (i !in rows) { updated.put(array.opt(i)); continue }
        // With no group picked, every index is in rows, so a non-object entry here is replaced by
        // a new object holding only "enabled".
        val item = array.optJSONObject(i) ?: JSONObject()
        // Copying through toString builds a separate JSONObject, so the put below leaves the
        // object inside state.rawData unchanged until the saved data comes back.
        val enabledCopy = JSONObject(item.toString())
        enabledCopy.put("enabled", target)
        updated.put(enabledCopy)
    }
    val verb = if (target) "启用" else "停用"
    // The toast text names the feature and says whether it was turned on or off.
    vm.saveCollection(collection, updated, "「${feature.name}」已$verb")
}

/** Indexes of the rows that belong to groupNo, or of every row when groupNo is null. */
private fun groupRows(array: JSONArray, groupNo: String?) =
    (0 until array.length()).filter { groupNo == null || array.optJSONObject(it)?.optString("groupNo") == groupNo }

/** Whether the feature has an enabled row in groupNo; as in the mapper, a row without the flag counts as enabled. */
private fun enabledIn(state: AppUiState, feature: FeatureInfo, groupNo: String): Boolean {
    // A missing collection reads as off for the group, so the switch shows unchecked.
    val array = state.rawData.optJSONArray(FeatureKeys.COLLECTION[feature.id].orEmpty()) ?: return false
    // getJSONObject only visits indexes that groupRows matched with a non-null group, and only
    // JSON objects can match. One enabled row is enough, so rows with false and one row without
    // the flag still give true.
    return groupRows(array, groupNo).any { array.getJSONObject(it).optBoolean("enabled", true) }
}

/**
 * Entry row used for navigation: the whole row is one click target at least 68dp tall, and the
 * subtitle is cut to one line with an ellipsis.
 */
@Composable
private fun FeaturesEntryRow(
    emoji: String,
    title: String,
    subtitle: String,
    tint: Color,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 68.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tile is tinted by the caller's colour, unlike FeaturesFeatureRow, which picks its
        // tint from the palette.
        EmojiTile(emoji = emoji, tint = tint, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = AppTextStyles.titleMedium, color = cs.onSurface)
            Spacer(Modifier.height(2.dp))
            Text(
                subtitle,
                style = AppTextStyles.labelRegular,
                color = extra.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        // The chevron has no content description, so accessibility services read only the title
        // and subtitle texts.
        Icon(Icons.Default.ChevronRight, contentDescription = null, tint = extra.muted)
    }
}

/**
 * Muted section header with vertical padding that separates the cards.
 */
@Composable
private fun FeaturesSectionLabel(text: String) {
    Text(
        text = text,
        style = AppTextStyles.label,
        color = LocalExtraColors.current.muted,
        modifier = Modifier.padding(vertical = 8.dp)
    )
}

/**
 * Tapping the row body and tapping the switch are separate actions: the row calls onClick, and the
 * switch calls onCheckedChange with the requested value. The switch keeps no state of its own, so
 * it only moves once checked changes after the saved state comes back.
 */
@Composable
internal fun FeaturesFeatureRow(
    feature: FeatureInfo,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    onClick: () -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The modulo wraps large indexes onto the palette. The screen reads featureTintPalette[5], so
    // it has at least six colours; with exactly six, tintIndex 7 would pick entry 1.
    val tint = featureTintPalette[feature.tintIndex % featureTintPalette.size]
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 64.dp)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        EmojiTile(emoji = feature.emoji, tint = tint, size = 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(feature.name, style = AppTextStyles.titleMedium, color = cs.onSurface)
            Spacer(Modifier.height(2.dp))
            Text(
                feature.description,
                style = AppTextStyles.labelRegular,
                color = extra.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        Spacer(Modifier.width(8.dp))
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            modifier = Modifier.semantics { contentDescription = "${feature.name}开关" }
        )
    }
}

/**
 * 1dp full-width line in the outlineSoft colour, placed between rows inside a card.
 */
@Composable
internal fun FeaturesDivider() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(LocalExtraColors.current.outlineSoft)
    )
}
