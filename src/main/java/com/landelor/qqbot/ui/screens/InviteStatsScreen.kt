/*
 * Shows invite statistics and account invite-code details as a stack of cards, all read from the
 * view model's state flow. The screen collects `vm.state` and reads `inviteStats` and `inviteInfo`
 * on every recomposition. It calls `loadInvite` once on entry and again from the refresh button,
 * and keeps no local state of its own. The private helpers below draw metric tiles, mini stats and
 * list rows, and turn numeric ids into avatar URLs. Each list section caps how many rows it shows
 * and puts a divider between rows but never after the last one.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.loadInvite
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.InviteGroupLog
import com.landelor.qqbot.data.InviteGroupStat
import com.landelor.qqbot.data.InviteInviterStat
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * Screen entry point; `onBack` is passed straight to the scaffold, and the only action that
 * reaches the view model beyond loading is none: copying a code writes to the clipboard locally.
 */
@Composable
fun InviteStatsScreen(vm: AppViewModel, onBack: () -> Unit) {
    // `collectAsState` makes the whole body recompose on every state emission, so `stats` and
    // `info` always reflect the latest snapshot rather than a value captured once.
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val ex = LocalExtraColors.current
    val clipboard = LocalClipboardManager.current
    val stats = state.inviteStats
    val info = state.inviteInfo

    // Keyed on `Unit`, the effect runs once when the screen enters composition and not on later
    // recompositions; leaving the screen and returning triggers another load.
    LaunchedEffect(Unit) { vm.loadInvite() }

    // The refresh action calls the same loader as the entry effect and is disabled while
    // `inviteBusy` is true, so a tap cannot start a second load during one already in progress.
    PageScaffold(
        title = "群邀请统计",
        onBack = onBack,
        subtitle = "谁邀请了谁 · 进群与退群全记录",
        trailing = {
            IconButton(
                onClick = { vm.loadInvite() },
                enabled = !state.inviteBusy
            ) { Icon(Icons.Filled.Refresh, contentDescription = "刷新") }
        },
    ) {
        // The progress bar appears only while busy; the cards below still render whatever values
        // the state held before the load started.
        if (state.inviteBusy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(AppDimens.itemGap))
        }

        // Headline card: the valid rate is printed as stored with a percent sign appended, so any
        // rounding comes from the state, not from this screen.
        GradientCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "有效邀请率",
                        color = Color.White.copy(0.82f),
                        style = AppTextStyles.bodyMedium
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "${stats.validRate}%",
                        color = Color.White,
                        style = AppTextStyles.screenTitle
                    )
                    Spacer(Modifier.height(10.dp))
                    StatusChip(
                        label = "有效 ${stats.valid} / 累计 ${stats.total}",
                        tint = ex.success,
                    )
                }
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("核心指标")

        // Two rows of two tiles; `weight(1f)` on each tile splits the row width evenly after the
        // 10 dp gap, and `Alignment.Top` keeps tiles top-aligned if their heights differ.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            InviteMetricTile(
                label = "累计邀请",
                value = stats.total,
                tint = cs.primary,
                modifier = Modifier.weight(1f),
            )
            InviteMetricTile(
                label = "有效邀请",
                value = stats.valid,
                tint = ex.success,
                modifier = Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            InviteMetricTile(
                label = "主动退群",
                value = stats.leave,
                tint = ex.warning,
                modifier = Modifier.weight(1f),
            )
            InviteMetricTile(
                label = "被踢",
                value = stats.kick,
                tint = ex.danger,
                modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("时段与规模")
        // Two rows of three mini stats, each weighted equally so the columns line up between the
        // rows.
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                InviteMiniStat("24 小时", stats.last24h, Modifier.weight(1f))
                InviteMiniStat("近 7 天", stats.last7d, Modifier.weight(1f))
                InviteMiniStat("近 30 天", stats.last30d, Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                InviteMiniStat("当前在群", stats.inGroup, Modifier.weight(1f))
                InviteMiniStat("已退群", stats.left, Modifier.weight(1f))
                // The active-group figure is just the number of entries in `byGroup`; nothing is
                // filtered here.
                InviteMiniStat("活跃群", stats.byGroup.size, Modifier.weight(1f))
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("统计口径")
        AppCard(modifier = Modifier.fillMaxWidth()) {
            // Each entry is (label, displayed text, colour); the loop below destructures the
            // triple, so adding a metric means adding one entry here.
            val items = listOf(
                Triple("有效邀请率", "${stats.validRate}%", cs.primary),
                Triple("被踢占比", "${stats.kickRate}%", ex.danger),
                Triple("退群占比", "${stats.leaveRate}%", ex.warning),
                Triple("在群成员占比", "${stats.activeRate}%", ex.success),
                Triple("累计入群", "${stats.total} 人", cs.onSurface),
                Triple("离开记录", "${stats.left} 人", ex.muted),
            )
            // `forEachIndexed` supplies the index used to skip the divider after the final row.
            items.forEachIndexed { index, (label, value, tint) ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        text = label,
                        color = ex.muted,
                        style = AppTextStyles.bodyMedium
                    )
                    Text(text = value, color = tint, style = AppTextStyles.numberMedium)
                }
                // A divider goes only between rows: with six items, dividers are drawn after
                // indices 0 to 4.
                if (index != items.lastIndex) {
                    HorizontalDivider(thickness = 0.5.dp, color = ex.divider)
                }
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("近 14 日入群趋势")
        AppCard(modifier = Modifier.fillMaxWidth()) {
            // The largest daily count becomes the bar scale, floored at 1 and defaulting to 1 for
            // an empty trend, so the division below never divides by zero. Example: counts 0, 3
            // and 6 give maxV 6 and bar fractions 0, 0.5 and 1.0; all-zero counts give maxV 1 and
            // every bar stays empty.
            val maxV = stats.dailyTrend.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1
            Column(modifier = Modifier.fillMaxWidth()) {
                // Entries are drawn in the order the state supplies them; the pair's first value
                // is treated as a date string and the second as an integer count.
                stats.dailyTrend.forEach { (date, count) ->
                    val ratio = count.toDouble() / maxV.toDouble()
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // `takeLast(5)` keeps only the last five characters, so a value shaped
                        // like 2024-03-09 shows as 03-09; the fixed 52 dp width keeps every bar
                        // starting at the same x position.
                        Text(
                            text = date.takeLast(5),
                            color = ex.muted,
                            style = AppTextStyles.labelRegular,
                            modifier = Modifier.width(52.dp),
                        )
                        // The outer box is the grey track and takes all remaining width; the inner
                        // box fills the fraction `ratio` of that track, so bar length is relative
                        // to the busiest day, not to the screen.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(8.dp)
                                .clip(AppShapes.chip)
                                .background(cs.surfaceVariant),
                        ) {
                            Box(
                                modifier = Modifier
                                    .fillMaxHeight()
                                    .fillMaxWidth(ratio.toFloat())
                                    .clip(AppShapes.chip)
                                    .background(cs.primary)
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // A fixed 32 dp width keeps the bars the same length across rows; counts
                        // too wide for it are cut with an ellipsis.
                        Text(
                            text = "$count",
                            color = cs.onSurface,
                            style = AppTextStyles.labelStrong,
                            modifier = Modifier.width(32.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        // The heading counts every group in `byGroup`, even though the list below shows at most 20
        // of them.
        PageSectionLabel("按群统计 · ${stats.byGroup.size} 个群")
        AppCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            // With no groups, a placeholder text replaces the list.
            if (stats.byGroup.isEmpty()) {
                Text(
                    text = "暂无入群记录，等待新成员加群事件",
                    color = ex.muted,
                    style = AppTextStyles.bodyMedium
                )
            } else {
                // Groups are re-sorted by invite count, highest first, on every recomposition, and
                // cut to 20; the sort is stable, so groups with equal counts keep their order from
                // the state.
                val top = stats.byGroup.sortedByDescending { it.inviteCount }.take(20)
                top.forEachIndexed { index, g ->
                    InviteGroupRow(g)
                    // The divider check uses `top.lastIndex`, the last row actually shown, not the
                    // last index of the full list.
                    if (index != top.lastIndex) {
                        HorizontalDivider(thickness = 0.5.dp, color = ex.divider)
                    }
                }
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("邀请人排行")
        AppCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            // With no inviters, a placeholder text replaces the ranking.
            if (stats.inviterRank.isEmpty()) {
                Text(
                    text = "暂无邀请人数据",
                    color = ex.muted,
                    style = AppTextStyles.bodyMedium
                )
            } else {
                // `inviterRank` is not sorted here; its order comes from the state. The displayed
                // rank is the position plus one, so the first entry shows 1.
                stats.inviterRank.take(20).forEachIndexed { index, v ->
                    InviteInviterRow(index + 1, v)
                    // The last drawn row is index 19 when there are more than 20 entries,
                    // otherwise the list's own last index. For example, 25 entries stop dividers
                    // after index 18, and 5 entries stop them after index 3.
                    if (index != minOf(19, stats.inviterRank.lastIndex)) {
                        HorizontalDivider(thickness = 0.5.dp, color = ex.divider)
                    }
                }
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("最近入群记录 · 最近 50 条")
        AppCard(modifier = Modifier.fillMaxWidth(), padding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            // Takes the first 50 logs in state order; which logs count as most recent depends on
            // how the state orders them.
            val items = stats.recentLogs.take(50)
            if (items.isEmpty()) {
                Text(
                    text = "暂无入群记录，等待新成员加群事件",
                    color = ex.muted,
                    style = AppTextStyles.bodyMedium
                )
            } else {
                items.forEachIndexed { index, l ->
                    InviteLogRow(l)
                    if (index != items.lastIndex) {
                        HorizontalDivider(thickness = 0.5.dp, color = ex.divider)
                    }
                }
            }
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        PageSectionLabel("账号邀请码 · 注册关系")
        // Account invite-code card: the headline figure is usable codes over total codes, and the
        // line below it adds used and system-wide totals.
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "可用邀请码",
                    color = ex.muted,
                    style = AppTextStyles.bodyMedium
                )
                Spacer(Modifier.weight(1f))
                Text(
                    text = "${info.usableInviteCount}/${info.totalInviteCount}",
                    color = cs.primary,
                    style = AppTextStyles.numberMedium
                )
            }
            Text(
                text = "已使用 ${info.usedInviteCount} 份 · 系统总额度 ${info.maxTotalInvites} 份",
                color = ex.muted,
                style = AppTextStyles.labelRegular,
            )

            // The code list and its heading appear only when at least one code exists.
            if (info.inviteCodes.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "邀请码列表",
                    color = cs.onSurface,
                    style = AppTextStyles.titleMedium
                )
                Spacer(Modifier.height(8.dp))
                // Each row shows the code in monospace, its creation time, a used or available
                // label coloured by `used`, and a copy button.
                info.inviteCodes.forEachIndexed { index, code ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = code.code,
                                color = cs.onSurface,
                                style = AppTextStyles.titleMedium.copy(fontFamily = FontFamily.Monospace),
                            )
                            Spacer(Modifier.height(2.dp))
                            Text(
                                text = "创建 ${code.createTime}",
                                color = ex.muted,
                                style = AppTextStyles.labelRegular
                            )
                        }
                        Text(
                            text = if (code.used) "已使用" else "可用",
                            color = if (code.used) ex.muted else ex.success,
                            style = AppTextStyles.labelStrong,
                        )
                        // Copy writes the bare code text to the system clipboard as an
                        // `AnnotatedString`; nothing is sent to the view model.
                        IconButton(onClick = { clipboard.setText(AnnotatedString(code.code)) }) {
                            Icon(
                                Icons.Filled.ContentCopy,
                                contentDescription = "复制",
                                tint = cs.primary
                            )
                        }
                    }
                    // A divider goes between code rows, not after the last one.
                    if (index != info.inviteCodes.lastIndex) {
                        HorizontalDivider(thickness = 0.5.dp, color = ex.divider)
                    }
                }
            }

            // The registered-account list appears only when `invitedUsers` is non-empty.
            if (info.invitedUsers.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "已登记邀请码账号",
                    color = cs.onSurface,
                    style = AppTextStyles.titleMedium
                )
                Spacer(Modifier.height(8.dp))
                info.invitedUsers.forEachIndexed { index, u ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = u.username,
                                color = cs.onSurface,
                                style = AppTextStyles.titleMedium,
                            )
                            Spacer(Modifier.height(2.dp))
                            // Builds the subtitle as the role, then the creation time and the
                            // last-active time, each added with a dot separator only when
                            // non-blank. A user with only a role therefore shows the role alone.
                            Text(
                                text = buildString {
                                    append(u.role)
                                    if (u.createdAt.isNotBlank()) append(" · ${u.createdAt}")
                                    if (u.lastActiveAt.isNotBlank()) append(" · 最近活跃 ${u.lastActiveAt}")
                                },
                                color = ex.muted,
                                style = AppTextStyles.labelRegular
                            )
                        }
                    }
                    if (index != info.invitedUsers.lastIndex) {
                        HorizontalDivider(thickness = 0.5.dp, color = ex.divider)
                    }
                }
            }
        }
    }
}

