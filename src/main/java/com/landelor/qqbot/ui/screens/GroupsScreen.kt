/*
 * Builds the group list screen: it reads group and license data from the view model's state flow,
 * keeps a search query and a selected filter chip as local state, and narrows the list with both
 * before drawing one card per group. The four filter chips and the header show counts worked out
 * from the full list, not the filtered one. Each card sends its switch to the view model's
 * toggleGroup and its taps to the detail navigation callback, keyed by group number.
 * daysUntilExpiry turns a group's expiry date into a day count, and the card uses it only for
 * groups flagged as expiring soon.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Today
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.toggleGroup
import com.landelor.qqbot.data.GroupInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.LicenseAlertCard
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.components.heroBrush
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import com.landelor.qqbot.ui.theme.avatarPalette
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun GroupsScreen(
    vm: AppViewModel,
    onNavigateToLicense: () -> Unit,
    onNavigateToGroupOpen: () -> Unit,
    onNavigateToGroupDetail: (String) -> Unit,
) {
    // Collecting the flow recomposes the screen on every new state, so all the counts and the
    // filtered list below are worked out again from scratch each time.
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The query and the filter index are kept by remember, so they survive recomposition but reset
    // when the composable leaves the composition.
    var query by remember { mutableStateOf("") }
    // Index into filters: 0 all, 1 enabled, 2 expiring soon, 3 disabled
    var selectedFilter by remember { mutableStateOf(0) }
    val groups = state.groups
    // Enabled and disabled counts split the list between them, so they always add up to
    // groups.size; expiring groups are counted apart and can fall into either.
    val enabledCount = groups.count { it.enabled }
    val expiringCount = groups.count { it.expiringSoon }
    val disabledCount = groups.count { !it.enabled }
    // The order of these pairs sets the chip indices, and the when below relies on that order, so
    // reordering them changes which test each chip applies.
    val filters = listOf("全部" to groups.size, "已启用" to enabledCount, "即将到期" to expiringCount, "未启用" to disabledCount)
    // Both tests must pass. For example, query "12" with filter 1 keeps only enabled groups whose
    // name contains "12" in any case, or whose number contains "12".
    val visibleGroups = groups.filter { group ->
        val matchesQuery = query.isBlank() ||
            group.name.contains(query, ignoreCase = true) ||
            group.number.contains(query)
        // Any index outside 1 to 3, including 0, keeps every group.
        val matchesFilter = when (selectedFilter) {
            1 -> group.enabled
            2 -> group.expiringSoon
            3 -> !group.enabled
            else -> true
        }
        matchesQuery && matchesFilter
    }

    Box(Modifier.fillMaxSize()) {
        // The 120dp bottom padding keeps the last card clear of the floating button, which sits
        // over this column inside the same Box.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppDimens.screenPadding)
                .padding(bottom = 120.dp, top = 16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("我的群", style = AppTextStyles.headline, color = cs.onSurface)
                    Spacer(Modifier.height(4.dp))
                    Text("共 ${groups.size} 个群 · $enabledCount 个已启用", style = AppTextStyles.bodyMedium, color = extra.muted)
                }
                // The button is disabled while state.busy is true, so no refresh can be started
                // from here while the state reports busy.
                IconButton(onClick = { vm.refresh() }, enabled = !state.busy) {
                    Icon(Icons.Default.Refresh, contentDescription = "刷新群列表", tint = cs.primary)
                }
            }

            Spacer(Modifier.height(16.dp))

            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("搜索 群名 / 群号") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = AppShapes.field,
            )

            Spacer(Modifier.height(12.dp))

            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each chip gets weight 1, so the four chips share the row width equally whatever
                // their label length.
                filters.forEachIndexed { index, (label, count) ->
                    FilterChipPill(
                        label = label,
                        count = count,
                        selected = selectedFilter == index,
                        onClick = { selectedFilter = index },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Spacer(Modifier.height(16.dp))

            // The alert card gets the expiring count from this screen's groups and the expired
            // count from the license state.
            LicenseAlertCard(expiringCount, state.license.expiredCount, onNavigateToLicense)

            Spacer(Modifier.height(16.dp))

            Text("全部群聊", style = AppTextStyles.label, color = extra.muted)
            Spacer(Modifier.height(8.dp))

            // The empty text tells the two cases apart: no groups at all, or groups that exist but
            // match neither the query nor the filter.
            if (visibleGroups.isEmpty()) {
                Box(Modifier.fillMaxWidth().padding(vertical = 40.dp), contentAlignment = Alignment.Center) {
                    Text(if (groups.isEmpty()) "暂无群聊" else "没有匹配的群", style = AppTextStyles.bodyMedium, color = extra.muted)
                }
            } else {
                // Each card's lambdas capture that group's number, so toggling or opening acts on
                // the number, not on the list position.
                visibleGroups.forEach { group ->
                    GroupInfoCard(
                        group = group,
                        onToggle = { vm.toggleGroup(group.number) },
                        onClick = { onNavigateToGroupDetail(group.number) },
                    )
                    Spacer(Modifier.height(12.dp))
                }

                // The tips card shows only when one or two groups are visible; with none the empty
                // text shows instead, and with three or more it is left out.
                if (visibleGroups.size in 1..2) {
                    GroupTipsCard()
                    Spacer(Modifier.height(12.dp))
                }
            }
        }

        // The button is a child of the outer Box and not of the scrolling column, so it stays
        // fixed at the bottom end while the list scrolls.
        FloatingActionButton(
            onClick = onNavigateToGroupOpen,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = AppDimens.screenPadding, bottom = 24.dp),
            containerColor = cs.primary,
            contentColor = cs.onPrimary,
        ) { Icon(Icons.Default.Add, contentDescription = "开通群") }
    }
}

@Composable
private fun FilterChipPill(
    label: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Clipping comes before background, border and clickable, so the fill, the outline and the
    // touch ripple all follow the chip shape.
    Row(
        modifier = modifier
            .height(32.dp)
            .clip(AppShapes.chip)
            .background(if (selected) cs.primary else cs.surface)
            .border(1.dp, if (selected) cs.primary else extra.outlineSoft, AppShapes.chip)
            .clickable(onClick = onClick)
            .padding(horizontal = 3.dp, vertical = 0.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small font sizes with no wrapping and one line keep label and count on a single line
        // inside a quarter-width chip.
        Text(
            text = label,
            style = AppTextStyles.labelRegular.copy(fontSize = 11.sp, lineHeight = 14.sp),
            color = if (selected) cs.onPrimary else cs.onSurfaceVariant,
            softWrap = false,
            maxLines = 1,
        )
        Spacer(Modifier.width(2.dp))
        Text(
            text = count.toString(),
            style = AppTextStyles.labelRegular.copy(fontSize = 10.sp, lineHeight = 12.sp),
            color = if (selected) cs.onPrimary.copy(alpha = 0.78f) else extra.muted,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
private fun GroupInfoCard(
    group: GroupInfo,
    onToggle: () -> Unit,
    onClick: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The index wraps around the palette by modulo; with a palette of 8 colors, index 10 picks
    // color 2.
    val avatarColor = avatarPalette[group.avatarIndex % avatarPalette.size]
    // One state color is shared by the avatar border and the status chip, so both show the same
    // enabled or disabled color.
    val stateColor = if (group.enabled) extra.success else extra.muted

    // Zero padding lets the gradient strip run near the card edges; the content column below adds
    // its own padding instead.
    AppCard(Modifier.fillMaxWidth().clickable(onClick = onClick), AppShapes.cardSmall, padding = PaddingValues(0.dp)) {
        Box(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .height(3.dp)
                .clip(AppShapes.chip)
                .background(heroBrush(listOf(extra.brandCyan, cs.primary, extra.accentPurple)))
        )
        Column(Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                RemoteAvatar(
                    url = group.bestAvatarUrl,
                    name = group.name,
                    size = 52.dp,
                    fallbackColor = avatarColor,
                    borderColor = stateColor,
                    borderWidth = 2.5.dp,
                )
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(group.name, style = AppTextStyles.titleMedium, color = cs.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(4.dp))
                    Text("群号 ${group.number} · ${group.memberCount} 人", style = AppTextStyles.labelRegular, color = extra.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                Spacer(Modifier.width(8.dp))
                // The new checked value is ignored and onToggle is called instead. The switch
                // shows group.enabled, so it changes position only once the state holding the
                // group changes.
                Switch(
                    checked = group.enabled,
                    onCheckedChange = { onToggle() },
                    modifier = Modifier.semantics { contentDescription = "启用群服务" },
                )
            }

            Spacer(Modifier.height(14.dp))

            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.button)
                    .background(extra.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Default.SmartToy, null, Modifier.size(18.dp), tint = cs.primary)
                Spacer(Modifier.width(8.dp))
                Text(group.botName, style = AppTextStyles.bodyMedium, color = cs.onSurfaceVariant, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.width(8.dp))
                StatusChip(if (group.enabled) "已启用" else "未启用", stateColor, filled = group.enabled)
            }

            Spacer(Modifier.height(10.dp))

            // The day count is computed only for groups flagged as expiring, so dates of other
            // groups are never parsed here.
            val expiring = group.expiringSoon
            val daysLeft = if (expiring) daysUntilExpiry(group.expireDate) else null
            // The branches are checked in order. An expiring group 5 days out shows the day count.
            // An expiring group whose date fails to parse, or lies in the past, gets the plain
            // expiring text. A group that is not expiring and whose date equals the exact literal
            // 永久授权 gets the permanent text. Any other group shows its date as given.
            val expireText = when {
                expiring && daysLeft != null && daysLeft >= 0 -> "${daysLeft} 天后到期 · ${group.expireDate}"
                expiring -> "即将到期 · ${group.expireDate}"
                group.expireDate == "永久授权" -> "永久授权 · 无需续费"
                else -> "有效期至 ${group.expireDate}"
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.button)
                    .background(if (expiring) extra.warning.copy(alpha = 0.12f) else extra.surfaceVariant)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (expiring) Icons.Default.WarningAmber else Icons.Default.Today,
                    null,
                    Modifier.size(18.dp),
                    tint = if (expiring) extra.warning else cs.primary,
                )
                Spacer(Modifier.width(8.dp))
                Text(expireText, style = AppTextStyles.bodyMedium, color = if (expiring) extra.warning else cs.onSurfaceVariant, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }

            Spacer(Modifier.height(14.dp))

            // This row has its own clickable with the same onClick, so a tap on the "view details"
            // link runs here and not on the card's handler.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.chip)
                    .clickable(onClick = onClick)
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("查看详情", style = AppTextStyles.bodyMedium, color = cs.primary)
                Spacer(Modifier.width(4.dp))
                Icon(Icons.Default.ArrowForward, null, Modifier.size(16.dp), tint = cs.primary)
            }
        }
    }
}

@Composable
private fun GroupTipsCard() {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The tips are fixed strings and do not depend on any group's data.
    val tips = listOf(
        "用右侧开关随时启用 / 停用该群的机器人服务",
        "授权到期前记得续费，避免群服务中断",
        "点击群卡片可查看详细信息与配置",
    )
    AppCard(
        Modifier.fillMaxWidth(),
        AppShapes.cardSmall,
        containerColor = extra.surfaceVariant,
        padding = PaddingValues(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(32.dp).clip(AppShapes.iconTile).background(cs.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.Info, null, Modifier.size(18.dp), tint = cs.primary)
            }
            Spacer(Modifier.width(10.dp))
            Text("群功能小贴士", style = AppTextStyles.titleMedium, color = cs.onSurface)
        }
        Spacer(Modifier.height(10.dp))
        tips.forEach { tip ->
            Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                // The 6dp top padding lines each bullet dot up with the first line of its tip when
                // the tip wraps.
                Box(Modifier.padding(top = 6.dp).size(5.dp).clip(CircleShape).background(cs.primary.copy(alpha = 0.55f)))
                Spacer(Modifier.width(8.dp))
                Text(tip, style = AppTextStyles.labelRegular, color = cs.onSurfaceVariant, modifier = Modifier.weight(1f))
            }
        }
    }
}

// Whole days from today until a yyyy-MM-dd date; null when the date can't be parsed.
private fun daysUntilExpiry(dateText: String): Long? {
    return try {
        // A new formatter is built on each call; SimpleDateFormat keeps parse state inside it, so
        // making one per call means no instance is shared.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
        val target = fmt.parse(dateText)
        // Formatting now and parsing it back drops the time of day, so today is midnight in the
        // default time zone, the same footing as the parsed target.
        val today = fmt.parse(fmt.format(Date()))
        // Both values are midnights, so the millisecond gap is divided by 86,400,000 and integer
        // division truncates. A target three days ahead gives 259,200,000 / 86,400,000 = 3, and a
        // past date gives a negative count.
        if (target == null || today == null) return null
        (target.time - today.time) / (1000L * 60 * 60 * 24)
    } catch (e: Exception) {
        // Any exception, such as a ParseException from a badly formed date, becomes null, and the
        // card then falls back to the plain expiring text.
        null
    }
}
