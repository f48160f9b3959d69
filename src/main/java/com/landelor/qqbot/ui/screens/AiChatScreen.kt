/*
 * Renders the AI chat page from a single snapshot of the view model's state, read once at the top
 * so every section shows the same settings, busy flag and log list. A top bar shows the title and
 * provider, and a bottom bar shows the model beside a connection-test button. The scrolling body
 * holds, in order, the auto-reply card, a model chip, a status card, a details card, a second test
 * button and the call history. Each history entry is drawn as a pair of chat bubbles by the
 * private ChatBubble helper, user question first and reply second.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.testAi
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** AI 智能聊天独立页：模型概览、连通性检测、AI 调用记录。 */
@Composable
fun AiChatScreen(vm: AppViewModel, onBack: () -> Unit) {
    // The State object is kept alongside the delegated value s because AutoReplyCardContent is
    // passed the State itself, while the rest of this function reads plain values through s.
    val state = vm.state.collectAsState()
    val s by state
    val c = MaterialTheme.colorScheme
    val e = LocalExtraColors.current
    val ai = s.aiSettings
    // ifBlank covers empty and whitespace-only values, so a model of "  " shows the placeholder
    // label rather than an empty line in the bar, chip and details card.
    val modelLabel = ai.model.ifBlank { "未配置模型" }
    val providerLabel = ai.provider.ifBlank { "未配置服务商" }

    // The content Column applies the Scaffold's inner padding before anything else, so its first
    // card starts below the top bar and the last log entry can scroll clear of the bottom bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("智能聊天", style = AppTextStyles.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(providerLabel, style = AppTextStyles.caption,
                            color = e.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text("返回", color = e.muted, style = AppTextStyles.button) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = c.surface,
                    navigationIconContentColor = c.onSurface,
                    titleContentColor = c.onSurface,
                )
            )
        },
        bottomBar = {
            Surface(color = c.surface, shadowElevation = 10.dp) {
                Row(
                    Modifier.fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = AppDimens.screenPadding, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) gives the model text all width left after the button, so a long
                    // model name is cut with an ellipsis instead of squeezing the button.
                    Text(
                        text = "当前模型: $modelLabel",
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                        color = c.onSurface,
                        style = AppTextStyles.label,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // Disabled whenever s.busy is true; the body's test button reads the same
                    // flag, so both buttons enable and disable together and both call the same
                    // vm.testAi().
                    Button(
                        onClick = {
                            vm.testAi()
                        },
                        enabled = !s.busy,
                        colors = ButtonDefaults.buttonColors(containerColor = e.accentPurple),
                        shape = AppShapes.button,
                        modifier = Modifier.height(48.dp),
                    ) { Text("测试连接", style = AppTextStyles.button, color = Color.White) }
                }
            }
        },
        containerColor = c.background,
    ) { inner ->
        Column(
            Modifier.padding(inner).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = AppDimens.screenPadding).padding(top = 16.dp, bottom = 16.dp),
        ) {
            // 页面顶部的 AI 自动回复开关（保存 aiSettings 的 aiEnabled）
            AppCard(Modifier.fillMaxWidth()) { AutoReplyCardContent(e, ai, state, vm, c, modelLabel) }
            Spacer(Modifier.height(16.dp))
            Text("对话模型", color = c.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(12.dp))
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // There is only one chip and it is always marked selected; tapping it calls
                // vm.refresh() rather than choosing a model.
                SelectableChip(modelLabel, selected = true, onClick = { vm.refresh() })
            }
            Spacer(Modifier.height(16.dp))

            AppCard(Modifier.fillMaxWidth(), padding = PaddingValues(16.dp)) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("AI 自动回复", style = AppTextStyles.bodyLarge)
                        Spacer(Modifier.height(2.dp))
                        // The status text only reflects aiEnabled. The hint points to the switch
                        // card at the top of the page.
                        Text(if (s.aiSettings.enabled) "已开启，群内 @ 或关键词触发" else "已关闭",
                            color = c.onSurface, style = AppTextStyles.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        // The hint text changes with the same enabled flag as the status line
                        // above it, so the two lines always agree.
                        Text(if (s.aiSettings.enabled) "在顶部栏开关控制" else "在顶部栏开启",
                            color = e.muted, style = AppTextStyles.caption)
                    }
                }
            }
            Spacer(Modifier.height(16.dp))

            AppCard(Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall, padding = PaddingValues(16.dp, 8.dp)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("当前模型", color = e.muted, style = AppTextStyles.bodySmall)
                        // weight(1f) with TextAlign.End pins the value to the right edge of the
                        // row and lets a long value ellipsize while the fixed label on the left
                        // stays fully visible.
                        Text(modelLabel, color = c.onSurface, style = AppTextStyles.label,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.End, modifier = Modifier.weight(1f))
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("服务商", color = e.muted, style = AppTextStyles.bodySmall)
                        Text(providerLabel, color = c.onSurface, style = AppTextStyles.label,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            textAlign = TextAlign.End, modifier = Modifier.weight(1f))
                    }
                }
            }
            Spacer(Modifier.height(12.dp))

            // The label switches to the testing text while busy, so the state of a running test is
            // visible in the body as well as through the disabled bottom-bar button.
            Button(
                onClick = { vm.testAi() },
                enabled = !s.busy,
                modifier = Modifier.fillMaxWidth().height(48.dp),
                shape = AppShapes.button,
                colors = ButtonDefaults.buttonColors(containerColor = e.accentPurple),
            ) { Text(if (s.busy) "测试中" else "测试 AI 连接", style = AppTextStyles.button) }
            Spacer(Modifier.height(20.dp))

            Text("调用记录", color = c.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(12.dp))
            // An empty log list shows a single placeholder card instead of bubbles, so the history
            // section never renders as a bare heading.
            if (s.aiLogs.isEmpty()) {
                AppCard(Modifier.fillMaxWidth(), shape = AppShapes.cardSmall) {
                    Text("暂无 AI 回复记录", color = e.muted, style = AppTextStyles.body)
                }
            } else {
                // Every entry is composed at once inside the scrolling Column, in the list's own
                // order, and each becomes a right-aligned question bubble captioned with nick and
                // time followed by a left-aligned reply bubble.
                s.aiLogs.forEach { l ->
                    ChatBubble(l.ask, fromUser = true, caption = "${l.nick} · ${l.time}")
                    Spacer(Modifier.height(8.dp))
                    // Blank replies and blank statuses fall back to fixed texts, so a failed or
                    // empty call still yields a visible bubble with a caption.
                    ChatBubble(l.reply.ifBlank { "（无回复内容）" }, fromUser = false, caption = l.status.ifBlank { "AI 回复" })
                    Spacer(Modifier.height(16.dp))
                }
            }
        }
    }
}