/**
 * `matches` requires the whole string to be 5 to 12 digits, so 12345 builds a URL but 1234 or
 * 12a45 returns an empty string, which goes to `RemoteAvatar` as its `url`.
 */
private fun groupAvatarUrl(no: String): String =
    if (no.matches(Regex("\\d{5,12}"))) "https://p.qlogo.cn/gh/$no/$no/100" else ""

/**
 * Applies the same 5-to-12-digit whole-string check as the group helper, but builds a per-person
 * avatar URL; any other input yields an empty string.
 */
private fun qqAvatarUrl(qq: String): String =
    if (qq.matches(Regex("\\d{5,12}"))) "https://q1.qlogo.cn/g?b=qq&nk=$qq&s=100" else ""

/**
 * Small card tile: a short bar in `tint`, the value in large digits in the same tint, and a
 * single-line label in the muted colour.
 */
@Composable
private fun InviteMetricTile(
    label: String,
    value: Int,
    tint: Color,
    modifier: Modifier = Modifier,
) {
    val ex = LocalExtraColors.current
    AppCard(
        modifier = modifier,
        shape = AppShapes.cardSmall,
        padding = PaddingValues(16.dp),
    ) {
        Box(
            modifier = Modifier
                .width(28.dp)
                .height(4.dp)
                .clip(AppShapes.chip)
                .background(tint)
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = value.toString(),
            color = tint,
            style = AppTextStyles.numberLarge,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            color = ex.muted,
            style = AppTextStyles.bodyMedium,
            maxLines = 1,
        )
    }
}

