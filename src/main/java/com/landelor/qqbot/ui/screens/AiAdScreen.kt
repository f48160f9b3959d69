/*
 * Renders the AI advertising-filter page: licence status with a code-redeem action, a test box
 * that scores one message, a per-group settings form, and the interception log with a clear
 * action. Status, expiry text and logs first come from the view model's raw data, and are then
 * replaced by `loadStatus` on first composition and on each refresh. `AI_AD_FIELDS` drives both
 * how the group form is built and how its string values become typed JSON on save. Saving merges
 * the form into the matching "aiAd" row, or appends a new row, and hands the whole list to
 * `saveRows`. One shared `busy` flag disables the action buttons while a request it started is
 * pending.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.activateAiAd
import com.landelor.qqbot.aiAdStatus
import com.landelor.qqbot.aiAdTest
import com.landelor.qqbot.clearAiAdLogs
import com.landelor.qqbot.saveRows
import com.landelor.qqbot.data.AiAdLogInfo
import com.landelor.qqbot.data.BackendV532
import com.landelor.qqbot.data.ConfigRow
import com.landelor.qqbot.data.ExtraMappers
import com.landelor.qqbot.data.GroupInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONObject
import java.util.UUID

/**
 * Each entry is read as key, label, input kind, default string, optional hint and optional (stored
 * value to label) options, and the form shows them in list order. Keys double as the JSON keys
 * saved for a group. NUMBER defaults must parse as Int, because the save path falls back to
 * `f.def.toInt()`. SWITCH defaults must be "true" or "false", because a switch counts as on only
 * when its value equals "true".
 */
private val AI_AD_FIELDS = listOf(
    AiAdFieldDef("enabled", "对本群开启 AI 智能广告拦截", AiAdInput.SWITCH, "false"),
    AiAdFieldDef(
        "mode", "判定模式", AiAdInput.SELECT, "hybrid",
        hint = "规则预筛 + 大模型精判的组合策略",
        options = listOf(
            "hybrid" to "智能混合（推荐）",
            "ai" to "仅 AI 精判",
            "rule" to "仅本地规则",
        )
    ),
    AiAdFieldDef("threshold", "判定阈值（0-100）", AiAdInput.NUMBER, "70",
        hint = "达到该分值且 AI 判定为广告才拦截，调高可减少误杀"),
    AiAdFieldDef("minLen", "最短检测字数", AiAdInput.NUMBER, "6",
        hint = "短句 / 表情直接放行，不消耗额度"),
    AiAdFieldDef(
        "action", "命中处理", AiAdInput.SELECT, "recall_ban",
        hint = "命中广告后的自动处置动作",
        options = listOf(
            "recall_ban" to "撤回 + 禁言",
            "recall" to "仅撤回",
            "ban" to "仅禁言",
            "recall_kick" to "撤回 + 移出群聊",
            "warn" to "仅警告",
        )
    ),
    AiAdFieldDef("banMinutes", "禁言时长（分钟）", AiAdInput.NUMBER, "10"),
    AiAdFieldDef("dailyLimit", "每日 AI 调用上限", AiAdInput.NUMBER, "300",
        hint = "按账号 / 按天限额，防止接口费用失控"),
    AiAdFieldDef("timeout", "AI 请求超时（秒）", AiAdInput.NUMBER, "8"),
    AiAdFieldDef("cacheMinutes", "相同内容缓存（分钟）", AiAdInput.NUMBER, "120",
        hint = "同一条广告文案短时间内不重复调用模型"),
    AiAdFieldDef("whiteQq", "白名单 QQ", AiAdInput.TEXT, "",
        hint = "多个用逗号分隔；管理员、群主可填在这里豁免"),
    AiAdFieldDef("ruleKeywords", "自定义可疑词", AiAdInput.MULTILINE,
        "加群,私聊,微信,扫码,二维码,代练,低价,福利,返利,刷单,兼职,日结,代理,招人,优惠券,链接,公众号,免费领,点击领取",
        hint = "英文逗号分隔，命中后加分并触发 AI 精判"),
    AiAdFieldDef("warnText", "拦截提示语", AiAdInput.MULTILINE,
        "【AI 广告拦截】{nick} 的消息疑似广告 / 引流，已自动处理。",
        hint = "变量：{nick} {qq} {group} {ban} {score} {reason}；留空则不发提示"),
    AiAdFieldDef("dryRun", "演练模式", AiAdInput.SWITCH, "false",
        hint = "只记录日志，不撤回 / 不禁言 / 不提示"),
)

