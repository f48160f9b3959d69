/*
 * Builds a two-tab feedback page: one tab is a form that sends a typed message, and the other
 * lists the user's earlier feedback with status and any admin reply. FeedbackScreen reads vm.state
 * for feedbackBusy, error and feedbacks. It calls loadFeedback once on entry and again from the
 * refresh button, and it passes the form's type, content and contact to submitFeedback. Only the
 * tab index is kept with rememberSaveable, while the three form fields are held with plain
 * remember. The private helpers draw the individual pieces, and feedbackStatus turns a raw status
 * string into the label and color shown on each item card.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.loadFeedback
import com.landelor.qqbot.submitFeedback
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.runtime.collectAsState

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.FeedbackItem
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppColors
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/**
 * Upper bound on feedback text, applied in the content field's onValueChange and shown in its
 * counter; pasting 1200 characters keeps only the first 1000 and the counter reads 1000/1000.
 */
private const val FEEDBACK_MAX_LENGTH = 1000

/**
 * Order matters: the first entry is the form's default type, and FeedbackTypeSelector lays these
 * four out as two rows of two.
 */
private val FEEDBACK_TYPES = listOf("功能建议", "问题反馈", "账号与授权", "其他")

/**
 * Composable only because it reads theme colors; "processing" and "done" get their own labels, and
 * every other value, including "pending", an empty string or an unknown status, falls back to 待处理
 * in the warning color.
 */
@Composable
private fun feedbackStatus(status: String): FeedbackStatusMeta {
    val colors = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    return when (status) {
        "processing" -> FeedbackStatusMeta("处理中", colors.primary)
        "done" -> FeedbackStatusMeta("已处理", extra.success)
        else -> FeedbackStatusMeta("待处理", extra.warning)
    }
}