/**
 * Centred number above a single-line label; the caller's modifier carries the weight that sets its
 * column width.
 */
@Composable
internal fun InviteMiniStat(label: String, value: Int, modifier: Modifier = Modifier) {
    val cs = MaterialTheme.colorScheme
    val ex = LocalExtraColors.current
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = value.toString(),
            color = cs.onSurface,
            style = AppTextStyles.numberMedium
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = label,
            color = ex.muted,
            style = AppTextStyles.labelRegular,
            maxLines = 1,
        )
    }
}

/**
 * Group row: the avatar, the name, the group number and the per-group counts, with the valid count
 * shown large on the right.
 */
@Composable
internal fun InviteGroupRow(g: InviteGroupStat) {
    val cs = MaterialTheme.colorScheme
    val ex = LocalExtraColors.current
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A blank group name falls back to a generic label for the avatar's `name`, and
        // `groupAvatarUrl` returns an empty URL unless the number passes its digit check.
        RemoteAvatar(url = groupAvatarUrl(g.no), name = g.name.ifBlank { "群" }, size = 42.dp)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back to a label built from the group number when the name is blank;
            // the line below shows a dash when the number itself is blank.
            Text(
                text = g.name.ifBlank { "群 ${g.no}" },
                color = cs.onSurface,
                style = AppTextStyles.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "群号 ${g.no.ifBlank { "—" }}",
                color = ex.muted,
                style = AppTextStyles.labelRegular,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            // All four counts share one line with `maxLines = 1` and no ellipsis, so long numbers
            // are clipped rather than wrapped.
            Text(
                text = "邀请 ${g.inviteCount} · 退群 ${g.leaveCount} · 被踢 ${g.kickCount} · 邀请人 ${g.inviterCount}",
                color = ex.muted,
                style = AppTextStyles.labelRegular,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(10.dp))
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = g.validCount.toString(),
                color = cs.primary,
                style = AppTextStyles.numberMedium
            )
            Text(
                text = "有效",
                color = ex.muted,
                style = AppTextStyles.labelRegular
            )
        }
    }
}