/**
 * Local state is seeded from `rawData` once, through `remember` with no keys, so a later change to
 * `rawData` does not reach `active`, `expireText` or `logs`. They change only when `loadStatus` or
 * a clear-logs success writes them.
 */
@Composable
fun AiAdScreen(vm: AppViewModel, onBack: () -> Unit, onOpenPayBuy: () -> Unit) {
    // Any new view-model state recomposes the screen. The group list, account, licence key and raw
    // rows are read from this snapshot.
    val st by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // `d` is read again when the user saves. The rows merged and saved are therefore those in the
    // state snapshot of that composition.
    val d = st.rawData

    // The values from `d` only show until the first `loadStatus` reply arrives, and that reply
    // overwrites them.
    val active = remember { mutableStateOf(d.optBoolean("aiAdActive", false)) }
    val expireText = remember { mutableStateOf(d.optString("aiAdExpireText", "")) }
    val logs = remember { mutableStateOf(BackendV532.aiAdLogs(d)) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    val redeemCode = remember { mutableStateOf("") }
    val testText = remember { mutableStateOf("") }
    val testResult = remember { mutableStateOf<String?>(null) }
    val confirmClear = remember { mutableStateOf(false) }
    val showAllLogs = remember { mutableStateOf(false) }
    // This defaults to the first group's number, or "" when there are no groups. It is remembered,
    // so a later change to the group list does not reset a selection that is already made.
    val selectedGroup = remember { mutableStateOf(st.groups.firstOrNull()?.number ?: "") }
    // Because the effect is keyed on the group list, it runs again whenever the list changes, but
    // it only fills an empty selection. Example: the screen opens with no groups, so the selection
    // is "". The list then arrives as [A, B], and A is chosen.
    LaunchedEffect(st.groups) {
        if (selectedGroup.value.isEmpty()) selectedGroup.value = st.groups.firstOrNull()?.number ?: ""
    }

    // Binds `loadStatus` to this screen's state holders, so the refresh button, the first load and
    // the post-redeem reload all update the same values.
    fun refresh() = loadStatus(vm, busy, error, active, expireText, logs)

    // Runs once when the screen enters composition. The status is re-fetched even though the
    // seeded values from `rawData` are already shown.
    LaunchedEffect(Unit) { refresh() }

    PageScaffold(
        title = "AI 广告拦截",
        onBack = onBack,
        subtitle = "按账号授权 · 按群开启 · 大模型识别广告引流",
        actions = {
            IconButton(onClick = { refresh() }, enabled = !busy.value) {
                Icon(UiIcons.Refresh, contentDescription = "刷新")
            }
        },
    ) {
        // ── 功能介绍
        AppCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(UiIcons.SmartToy, null, tint = cs.primary)
                Spacer(Modifier.width(8.dp))
                Text("AI 广告拦截是什么", color = cs.onSurface, style = AppTextStyles.titleMedium)
            }
            Text(
                "巨魔版响应酷Q / Windrun / 鼠鼠Mirai能力：用大模型识别群聊中的广告、引流、加群、" +
                    "博彩、刷单等违规内容，并按群自动执行撤回、禁言、提示。",
                color = cs.onSurfaceVariant,
                style = AppTextStyles.bodyMedium
            )
            AppAccordion("功能特色") {
                listOf("AI 大模型识别广告语义，规则库作预筛漏斗",
                    "按群独立开关，一键灰度发布",
                    "白名单豁免管理员、群主与指定成员",
                    "相同内容缓存，避免重复调用与费用浪费",
                    "支持独立 AI 接口、模型与密钥配置",
                    "每日调用上限保护，防止接口费用失控",
                    "撤回 / 禁言 / 踢出等多级处置动作",
                    "演练模式，只记录日志不实际处置",
                    "拦截日志可查，含评分与命中规则").forEach { line ->
                    Text("· $line", color = extra.muted, style = AppTextStyles.bodySmall, modifier = Modifier.padding(top = 2.dp))
                }
            }
            AppAccordion("修复 / 更新日志") {
                listOf("v5.3.2 接入服务端兼容 API 展示字段，覆盖授权状态、到期时间、逐群配置与拦截日志。",
                    "v5.3.2 检测算法改为「规则预筛 + AI 精判」混合策略，低分文本直接放行，高命中才调模型。",
                    "v5.3.2 同步服务端图文 · 媒体消息过滤解耦：纯文本走规则，图文在白名单外消息中精判。",
                    "v5.3.2 拦截成功后可广播通知，可选撤回 / 禁言 / 仅警告 / 撤回加禁言的 4 种处置动作。").forEach { line ->
                    Text("· $line", color = extra.muted, style = AppTextStyles.bodySmall, modifier = Modifier.padding(top = 2.dp))
                }
            }
        }

        // The card appears if either message is set. An error gives it the danger tint even when a
        // notice is also present, and both texts then show, error first.
        if (notice.value != null || error.value != null) {
            Spacer(Modifier.height(12.dp))
            AppCard(
                Modifier.fillMaxWidth(),
                containerColor = if (error.value != null) extra.danger.copy(alpha = 0.08f) else cs.primaryContainer
            ) {
                error.value?.let { InlineError(it) }
                notice.value?.let { InlineHint(it) }
            }
        }

        Spacer(Modifier.height(12.dp))
        // ── 授权信息与续费
        AppCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(UiIcons.Receipt, null, tint = cs.primary)
                Spacer(Modifier.width(8.dp))
                Text("授权信息", color = cs.onSurface, style = AppTextStyles.titleMedium)
            }
            // The pill colour and its text both follow `active`. A refresh that changes `active`
            // updates the pill and the global-switch line below together.
            StatusPill(active.value, if (active.value) "已开通" else "未开通")
            // Empty licence key and empty expiry text are replaced with placeholders, so no line
            // ever ends blank.
            InfoCard(
                "账号：${st.account}\n" +
                    "授权码：${st.licenseKey.ifEmpty { "暂无" }}\n" +
                    "到期时间：${expireText.value.ifEmpty { "未开通" }}\n" +
                    "全局开关：${if (active.value) "允许按群开启" else "授权到期后自动拦截会停止"}"
            )
            Text("到期后请先开始支付，回到应用点「刷新授权状态」自动同步；也可手动取得 AI 广告授权码后在下方续费。",
                color = extra.muted, style = AppTextStyles.bodySmall)
            PrimaryActionButton("去开通 AI 广告拦截", onOpenPayBuy,
                icon = { Icon(UiIcons.Payments, null, tint = cs.onPrimary) })
            OutlinedTextField(
                value = redeemCode.value,
                onValueChange = { redeemCode.value = it },
                label = { Text("AI 广告授权码（留空 = 测试版）") },
                shape = AppShapes.field,
                singleLine = false,
                maxLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            // Clears both messages before the request, so only the outcome of this redeem is shown
            // afterwards.
            DestructiveActionButton("续费 / 更换授权码", busy.value, {
                busy.value = true
                error.value = null
                notice.value = null
                // The code is trimmed, so a code made only of whitespace is sent as an empty
                // string. On success the field is emptied and `refresh()` reloads the status. That
                // reload sets `busy` again until its own reply arrives.
                vm.activateAiAd(redeemCode.value.trim()) { ok, body ->
                    busy.value = false
                    if (ok) { notice.value = "AI 广告授权已激活"; redeemCode.value = ""; refresh() }
                    else error.value = body
                }
            }, icon = { Icon(UiIcons.WorkspacePremium, null, tint = cs.onError) })
        }

        Spacer(Modifier.height(12.dp))
        // ── 功能测试
        AppCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(UiIcons.Search, null, tint = cs.primary)
                Spacer(Modifier.width(8.dp))
                Text("功能测试", color = cs.onSurface, style = AppTextStyles.titleMedium)
            }
            OutlinedTextField(
                value = testText.value,
                onValueChange = { testText.value = it },
                label = { Text("测试消息") },
                shape = AppShapes.field,
                singleLine = false,
                minLines = 3,
                modifier = Modifier.fillMaxWidth()
            )
            // The button does not set `busy`. On failure the raw body is shown as the result. On
            // success the body is read as JSON, and missing keys default to hit=false, reason=""
            // and score=0. Example: {"hit":true,"score":85,"reason":"引流"} shows "风险分 85，建议拦截" with
            // the reason on a second line.
            PrimaryActionButton("🔍 测试规则识别", enabled = !busy.value, onClick = {
                vm.aiAdTest(testText.value) { ok, body ->
                    if (!ok) { testResult.value = body; return@aiAdTest }
                    val o = JSONObject(body)
                    val hit = o.optBoolean("hit", false)
                    val reason = o.optString("reason", "")
                    val score = o.optInt("score", 0)
                    testResult.value = (if (hit) "风险分 $score，建议拦截" else "风险分 $score，未命中") +
                            if (reason.isNotBlank()) "\n$reason" else ""
                }
            }, icon = { Icon(UiIcons.PlayArrow, null, tint = cs.onPrimary) })
            // Both branches end with the same tip text. The result card is only inserted above it
            // once a test has produced a result.
            testResult.value?.let {
                InfoCard("测试结果\n$it", containerColor = cs.primaryContainer, contentColor = cs.onPrimaryContainer)
                Text("提示：灰产、刷单、日结等词需要达到阈值才会拦截；证件、枪支、炸药、裸聊等高危内容会由服务端强制拦截；图文 · 媒体消息必须先在白名单，再由 AI 判定。",
                    color = extra.muted, style = AppTextStyles.bodySmall)
            } ?: Text("提示：灰产、刷单、日结等词需要达到阈值才会拦截；证件、枪支、炸药、裸聊等高危内容会由服务端强制拦截；图文 · 媒体消息必须先在白名单，再由 AI 判定。",
                color = extra.muted, style = AppTextStyles.bodySmall)
        }

        Spacer(Modifier.height(12.dp))
        // ── 按群配置
        PageSectionLabel("按群防护配置")
        // Group chips and the config card appear only when the group list is non-empty. Otherwise
        // a placeholder card replaces them.
        if (st.groups.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Switching groups clears any notice or error, so a message about one group is not
                // shown against another.
                st.groups.forEach { g ->
                    FilterChip(
                        selected = selectedGroup.value == g.number,
                        onClick = { selectedGroup.value = g.number; notice.value = null; error.value = null },
                        label = { GroupChipLabel(g) }
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // `current` is null when the group has no saved row yet. The card then starts from
            // every field's default.
            val current = ExtraMappers.rows(d, "aiAd").find { it.groupNo == selectedGroup.value }
            // 按群号重建配置卡片，切换群时重新读取该群的初始值
            key(selectedGroup.value) {
                // The callback receives the card's full string map. The block below turns that map
                // into a row and saves the complete "aiAd" list.
                AiAdConfigCard(
                    groupNo = selectedGroup.value,
                    initial = current?.json,
                    busy = busy.value
                ) { values ->
                    busy.value = true
                    // Serialises every field from the form map, falling back to the field default
                    // if a key is absent. For NUMBER fields, blank or non-integer text becomes the
                    // field default: "abc" and "" both save as the default. For SWITCH fields, only
                    // the exact string "true" becomes true. All other types are stored as the raw
                    // string.
                    val j = JSONObject().apply {
                        AI_AD_FIELDS.forEach { f ->
                            val v = values[f.key] ?: f.def
                            when (f.input) {
                                AiAdInput.NUMBER -> put(f.key, v.trim().toIntOrNull() ?: f.def.toInt())
                                AiAdInput.SWITCH -> put(f.key, v == "true")
                                else -> put(f.key, v)
                            }
                        }
                        // `groupNo` is written after the fields. This lets the new row and the
                        // merged row be matched by group number on the next save.
                        put("groupNo", selectedGroup.value)
                    }
                    // A mutable copy of the current rows is taken, so the edit works on a local
                    // list that is then passed whole to `saveRows`.
                    val all = ExtraMappers.rows(d, "aiAd").toMutableList()
                    val idx = all.indexOfFirst { it.groupNo == selectedGroup.value }
                    // For an existing row, the stored JSON is copied through a string round-trip,
                    // so the row held in `d` is not mutated. Keys outside `AI_AD_FIELDS`, such as
                    // `id`, are kept. Only the field keys and `groupNo` are overwritten. A new row
                    // instead receives a random UUID as its `id`.
                    val row = if (idx >= 0) {
                        val prev = all[idx].json
                        val merged = JSONObject(prev.toString())
                        AI_AD_FIELDS.forEach { f ->
                            merged.put(f.key, j.get(f.key))
                        }
                        merged.put("groupNo", selectedGroup.value)
                        ConfigRow(merged)
                    } else {
                        j.put("id", UUID.randomUUID().toString())
                        ConfigRow(j)
                    }
                    // An existing row is replaced at its index, so list order is kept. A new
                    // group's row is appended at the end.
                    if (idx >= 0) all[idx] = row else all.add(row)
                    vm.saveRows("aiAd", all, "AI 广告拦截配置已保存")
                    notice.value = "群 ${selectedGroup.value} 的防护配置已保存，下一条群消息即生效"
                    busy.value = false
                }
            }
        } else {
            // Only an icon and a text are shown here. Nothing on this card changes any state.
            AppCard(Modifier.fillMaxWidth()) {
                Icon(UiIcons.GroupOff, null, tint = extra.muted)
                Text("暂无可配置的群。请先拉入机器人到群聊，随后刷新群列表。", color = extra.muted, style = AppTextStyles.bodyMedium)
            }
        }

        Spacer(Modifier.height(12.dp))
        AppCard(Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(UiIcons.History, null, tint = cs.primary)
                Spacer(Modifier.width(8.dp))
                Text("拦截日志", modifier = Modifier.weight(1f), color = cs.onSurface, style = AppTextStyles.titleMedium)
                Text("共 ${logs.value.size} 条", color = extra.muted, style = AppTextStyles.labelRegular)
            }
            if (logs.value.isEmpty()) {
                InfoCard("暂无拦截记录。群消息命中后会自动出现在这里。")
            } else {
                // Counts log entries per group number, and the accordion lists the groups in
                // descending order of count. Example: logs from groups A, A and B list "群 A：2 次"
                // before "群 B：1 次".
                val counts = logs.value.groupingBy { it.groupNo }.eachCount()
                AppAccordion("按群聚合统计") {
                    counts.entries.sortedByDescending { it.value }.forEach { (g, c) ->
                        Text("群 $g：$c 次", color = extra.muted, style = AppTextStyles.bodySmall)
                    }
                }
                // Only the first 20 entries render unless the user expands the list. The toggle
                // below exists only when there are more than 20.
                val shown = if (showAllLogs.value) logs.value else logs.value.take(20)
                shown.forEach { l ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShapes.card,
                        colors = CardDefaults.cardColors(containerColor = cs.surfaceVariant),
                        border = BorderStroke(0.5.dp, cs.outlineVariant.copy(alpha = 0.5f))
                    ) {
                        Text("${l.time} · 群 ${l.groupNo} · QQ ${l.qq}", color = cs.onSurface, style = AppTextStyles.labelBold,
                            modifier = Modifier.padding(12.dp))
                        Text("风险分 ${l.score} · ${l.action}", color = cs.onSurfaceVariant, style = AppTextStyles.bodySmall,
                            modifier = Modifier.padding(start = 12.dp, end = 12.dp))
                        Text(l.content, color = cs.onSurfaceVariant, style = AppTextStyles.bodySmall, maxLines = 3,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(12.dp))
                    }
                    Spacer(Modifier.height(6.dp))
                }
                if (logs.value.size > 20) {
                    // The icon and label both follow `showAllLogs`, so they change together when
                    // the list is expanded or collapsed.
                    TextButton(onClick = { showAllLogs.value = !showAllLogs.value }) {
                        Icon(
                            if (showAllLogs.value) UiIcons.ChevronRight else UiIcons.AutoMirrored.Filled.ArrowForward,
                            null, tint = cs.primary
                        )
                        Spacer(Modifier.width(6.dp))
                        Text(if (showAllLogs.value) "收起" else "展开全部 ${logs.value.size} 条",
                            color = cs.primary, style = AppTextStyles.bodyStrong)
                    }
                }
                Spacer(Modifier.height(8.dp))
                // This button only opens the confirmation dialog. The clear request itself is sent
                // from the dialog's confirm action.
                DestructiveActionButton("清空日志", busy.value, {
                    confirmClear.value = true
                }, icon = { Icon(UiIcons.DeleteSweep, null, tint = cs.onError) })
            }

            // Confirming closes the dialog before the request is sent, so it cannot be confirmed
            // twice.
            if (confirmClear.value) {
                AlertDialog(
                    onDismissRequest = { confirmClear.value = false },
                    title = { Text("清空 AI 广告拦截日志", color = cs.onSurface) },
                    text = { Text("该操作不可撤销。建议在清空前先查看日志统计。", color = cs.onSurface, style = AppTextStyles.bodyMedium) },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmClear.value = false
                            busy.value = true
                            vm.clearAiAdLogs { ok, body ->
                                busy.value = false
                                // On success the local list is emptied directly instead of
                                // reloading the status, so the count, statistics and cards all
                                // vanish at once.
                                if (ok) { notice.value = "日志已清空"; logs.value = emptyList() } else error.value = body
                            }
                        }) { Text("确认清空", color = cs.error, style = AppTextStyles.labelBold) }
                    },
                    dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text("取消", color = cs.onSurface) } },
                    containerColor = cs.surface
                )
            }
        }
    }
}