/**
 * Draws one chat bubble with an optional caption above it; fromUser picks both the colors and the
 * side, using the primary color on the right for the user and surfaceVariant on the left for the
 * AI.
 */
@Composable
private fun ChatBubble(text: String, fromUser: Boolean, caption: String? = null) {
    val c = MaterialTheme.colorScheme
    val e = LocalExtraColors.current
    val bg = if (fromUser) c.primary else c.surfaceVariant
    val fg = if (fromUser) c.onPrimary else c.onSurface
    // The Column's horizontal alignment places the caption on the same side as the bubble, so a
    // user caption sits at the right edge above its right-aligned bubble.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (fromUser) Alignment.End else Alignment.Start) {
        // A null caption drops both the caption text and its 4.dp spacer; both call sites on this
        // page always pass a caption.
        if (caption != null) {
            Text(caption, color = e.muted, style = AppTextStyles.label,
                modifier = Modifier.padding(horizontal = 4.dp))
            Spacer(Modifier.height(4.dp))
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = if (fromUser) Arrangement.End else Arrangement.Start) {
            // fillMaxWidth(0.82f) fixes the bubble at 82% of the row width whatever the text
            // length, so on a 400dp-wide row every bubble is 328dp wide and leaves a 72dp gap on
            // the opposite side.
            Box(
                Modifier
                    .fillMaxWidth(0.82f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(bg)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The text has no maxLines, so a long question or reply grows the bubble downward
                // instead of being cut, and the outer verticalScroll absorbs the extra height.
                Text(text, color = fg, style = AppTextStyles.bodyLarge)
            }
        }
    }
}