/**
 * Inviter row: `rank` is supplied by the caller and shown in a fixed 20 dp column, so the avatars
 * stay aligned across rows.
 */
@Composable
internal fun InviteInviterRow(rank: Int, v: InviteInviterStat) {
    val cs = MaterialTheme.colorScheme
    val ex = LocalExtraColors.current
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text = rank.toString(), color = ex.muted, style = AppTextStyles.titleMedium, modifier = Modifier.width(20.dp))
        // The avatar name falls back to the inviter number when the nickname is blank; the title
        // below adds a dash as a last fallback.
        RemoteAvatar(url = qqAvatarUrl(v.inviterQq), name = v.inviterNick.ifBlank { v.inviterQq }, size = 38.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = v.inviterNick.ifBlank { v.inviterQq.ifBlank { "—" } },
                color = cs.onSurface,
                style = AppTextStyles.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "QQ ${v.inviterQq.ifBlank { "—" }} · ${v.groupName.ifBlank { "群 ${v.groupNo}" }}",
                color = ex.muted,
                style = AppTextStyles.labelRegular,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "邀请 ${v.inviteCount} · 有效 ${v.validCount} · 退 ${v.leaveCount} · 踢 ${v.kickCount}",
                color = ex.muted,
                style = AppTextStyles.labelRegular,
                maxLines = 1,
            )
            // The last-join line is added only when `lastJoin` is non-blank, so rows can differ in
            // height.
            if (v.lastJoin.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "最近入群 ${v.lastJoin}",
                    color = ex.muted,
                    style = AppTextStyles.labelRegular,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The right column repeats the total invite count in large digits.
        Column(horizontalAlignment = Alignment.End) {
            Text(
                text = v.inviteCount.toString(),
                color = cs.primary,
                style = AppTextStyles.numberMedium
            )
            Text(
                text = "人次",
                color = ex.muted,
                style = AppTextStyles.labelRegular
            )
        }
    }
}