/**
 * 单个群的 AI 广告拦截配置卡片。标题与启用状态始终可见；
 * 全部 13 个字段和保存按钮只在展开后显示。
 */
@Composable
private fun AiAdConfigCard(
    groupNo: String,
    initial: JSONObject?,
    busy: Boolean,
    onSave: (Map<String, String>) -> Unit
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Each field becomes a string, and a missing or JSON-null value falls back to the field
    // default. Both remaining branches use `toString()`, so 85 becomes "85" and true becomes
    // "true". The map always holds every key in `AI_AD_FIELDS`. Example: an initial
    // {"threshold":85} yields threshold "85" with all other keys at their defaults.
    val values = remember {
        mutableStateOf(AI_AD_FIELDS.associate { f ->
            val v = initial?.opt(f.key)
            f.key to when {
                v == null || v == JSONObject.NULL -> f.def
                v is Boolean -> v.toString()
                else -> v.toString()
            }
        })
    }
    // Every card starts collapsed, including after a group switch, because the parent's `key`
    // creates a fresh instance.
    val expanded = remember { mutableStateOf(false) }
    AppCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("群 $groupNo", color = cs.onSurface, style = AppTextStyles.titleMedium)
                // The status reads the unsaved form map. Flipping the "enabled" switch therefore
                // updates this label at once, before anything is saved.
                Text(
                    if (values.value["enabled"] == "true") "已启用" else "未启用",
                    color = if (values.value["enabled"] == "true") cs.primary else extra.muted,
                    style = AppTextStyles.labelRegular
                )
            }
            TextButton(onClick = { expanded.value = !expanded.value }) {
                Icon(
                    if (expanded.value) UiIcons.ExpandLess else UiIcons.ExpandMore,
                    null
                )
                Spacer(Modifier.width(4.dp))
                Text(if (expanded.value) "收起" else "展开配置",
                    style = AppTextStyles.bodyStrong)
            }
        }
        // Returns early from the card's content lambda, so a collapsed card never composes the
        // fields or the save button.
        if (!expanded.value) {
            Text(
                "展开后可设置判定模式、阈值、处理动作、白名单、每日额度与演练模式等 13 项参数。",
                color = extra.muted, style = AppTextStyles.labelRegular
            )
            return@AppCard
        }
        // Each field is laid out by its input kind. SWITCH becomes a switch with text, SELECT a
        // chip row, and every other kind a text field.
        AI_AD_FIELDS.forEach { f ->
            Spacer(Modifier.height(10.dp))
            when (f.input) {
                AiAdInput.SWITCH -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Writes "true" or "false" as text. `values.value + pair` builds a new map,
                    // and assigning that new map is what triggers recomposition.
                    Switch(
                        checked = values.value[f.key] == "true",
                        onCheckedChange = { values.value = values.value + (f.key to it.toString()) }
                    )
                    Spacer(Modifier.width(8.dp))
                    Column {
                        Text(f.label, color = cs.onSurface, style = AppTextStyles.bodyMedium)
                        if (f.hint.isNotBlank())
                            Text(f.hint, color = extra.muted, style = AppTextStyles.labelRegular)
                    }
                }
                AiAdInput.SELECT -> {
                    Text(f.label, color = cs.onSurface, style = AppTextStyles.bodyMedium)
                    Spacer(Modifier.height(6.dp))
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The chip matching the stored value is shown selected. A stored value
                        // that matches no option leaves every chip unselected, but the value stays
                        // in the map and is saved unchanged.
                        f.options.forEach { (v, lb) ->
                            FilterChip(
                                selected = values.value[f.key] == v,
                                onClick = { values.value = values.value + (f.key to v) },
                                label = { OptionChipLabel(lb) }
                            )
                        }
                    }
                    if (f.hint.isNotBlank())
                        Text(f.hint, color = extra.muted, style = AppTextStyles.labelRegular)
                }
                else -> {
                    // A NUMBER field only switches the keyboard, so any text can still be typed.
                    // The parent's save step turns text that is not an integer into the field
                    // default.
                    OutlinedTextField(
                        value = values.value[f.key].orEmpty(),
                        onValueChange = { values.value = values.value + (f.key to it) },
                        label = { FieldLabel(f.label) },
                        keyboardOptions = if (f.input == AiAdInput.NUMBER) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
                        shape = AppShapes.field,
                        singleLine = f.input != AiAdInput.MULTILINE,
                        maxLines = if (f.input == AiAdInput.MULTILINE) 3 else 1,
                        modifier = Modifier.fillMaxWidth()
                    )
                    if (f.hint.isNotBlank())
                        Text(f.hint, color = extra.muted, style = AppTextStyles.labelRegular)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        // Hands over the whole current map. While `busy` is true the button shows its loading
        // state.
        PrimaryActionButton("💾 保存本群配置", { onSave(values.value) }, loading = busy)
    }
}

