/*
 * Shows the scrollable home screen built from one snapshot of the view model state. It has stat
 * tiles, a seven-day message bar chart, license and feature-progress cards, a four-column
 * quick-entry grid, recent messages and a config notice with refresh. Navigation is left to the
 * callbacks, and the only view model call made here is refresh. The stats and entries lists are
 * rebuilt on every recomposition from the current snapshot.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.ConfigNoticeCard
import com.landelor.qqbot.ui.components.FeatureProgressCard
import com.landelor.qqbot.ui.components.LicenseAlertCard
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 首页（Tab 0）：统计、7 日趋势、授权提醒、功能进度、快捷入口与最近消息。 */
@Composable
fun DashboardScreen(
    vm: AppViewModel,
    onGoBots: () -> Unit,
    onGoFeature: (String) -> Unit,
    onGoShop: () -> Unit,
    onGoUpdate: () -> Unit,
    onGoInviteStats: () -> Unit,
    onGoQrLogin: () -> Unit,
) {
    // The holder is kept so it can be passed to RecentMessagesContent, while state is this
    // composition's snapshot.
    val stateHolder = vm.state.collectAsState()
    val state = stateHolder.value
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // The rate is truncated, not rounded, so 0.876 shows as "87%".
    val stats = listOf(
        StatData("今日消息", state.todayMessages.toString(), Icons.Default.Chat, cs.primary),
        StatData("在线机器人", "${state.onlineBots}/${state.totalBots}", Icons.Default.SmartToy, extra.success),
        StatData("处理率", "${(state.processRate * 100).toInt()}%", Icons.Default.Speed, extra.brandCyan),
        StatData("授权", state.licenseExpire, Icons.Default.VerifiedUser, extra.accentPurple),
    )
    val enabledCount = state.features.count { it.enabled }
    val total = state.features.size
    // The total > 0 guard avoids dividing by zero when there are no features. For example, 3
    // enabled of 8 gives 0.375, and 37 is passed as the percent.
    val progress = if (total > 0) enabledCount.toFloat() / total else 0f
    // Feature entries come first, and the invite-stats and QR-login entries are always appended at
    // the end. QR login has an empty emoji and uses the vector icon instead.
    val entries = state.features.map { QuickEntry(it.id, it.name, it.emoji, it.tintIndex, it.enabled) } +
        QuickEntry("invite_stats", "邀请统计", "🎁", 0, true) +
        QuickEntry("qr_login", "扫码登录", "", 1, true, Icons.Default.QrCodeScanner)

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = AppDimens.screenPadding)
            .padding(top = 16.dp, bottom = 32.dp)
    ) {
        Text(state.siteName, style = AppTextStyles.headline, color = cs.onSurface)
        Spacer(Modifier.height(4.dp))
        Text("你好，${state.me.displayName} · ${state.roleName} · v${state.version}", style = AppTextStyles.bodyMedium, color = extra.muted)

        if (state.updateAvailable) {
            Spacer(Modifier.height(12.dp))
            AppCard(Modifier.fillMaxWidth().clickable(onClick = onGoUpdate)) {
                Text("发现新版本，点击查看更新", style = AppTextStyles.bodyMedium, color = cs.primary)
            }
        }

        Spacer(Modifier.height(16.dp))
        // chunked(2) turns the four stats into two rows of two tiles.
        stats.chunked(2).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { s ->
                    // 机器人格子进入机器人状态页
                    val click = if (s.icon == Icons.Default.SmartToy) onGoBots else ({})
                    AppCard(Modifier.weight(1f).clickable(onClick = click)) {
                        Icon(s.icon, null, Modifier.size(20.dp), tint = s.tint)
                        Spacer(Modifier.height(6.dp))
                        Text(s.value, style = AppTextStyles.titleMedium, color = cs.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(s.label, style = AppTextStyles.labelRegular, color = extra.muted)
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        AppCard(Modifier.fillMaxWidth()) {
            Text("近 7 日消息", style = AppTextStyles.titleMedium, color = cs.onSurface)
            Spacer(Modifier.height(10.dp))
            // Floored at 1, which avoids a division by zero when the trend is empty or every count
            // is 0.
            val max = (state.trend.maxOfOrNull { it.count } ?: 0).coerceAtLeast(1)
            Row(Modifier.fillMaxWidth().height(80.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                state.trend.forEach { p ->
                    Column(Modifier.weight(1f).fillMaxHeight(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Bottom) {
                        // The bar is 56dp times count/max, plus 2dp so a zero day still shows a
                        // sliver. For example, max 40 and count 10 give 14dp + 2dp = 16dp, and the
                        // tallest bar is 58dp within the 80dp row.
                        Box(Modifier.fillMaxWidth().height((56f * p.count / max).dp + 2.dp).clip(AppShapes.chip).background(cs.primary))
                        Text(p.day, style = AppTextStyles.labelRegular, color = extra.muted, maxLines = 1)
                    }
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        LicenseAlertCard(state.license.soonCount, state.license.expiredCount, onGoShop)
        Spacer(Modifier.height(12.dp))
        // The percent is truncated like the stat rate.
        FeatureProgressCard(enabledCount, total, (progress * 100).toInt(), progress)

        Spacer(Modifier.height(16.dp))
        Text("快捷入口", style = AppTextStyles.label, color = extra.muted)
        Spacer(Modifier.height(8.dp))
        entries.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { e ->
                    val click = when {
                        e.isInvite -> onGoInviteStats
                        e.id == "qr_login" -> onGoQrLogin
                        else -> ({ onGoFeature(e.id) })
                    }
                    Column(
                        Modifier.weight(1f).clip(AppShapes.cardSmall).background(extra.surfaceVariant).clickable(onClick = click).padding(vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The vector icon takes precedence, and the emoji is shown only when no
                        // vector icon is set.
                        if (e.vectorIcon != null) Icon(e.vectorIcon, null, Modifier.size(22.dp), tint = cs.primary)
                        else Text(e.emoji, style = AppTextStyles.titleMedium)
                        Spacer(Modifier.height(4.dp))
                        // Entries whose online flag is false show their name in the muted colour.
                        Text(e.name, style = AppTextStyles.labelRegular, color = if (e.online) cs.onSurface else extra.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Short last rows are padded with weighted spacers so tiles keep the same width.
                // For example, 7 features plus the 2 fixed entries make 9, and the last row gets 1
                // entry and 3 spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(8.dp))
        Text("最近消息", style = AppTextStyles.label, color = extra.muted)
        Spacer(Modifier.height(8.dp))
        // The holder, not the snapshot, is passed, so the section reads the current value itself.
        AppCard(Modifier.fillMaxWidth()) { RecentMessagesContent(extra, stateHolder) }

        Spacer(Modifier.height(12.dp))
        // Refresh calls vm.refresh, and the shared busy flag is passed to the card.
        ConfigNoticeCard(onRefresh = { vm.refresh() }, busy = state.busy)
    }
}