@Composable
fun FeedbackScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val extra = LocalExtraColors.current
    // Keyed on Unit, so the load runs once when the screen enters composition and not on each
    // recomposition; later reloads come only from the refresh button.
    LaunchedEffect(Unit) { vm.loadFeedback() }

    // Saveable so the chosen tab survives configuration changes; the remember-only fields below
    // are reset to their initial values when the activity is recreated.
    var selectedTab by rememberSaveable { mutableStateOf(0) }
    var type by remember { mutableStateOf(FEEDBACK_TYPES.first()) }
    var content by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }

    // The refresh action is disabled while feedbackBusy is true, so a second load cannot be
    // started from here while one is still marked busy.
    PageScaffold(
        title = "意见反馈",
        onBack = onBack,
        subtitle = "提交建议 · 查看处理进度",
        actions = {
            IconButton(
                onClick = { vm.loadFeedback() },
                enabled = !state.feedbackBusy
            ) { Icon(Icons.Default.Refresh, "刷新") }
        }
    ) {
        // The bar follows feedbackBusy alone, so it appears for any operation that sets that flag,
        // whichever tab is open.
        if (state.feedbackBusy) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
            Spacer(Modifier.height(AppDimens.itemGap))
        }
        // Shown only for a non-null, non-blank error; the ?: "" just satisfies the nullable type,
        // because a property read through the state object is not smart-cast.
        if (!state.error.isNullOrBlank()) {
            Text(state.error ?: "", color = extra.danger, style = AppTextStyles.bodyMedium)
            Spacer(Modifier.height(AppDimens.itemGap))
        }

        TabRow(
            selectedTabIndex = selectedTab,
            modifier = Modifier.fillMaxWidth()
        ) {
            Tab(
                selected = selectedTab == 0,
                onClick = { selectedTab = 0 },
                text = { Text("提交意见") },
                icon = { Icon(Icons.Default.Send, null) }
            )
            // The count comes from the loaded list, so it reads 0 until the first load fills
            // feedbacks; Ellipsis keeps a long count from wrapping the tab label.
            Tab(
                selected = selectedTab == 1,
                onClick = { selectedTab = 1 },
                text = {
                    Text("我的反馈(${state.feedbacks.size})", maxLines = 1, overflow = TextOverflow.Ellipsis)
                },
                icon = { Icon(Icons.Default.Inbox, null) }
            )
        }

        Spacer(Modifier.height(AppDimens.cardGap))

        // Index 0 shows the form, and any other value shows the list; the two Tab entries above
        // only ever set 0 or 1.
        if (selectedTab == 0) {
            FeedbackIntroCard()
            Spacer(Modifier.height(AppDimens.cardGap))
            FeedbackTypeSelector(selected = type, onSelect = { type = it })
            Spacer(Modifier.height(AppDimens.itemGap))
            AppCard(
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    "反馈内容",
                    style = AppTextStyles.labelRegular
                )
                Spacer(Modifier.height(AppDimens.innerGap))
                // Truncation happens on every edit, so content can never hold more than
                // FEEDBACK_MAX_LENGTH characters and the counter never exceeds the limit.
                OutlinedTextField(
                    value = content,
                    onValueChange = { content = it.take(FEEDBACK_MAX_LENGTH) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 140.dp),
                    minLines = 5,
                    maxLines = 8,
                    placeholder = { Text("详细描述你的问题或想法…") },
                    supportingText = {
                        Text("${content.length}/$FEEDBACK_MAX_LENGTH")
                    }
                )
                Spacer(Modifier.height(AppDimens.innerGap))
                OutlinedTextField(
                    value = contact,
                    onValueChange = { contact = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("联系方式（选填）") },
                    placeholder = { Text("QQ / 邮箱，方便管理员联系你") }
                )
            }
            Spacer(Modifier.height(AppDimens.itemGap))
            // isBlank treats whitespace-only text as empty, so "   " still shows this warning and
            // keeps the submit button disabled.
            if (content.isBlank()) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Icon(
                        Icons.Default.Info,
                        null,
                        Modifier.size(16.dp),
                        tint = extra.danger
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "请先填写意见内容后再提交",
                        color = extra.danger,
                        style = AppTextStyles.labelRegular
                    )
                }
                Spacer(Modifier.height(AppDimens.innerGap))
            }
            // Enabled only when not busy and the content has a non-whitespace character; the
            // content is passed exactly as typed, without trimming, and contact may be an empty
            // string.
            PrimaryActionButton(
                text = "提交意见",
                enabled = !state.feedbackBusy && content.isNotBlank(),
                busy = state.feedbackBusy,
                onClick = { vm.submitFeedback(type, content, contact) }
            )
            Spacer(Modifier.height(AppDimens.itemGap))
            FeedbackSubmitHint()
        } else {
            // An empty list shows the placeholder card, both before the first load completes and
            // when the user has sent nothing.
            if (state.feedbacks.isEmpty()) {
                FeedbackEmptyCard()
            } else {
                PageSectionLabel("共 ${state.feedbacks.size} 条反馈")
                // A spacer is placed only between cards: with three items, indices 0 and 1 get one
                // each and index 2 gets none, giving two gaps.
                state.feedbacks.forEachIndexed { i, item ->
                    FeedbackItemCard(item)
                    if (i < state.feedbacks.lastIndex) {
                        Spacer(Modifier.height(AppDimens.itemGap))
                    }
                }
            }
            Spacer(Modifier.height(AppDimens.cardGap))
            // weight(1f) lets the note take the remaining width beside the icon and wrap, rather
            // than pushing the icon out.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.Info,
                    null,
                    Modifier.size(16.dp),
                    tint = extra.muted
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "状态由管理员在电脑端后台更新，刷新可获取最新进度",
                    color = extra.muted,
                    style = AppTextStyles.labelRegular,
                    modifier = Modifier.weight(1f)
                )
            }
        }
        // Bottom spacing is added after both tabs, so the page ends with the same margin whichever
        // tab is shown.
        Spacer(Modifier.height(8.dp))
    }
}

@Composable
private fun FeedbackIntroCard() {
    GradientCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Info,
                null,
                modifier = Modifier.size(28.dp),
                tint = AppColors.OnAccentText
            )
            Spacer(Modifier.width(AppDimens.innerGap))
            Column(Modifier.weight(1f)) {
                Text(
                    "您的反馈将由管理员在电脑端后台审核处理",
                    color = AppColors.OnAccentText,
                    style = AppTextStyles.titleMedium
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "请尽量描述清楚问题或建议，便于管理员跟进。",
                    color = AppColors.OnAccentTextMuted,
                    style = AppTextStyles.bodyMedium
                )
            }
        }
    }
}

