/*
 * Renders the bot screen from the view model's state and routes its buttons back to view model
 * calls. BotsScreen collects vm.state once and reads only the first entry of botDetails. That
 * entry fills the header card, the connection rows, the test button and the last-events list, and
 * its online flag drives every connected or offline label. The screen keeps no state of its own:
 * refresh, test and profile actions go to the view model, and the new state recomposes the screen.
 * BotHeroStat draws the three header figures and BotEventRow draws each entry of the event
 * timeline.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.refreshBotProfile
import com.landelor.qqbot.testBot
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.FeatureQuickItem
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.KeyValueRow
import com.landelor.qqbot.ui.components.SectionTitle
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import com.landelor.qqbot.ui.theme.featureTintPalette

/**
 * onOpenBotManage defaults to a no-op, so a caller that leaves it out gets a settings icon that
 * does nothing when tapped.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BotsScreen(vm: AppViewModel, onBack: () -> Unit, onOpenBotManage: () -> Unit = {}) {
    // collectAsState subscribes to vm.state for as long as this composable stays in the
    // composition, so any new state emitted by refresh, testBot or refreshBotProfile recomposes
    // the whole screen.
    val state   by vm.state.collectAsState()
    val cs      = MaterialTheme.colorScheme
    val extra   = LocalExtraColors.current
    // When botDetails is empty, detail is null. Every detail?.online == true check then yields
    // false, so the screen shows the offline wording and the fallback texts, and the test button
    // stays disabled.
    val detail  = state.botDetails.firstOrNull()  // 展示第一个 Bot 的详情

    Scaffold(
        containerColor = cs.background,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("机器人", color = cs.onSurface, style = AppTextStyles.titleLarge)
                        // detail?.online is a nullable Boolean, so comparing with == true treats
                        // both a missing bot and an offline bot as not connected.
                        Text(
                            text = if (detail?.online == true) "在线" else "未连接",
                            color = if (detail?.online == true) extra.success else extra.danger,
                            style = AppTextStyles.labelRegular
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "返回", tint = cs.onSurface)
                    }
                },
                actions = {
                    IconButton(onClick = onOpenBotManage) {
                        Icon(Icons.Default.Settings, "账号管理", tint = cs.onSurface)
                    }
                    IconButton(onClick = vm::refresh) {
                        Icon(Icons.Default.Refresh, "刷新", tint = cs.onSurface)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = cs.surface,
                    navigationIconContentColor = cs.onSurface,
                    titleContentColor = cs.onSurface,
                    actionIconContentColor = cs.onSurface
                )
            )
        }
    ) { inner ->
        Column(
            Modifier
                .padding(inner)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = AppDimens.screenPadding)
                .padding(top = 16.dp, bottom = 24.dp)
        ) {
            // 渐变卡：bot 资料头部
            GradientCard(Modifier.fillMaxWidth()) {
                // bot 信息
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 18.dp, vertical = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    // bot 头像
                    Box(
                        Modifier
                            .size(56.dp)
                            .clip(CircleShape)
                            .background(Color.White.copy(alpha = 0.25f)),
                        contentAlignment = Alignment.Center
                    ) {
                        // The avatar reads the shown bot's nick and falls back to an emoji
                        // when the name is blank. take(2) keeps at most two UTF-16 chars, so "abc"
                        // shows "ab". The emoji is one surrogate pair, so it survives whole.
                        Text(
                            text  = detail?.nick.orEmpty().ifBlank { "🤖" }.take(2),
                            color = Color.White,
                            style = AppTextStyles.titleLarge
                        )
                    }
                    // weight(1f) gives the name column the width left over after the 56dp avatar
                    // and the 14dp gap, so a long nick wraps here instead of pushing the avatar
                    // out.
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The avatar and the name fall back differently. The name shows "MyBot"
                        // only when detail?.nick is null, while the avatar also swaps a blank nick
                        // for the emoji.
                        Text(
                            text  = detail?.nick ?: "MyBot",
                            color = Color.White,
                            style = MaterialTheme.typography.headlineSmall
                                .copy(fontWeight = FontWeight.Bold)
                        )
                        Text(
                            "QQ · 协议端适配器账号",
                            color = Color.White.copy(alpha = 0.82f),
                            style = AppTextStyles.labelRegular
                        )
                    }
                }
                Spacer(Modifier.height(6.dp))
                // 三统计数字卡（半透明白）
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // Today's message count from the boot snapshot and msg_stats.
                    BotHeroStat(value = "${state.todayMessages}", label = "今日消息", modifier = Modifier.weight(1f))
                    // The count is the size of state.groups as a whole, not a figure filtered by
                    // the bot shown in the header.
                    BotHeroStat(value = "${state.groups.size}",                          label = "绑定群组", modifier = Modifier.weight(1f))
                    // Each of the three stats takes weight(1f), so the row is split into equal
                    // thirds whatever the length of each value.
                    BotHeroStat(
                        value = if (detail?.online == true) "在线" else "离线",
                        label = "当前状态",
                        modifier = Modifier.weight(1f)
                    )
                }
                Spacer(Modifier.height(6.dp))
            }

            Spacer(Modifier.height(20.dp))

            // 连接方式卡
            SectionTitle("协议端连接")
            Spacer(Modifier.height(8.dp))
            AppCard(Modifier.fillMaxWidth(), shape = AppShapes.cardSmall,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
                // uppercase() uses the invariant locale, so a platform of "qq" always becomes
                // "QQ". A missing bot falls back to the same text.
                KeyValueRow(
                    label      = "协议端类型",
                    value      = detail?.platform?.uppercase() ?: "QQ",
                    valueColor = cs.primary,
                    paddingV   = 10.dp
                )
                HorizontalDivider(color = cs.outlineVariant)
                // The adapter name is a fixed string and does not depend on detail.
                KeyValueRow(
                    label    = "适配器",
                    value    = "qq_adapter",
                    paddingV = 10.dp
                )
                HorizontalDivider(color = cs.outlineVariant)
                KeyValueRow(
                    label      = "连接状态",
                    value      = if (detail?.online == true) "● 已连接" else "○ 未连接",
                    valueColor = if (detail?.online == true) extra.success else extra.danger,
                    paddingV   = 10.dp
                )
                HorizontalDivider(color = cs.outlineVariant)
                KeyValueRow(
                    label    = "最后同步",
                    value    = detail?.nick ?: "—",
                    paddingV = 10.dp
                )
            }

            Spacer(Modifier.height(12.dp))

            // 测试连接按钮
            Button(
                onClick  = { detail?.let { vm.testBot(it.id) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled  = detail != null && !state.busy,
                shape    = AppShapes.button,
            ) {
                // While state.busy is true, the button is disabled and shows a small spinner in
                // place of its label. Busy is read from the shared state, so any busy view model
                // call shows the spinner, not only testBot.
                if (state.busy) CircularProgressIndicator(
                    Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = cs.onPrimary
                )
                else Text(
                    "测试连接",
                    style = AppTextStyles.titleMediumOnPrimary
                )
            }

            Spacer(Modifier.height(16.dp))

            // 快捷操作
            SectionTitle("快捷操作")
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(AppDimens.itemGap),
                verticalAlignment = Alignment.Top
            ) {
                // When detail is present, this refreshes that bot's profile by id. When it is
                // null, the let is skipped and the elvis branch falls back to a full vm.refresh().
                FeatureQuickItem(
                    title   = "刷新资料", emoji = "🔄", iconTint = featureTintPalette[0],
                    false, modifier = Modifier.weight(1f),
                    onClick = { detail?.let { vm.refreshBotProfile(it.id) } ?: vm.refresh() }
                )
                // This action and the next both call the same vm.refresh() as the top bar icon.
                FeatureQuickItem(
                    title   = "同步群列表", emoji = "📋", iconTint = extra.brandCyan,
                    false, modifier = Modifier.weight(1f),
                    onClick = { vm.refresh() }
                )
                FeatureQuickItem(
                    title   = "查看消息", emoji = "💬", iconTint = extra.success,
                    false, modifier = Modifier.weight(1f),
                    onClick = { vm.refresh() }
                )
            }

            Spacer(Modifier.height(16.dp))

            // 最近事件
            SectionTitle("最近事件")
            Spacer(Modifier.height(8.dp))
            AppCard(Modifier.fillMaxWidth(), shape = AppShapes.cardSmall,
                contentPadding = PaddingValues(16.dp)) {
                // The spacing here stacks on top of the 16dp bottom padding that each non-last
                // BotEventRow adds to its text column.
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The event titles and times are fixed text. Only the second row's subtitle
                    // follows the bot's online flag.
                    BotEventRow("消息同步检查", "今天 06:30", isLast = false)
                    BotEventRow("事件完成", if (detail?.online == true) "运行正常" else "等待连接", isLast = false)
                    // isLast = true drops both the connector line and the bottom padding, so the
                    // timeline ends at this row's dot.
                    BotEventRow("WebSocket 已连接", "协议端已连接", isLast = true)
                }
            }
        }
    }
}

@Composable
internal fun BotHeroStat(value: String, label: String, modifier: Modifier) {
    Column(modifier) {
        Text(value, color = Color.White, style = AppTextStyles.titleMedium)
        Spacer(Modifier.height(2.dp))
        Text(label, color = Color.White.copy(alpha = 0.72f), style = AppTextStyles.labelRegular)
    }
}

@Composable
internal fun BotEventRow(title: String, subtitle: String, isLast: Boolean) {
    val cs    = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Box(
                Modifier
                    .size(10.dp)
                    .clip(CircleShape)
                    .background(extra.success)
            )
            // The connector is a fixed 2dp by 34dp bar. It does not measure the text beside it, so
            // a subtitle that wraps onto more lines can outgrow the line.
            if (!isLast) {
                Box(
                    Modifier
                        .width(2.dp)
                        .height(34.dp)
                        .background(extra.outlineSoft)
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The 16dp bottom padding on non-last rows matches the gap before the next dot. The last
        // row gets none, so the card's own padding closes it.
        Column(Modifier.padding(bottom = if (isLast) 0.dp else 16.dp)) {
            Text(title,    color = cs.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(2.dp))
            Text(subtitle, color = extra.muted,  style = AppTextStyles.labelRegular)
        }
    }
}