/**
 * Sets `busy` and requests the status. On failure only `error` is set, and the status, expiry and
 * logs keep their previous values. On success all three are replaced from the reply, with missing
 * keys defaulting to false and "", and the error is cleared. `notice` is never touched, so a
 * message from an earlier action stays on screen.
 */
internal fun loadStatus(
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    active: MutableState<Boolean>,
    expireText: MutableState<String>,
    logs: MutableState<List<AiAdLogInfo>>,
) {
    busy.value = true
    vm.aiAdStatus { ok, body ->
        busy.value = false
        if (!ok) { error.value = body; return@aiAdStatus }
        val o = JSONObject(body)
        active.value = o.optBoolean("active", false)
        expireText.value = o.optString("expireText", "")
        logs.value = BackendV532.aiAdLogs(o)
        error.value = null
    }
}

/** 可折叠的小节：点标题展开 / 收起内容。 */
@Composable
private fun AppAccordion(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Starts collapsed. The content is composed only while expanded, and clicking anywhere on the
    // title row toggles it.
    val expanded = remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.primary, style = AppTextStyles.bodyStrong)
        Icon(if (expanded.value) UiIcons.ExpandLess else UiIcons.ExpandMore, null, tint = MaterialTheme.colorScheme.primary)
    }
    if (expanded.value) Column(content = content)
}