/**
 * Log row: member identity, inviter, group and times on the left, and a status chip on the right
 * whose label and colour come from the `when` below.
 */
@Composable
internal fun InviteLogRow(l: InviteGroupLog) {
    val ex = LocalExtraColors.current
    // Branch order decides the status: "kick" wins first; then either `leaveType` "leave" or
    // `status` "left" means left. Because of that order, a record with `leaveType` "rejoin" but
    // `status` "left" shows as left. Any other combination, including unknown `leaveType` values,
    // shows as still in the group.
    val (statusLabel, statusColor) = when {
        l.leaveType == "kick" -> "被踢" to ex.danger
        l.leaveType == "leave" || l.status == "left" -> "已退群" to ex.warning
        l.leaveType == "rejoin" -> "重新入群" to ex.brandCyan
        else -> "在群" to ex.success
    }
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        // The avatar uses the member's number for its URL and falls back from the nickname to that
        // number for its `name`.
        RemoteAvatar(url = qqAvatarUrl(l.memberQq), name = l.memberNick.ifBlank { l.memberQq }, size = 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = l.memberNick.ifBlank { l.memberQq.ifBlank { "—" } },
                color = MaterialTheme.colorScheme.onSurface,
                style = AppTextStyles.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "QQ ${l.memberQq.ifBlank { "—" }}",
                color = ex.muted,
                style = AppTextStyles.labelRegular,
                maxLines = 1,
            )
            Spacer(Modifier.height(2.dp))
            // The inviter is shown by nickname, then number, then a dash; the group by name, or
            // else by a label built from its number.
            Text(
                text = "由 ${l.inviterNick.ifBlank { l.inviterQq.ifBlank { "—" } }} 邀请 · ${l.groupName.ifBlank { "群 ${l.groupNo}" }}",
                color = ex.muted,
                style = AppTextStyles.labelRegular,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "入群 ${l.joinTime.ifBlank { "—" }}",
                color = ex.muted,
                style = AppTextStyles.labelRegular,
                maxLines = 1,
            )
            // The leave-time line is drawn only when `leaveTime` is non-blank; the join-time line
            // above always appears, with a dash when blank.
            if (l.leaveTime.isNotBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "离群 ${l.leaveTime}",
                    color = ex.muted,
                    style = AppTextStyles.labelRegular,
                    maxLines = 1,
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // The chip shows the label and colour chosen by the `when` above.
        StatusChip(label = statusLabel, tint = statusColor)
    }
}