@Composable
private fun FeedbackTypeSelector(selected: String, onSelect: (String) -> Unit) {
    PageSectionLabel("反馈类型")
    Column(verticalArrangement = Arrangement.spacedBy(AppDimens.innerGap)) {
        // chunked(2) splits the types into rows of at most two; weight(1f) gives each chip an
        // equal share, so with an odd count the last chip would fill its row alone.
        FEEDBACK_TYPES.chunked(2).forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(AppDimens.innerGap),
                verticalAlignment = Alignment.Top
            ) {
                // Selection is by string equality with the current type, so exactly one chip is
                // highlighted as long as selected is one of FEEDBACK_TYPES.
                row.forEach { t ->
                    SelectableChip(
                        label = t,
                        selected = selected == t,
                        onClick = { onSelect(t) },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 44.dp)
                    )
                }
            }
        }
    }
}

@Composable
private fun FeedbackSubmitHint() {
    val extra = LocalExtraColors.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            Icons.Default.Info,
            null,
            Modifier.size(16.dp),
            tint = extra.muted
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "提交成功后可在『我的反馈』查看进度",
            color = extra.muted,
            style = AppTextStyles.labelRegular,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun FeedbackEmptyCard() {
    val colors = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Icon(
            Icons.Default.Info,
            null,
            modifier = Modifier.size(28.dp),
            tint = colors.primary
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "还没有提交过意见",
            color = colors.onSurface,
            style = AppTextStyles.titleMedium
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "去『提交意见』说说你的想法吧",
            color = extra.muted,
            style = AppTextStyles.bodyMedium
        )
    }
}

@Composable
private fun FeedbackItemCard(item: FeedbackItem) {
    val colors = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Resolved outside the AppCard so the label and color are computed once per item and then
    // reused by the status chip.
    val meta = feedbackStatus(item.status)
    AppCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank type from the server is shown as 其他 instead of an empty chip.
            StatusChip(
                label = item.type.ifBlank { "其他" },
                color = colors.primary
            )
            Spacer(Modifier.weight(1f))
            StatusChip(label = meta.label, color = meta.color, showDot = true)
        }
        Spacer(Modifier.height(12.dp))
        Text(
            item.content,
            color = colors.onSurface,
            style = AppTextStyles.bodyMedium
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "提交时间：${item.createdAt.ifBlank { "—" }}",
            color = extra.muted,
            style = AppTextStyles.labelRegular
        )
        // The contact line and its spacer are skipped entirely when no contact was given.
        if (item.contact.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(
                "联系方式：${item.contact}",
                color = extra.muted,
                style = AppTextStyles.labelRegular
            )
        }
        when {
            // The first matching branch wins, so a non-blank reply is shown for any status. "done"
            // without a reply shows the fallback note, and "pending" without a reply shows the
            // waiting text. "processing" or an unknown status without a reply shows nothing here,
            // even though feedbackStatus labels unknown values as 待处理.
            item.reply.isNotBlank() -> {
                Spacer(Modifier.height(12.dp))
                FeedbackReplyCard(item)
            }
            item.status == "done" -> {
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.CheckCircle,
                        null,
                        Modifier.size(16.dp),
                        tint = extra.success
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "已处理：管理员已处理该意见，未填写额外说明",
                        color = extra.success,
                        style = AppTextStyles.labelRegular
                    )
                }
            }
            item.status == "pending" -> {
                Spacer(Modifier.height(8.dp))
                Text(
                    "管理员还未处理，请耐心等待",
                    color = extra.muted,
                    style = AppTextStyles.labelRegular
                )
            }
        }
    }
}

@Composable
private fun FeedbackReplyCard(item: FeedbackItem) {
    val colors = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // clip comes before background so the tint follows the rounded card shape, and padding comes
    // after background so the 14dp inset stays inside the tinted area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(AppShapes.cardSmall)
            .background(extra.success.copy(alpha = 0.10f))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Default.CheckCircle,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = extra.success
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    "处理结果",
                    color = extra.success,
                    style = AppTextStyles.titleMedium
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                item.reply,
                color = colors.onSurface,
                style = AppTextStyles.bodyMedium
            )
            Spacer(Modifier.height(8.dp))
            // Blank replyBy falls back to 管理员 and blank replyAt to a dash, so the line always has
            // both parts, for example "处理人 管理员 · —".
            Text(
                "处理人 ${item.replyBy.ifBlank { "管理员" }} · ${item.replyAt.ifBlank { "—" }}",
                color = extra.muted,
                style = AppTextStyles.labelRegular
            )
        }
    }
}