/** 浅底说明块，多行文本。 */
@Composable
private fun InfoCard(
    text: String,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    // The default colours are read from the theme at each call site, so callers override only what
    // they pass.
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = AppShapes.cardSmall,
        colors = CardDefaults.cardColors(containerColor = containerColor),
    ) {
        Text(text, color = contentColor, style = AppTextStyles.bodyMedium, modifier = Modifier.padding(12.dp))
    }
}

@Composable
private fun InlineError(text: String) {
    // Uses the extra palette's danger colour rather than the Material error colour.
    Text(text, color = LocalExtraColors.current.danger, style = AppTextStyles.bodyMedium)
}

@Composable
private fun InlineHint(text: String) {
    // Uses on-primary-container so that it reads against the notice card's primary-container
    // background.
    Text(text, color = MaterialTheme.colorScheme.onPrimaryContainer, style = AppTextStyles.bodyMedium)
}

/** 开通状态胶囊：已开通用主色，未开通用危险色。 */
@Composable
private fun StatusPill(active: Boolean, text: String) {
    // The first padding sits outside the tinted background and spaces the pill from nearby
    // content. The second sits inside it and sizes the pill around the text.
    val color = if (active) MaterialTheme.colorScheme.primary else LocalExtraColors.current.danger
    Text(
        text,
        color = color,
        style = AppTextStyles.label,
        modifier = Modifier
            .padding(vertical = 6.dp)
            .background(color.copy(alpha = 0.12f), AppShapes.chip)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

@Composable
private fun GroupChipLabel(g: GroupInfo) {
    // Groups with a blank name are labelled with their number instead, so no chip is ever empty.
    Text(g.name.ifBlank { g.number }, maxLines = 1, overflow = TextOverflow.Ellipsis, style = AppTextStyles.labelRegular)
}

@Composable
private fun OptionChipLabel(text: String) {
    Text(text, maxLines = 1, style = AppTextStyles.labelRegular)
}

@Composable
private fun FieldLabel(text: String) {
    Text(text, style = AppTextStyles.labelRegular)
}

/** 危险操作按钮（错误色整行）；busy 时转圈且不可点。 */
@Composable
private fun DestructiveActionButton(text: String, busy: Boolean, onClick: () -> Unit, icon: (@Composable () -> Unit)? = null) {
    // While `busy` is true the button is disabled and a progress indicator replaces the icon. The
    // text stays, so the width does not jump.
    Button(
        onClick = onClick,
        enabled = !busy,
        shape = AppShapes.button,
        colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
        modifier = Modifier.fillMaxWidth(),
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = MaterialTheme.colorScheme.onError)
        else icon?.invoke()
        Spacer(Modifier.width(8.dp))
        Text(text, color = MaterialTheme.colorScheme.onError, style = AppTextStyles.titleMedium)
    }
}

/** 一条拦截日志：时间、群、QQ、风险分与处理动作，下面是原文。 */
@Composable
internal fun AiAdLogRow(log: AiAdLogInfo, extra: ExtraColors, colorScheme: ColorScheme) {
    Column(Modifier.padding(12.dp)) {
        // Falls back to the QQ number when the nickname is blank.
        Text("${log.time} · 群 ${log.groupNo} · ${log.nick.ifBlank { log.qq }}", color = colorScheme.onSurface, style = AppTextStyles.labelBold)
        // The reason is appended only when it is not blank, so there is no trailing separator.
        Text("风险分 ${log.score} · ${log.action}" + if (log.reason.isNotBlank()) " · ${log.reason}" else "",
            color = extra.muted, style = AppTextStyles.labelRegular)
        Text(log.content, color = colorScheme.onSurfaceVariant, style = AppTextStyles.bodySmall, maxLines = 3, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
internal fun AiAdShowAllLabel(showAllLogs: MutableState<Boolean>, logs: MutableState<List<AiAdLogInfo>>) {
    // The count in the label comes from the full log list, not from the 20 entries that show while
    // collapsed.
    Text(if (showAllLogs.value) "收起" else "展开全部 ${logs.value.size} 条", style = AppTextStyles.bodyStrong)
}

@Composable
internal fun ClearLogsLabel() {
    Text("清空日志", color = MaterialTheme.colorScheme.error, style = AppTextStyles.labelBold)
}

@Composable
internal fun CancelLabel() {
    Text("取消", style = AppTextStyles.labelBold)
}

@Composable
internal fun ConfirmClearLabel(extra: ExtraColors) {
    // Takes the danger colour from the extra palette passed in, not from the Material error
    // colour.
    Text("确认清空", color = extra.danger, style = AppTextStyles.labelBold)
}
