/*
 * Renders a group-member management page: the user picks a group from options read out of the view
 * model's raw data, loads that group's members, filters them by text, and bans, unbans, kicks or
 * blacklists a member. MembersScreen owns all state as remembered MutableState values and hands
 * them to the header, error and list composables, which read and write them directly. Loads go
 * through vm.membersList and actions through vm.memberAction; both reply through a callback with
 * an ok flag and a raw string, which is parsed as JSON only on success. A successful action starts
 * a fresh load, and a load reply for a group that is no longer selected is dropped.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.memberAction
import com.landelor.qqbot.membersList
import com.landelor.qqbot.data.BackendV564
import com.landelor.qqbot.data.BackendV5880
import com.landelor.qqbot.data.GroupMember
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import com.landelor.qqbot.ui.theme.LocalExtraColors
import org.json.JSONObject

@Composable
fun MembersScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // Holds (id, name) pairs; the id is what selectedGroup stores and what the dropdown shows in
    // brackets after the name.
    val groups = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    val selectedGroup = remember { mutableStateOf("") }
    val members = remember { mutableStateOf<List<GroupMember>>(emptyList()) }
    val sourceLabel = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // Gates the member card and the count line; it stays false until a reply for the selected
    // group arrives and is reset whenever another group is picked.
    val hasLoaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val menuOpen = remember { mutableStateOf(false) }

    // Runs once when the screen enters composition and reads state.rawData only at that moment, so
    // later changes to the raw data do not refresh the options. It picks the first group only when
    // nothing is selected yet.
    LaunchedEffect(Unit) {
        groups.value = BackendV564.groupOptions(state.rawData)
        if (selectedGroup.value.isBlank() && groups.value.isNotEmpty()) {
            selectedGroup.value = groups.value.first().first
        }
    }

    fun loadMembers() {
        val groupId = selectedGroup.value
        if (groupId.isBlank()) {
            vm.showToast("请先选择群")
            return
        }
        loading.value = true
        error.value = null
        // The group id is captured before the request. If the user switches groups before the
        // reply, the check below discards it, but loading is cleared first so the load button
        // becomes usable again.
        vm.membersList(groupId) { ok, raw ->
            loading.value = false
            if (selectedGroup.value != groupId) return@membersList
            hasLoaded.value = true
            if (ok) {
                val root = JSONObject(raw)
                members.value = BackendV5880.members(root)
                sourceLabel.value = BackendV5880.membersSource(root)
            } else {
                // The raw failure text becomes the error. Because the list card requires error ==
                // null, the previous list stays hidden until a later load succeeds.
                error.value = raw
            }
        }
    }

    // The group is read at click time. busy disables every row's action buttons until the reply
    // arrives, and success reloads the whole list through loadMembers so the rows show the
    // server's current data.
    fun act(m: GroupMember, op: String, minutes: Int = 10) {
        busy.value = true
        vm.memberAction(selectedGroup.value, m.qq, op, minutes) { ok, raw ->
            busy.value = false
            if (ok) { vm.showToast(msgOfMembers(raw, "操作成功")); loadMembers() } else { error.value = raw }
        }
    }

    // Recomputed only when members or query change. For example, query "12" keeps a member whose
    // qq is "51234" or whose nick contains "12", ignoring case. A query of only spaces counts as
    // blank and keeps the full list.
    val filtered = remember(members.value, query.value) {
        if (query.value.isBlank()) members.value else {
            val q = query.value
            members.value.filter { it.qq.contains(q, ignoreCase = true) || it.nick.contains(q, ignoreCase = true) }
        }
    }

    PageScaffold(
        title = "群成员管理",
        onBack = onBack,
        subtitle = "成员列表 · 禁言 · 移出 · 黑名单",
    ) {
        AppCard(modifier = Modifier.fillMaxWidth()) {
            MembersScreenHeader(
                extra = extra,
                vm = vm,
                menuOpen = menuOpen,
                selectedGroup = selectedGroup,
                groups = groups,
                hasLoaded = hasLoaded,
                loadMembers = ::loadMembers,
                loading = loading,
                error = error,
                members = members,
                sourceLabel = sourceLabel,
            )
        }

        // Shown whether or not a list has loaded, so a failed action or a failed load both surface
        // here.
        val errorText = error.value
        if (errorText != null) {
            Spacer(Modifier.height(AppDimens.cardGap))
            AppCard(
                modifier = Modifier.fillMaxWidth(),
                background = extra.danger.copy(alpha = 0.08f),
            ) {
                MembersScreenError(errorText = errorText, extra = extra)
            }
        }

        // Uses the same condition as the header's count line, so the count and the list appear and
        // disappear together.
        if (hasLoaded.value && error.value == null) {
            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel(title = "成员 · ${filtered.size}")
            AppCard(modifier = Modifier.fillMaxWidth()) {
                MembersScreenList(
                    extra = extra,
                    members = members.value,
                    filtered = filtered,
                    query = query,
                    cs = cs,
                    busy = busy,
                    act = ::act,
                )
            }
        }

        Spacer(Modifier.height(20.dp))
    }
}

/** 取响应中的 msg 字段，为空或解析失败时返回 fallback。 */
private fun msgOfMembers(jsonText: String, fallback: String): String {
    // Example: {"msg":"已禁言"} yields "已禁言". An empty or missing msg, or text that is not JSON,
    // yields fallback.
    return try { JSONObject(jsonText).optString("msg", "").ifBlank { fallback } } catch (e: Exception) { fallback }
}

/** 成员行：禁言、解禁直接执行，移出和拉黑需先确认。 */
@Composable
internal fun MemberRow(
    m: GroupMember,
    busy: Boolean,
    extra: ExtraColors,
    cs: ColorScheme,
    onBan: () -> Unit,
    onUnban: () -> Unit,
    onKick: () -> Unit,
    onBlacklist: () -> Unit,
) {
    // 待确认的操作："kick" 或 "blacklist"
    val confirm = remember(m.qq) { mutableStateOf<String?>(null) }

    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "${m.nick} (${m.qq})",
                    color = cs.onSurface,
                    style = AppTextStyles.bodyMedium,
                )
                Text(
                    "${m.roleLabel} · Lv${m.level} · 发言 ${m.msgCount} · 签到 ${m.signCount} · ${m.source}",
                    color = extra.muted,
                    style = AppTextStyles.label,
                )
            }
        }
        // Ban and unban fire their callbacks at once. Kick and blacklist only record a pending op,
        // and their callbacks run from the confirm row below.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(onClick = onBan, enabled = !busy, content = { Text("禁言", style = AppTextStyles.label) })
            TextButton(onClick = onUnban, enabled = !busy, content = { Text("解禁", style = AppTextStyles.label) })
            TextButton(onClick = { confirm.value = "kick" }, enabled = !busy, content = { Text("移出", style = AppTextStyles.label) })
            TextButton(onClick = { confirm.value = "blacklist" }, enabled = !busy, content = { Text("拉黑", style = AppTextStyles.label) })
        }
        // confirm is remembered with m.qq as its key, so a pending confirmation is dropped when
        // this row starts showing a different member.
        val op = confirm.value
        if (op != null) {
            val title = if (op == "kick") "确认移出该成员？" else "确认加入黑名单？"
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, modifier = Modifier.weight(1f), color = extra.danger, style = AppTextStyles.label)
                // The pending op is cleared right after the callback is started, so the row closes
                // without waiting for the request's result.
                TextButton(onClick = {
                    if (op == "kick") onKick() else onBlacklist()
                    confirm.value = null
                }, content = { Text("确认", style = AppTextStyles.label) })
                TextButton(onClick = { confirm.value = null }, content = { Text("取消", style = AppTextStyles.label) })
            }
        }
    }
}

/** 群选择（下拉）、加载按钮与成员来源说明。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.MembersScreenHeader(
    extra: ExtraColors,
    vm: AppViewModel,
    menuOpen: MutableState<Boolean>,
    selectedGroup: MutableState<String>,
    groups: MutableState<List<Pair<String, String>>>,
    hasLoaded: MutableState<Boolean>,
    loadMembers: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    members: MutableState<List<GroupMember>>,
    sourceLabel: MutableState<String>,
) {
    // With no group options, the dropdown and load button are not drawn at all.
    if (groups.value.isEmpty()) {
        Text("暂无可管理的群", color = extra.muted, style = AppTextStyles.bodyMedium)
        return
    }
    ExposedDropdownMenuBox(expanded = menuOpen.value, onExpandedChange = { menuOpen.value = it }) {
        OutlinedTextField(
            value = groups.value.firstOrNull { it.first == selectedGroup.value }?.let { "${it.second}（${it.first}）" } ?: selectedGroup.value,
            onValueChange = {},
            readOnly = true,
            label = { Text("选择群") },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = menuOpen.value) },
            modifier = Modifier.fillMaxWidth().menuAnchor(),
            shape = AppShapes.field,
        )
        ExposedDropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
            // Selecting a group does not load members by itself. It only hides the old list until
            // the user presses load.
            groups.value.forEach { (no, name) ->
                DropdownMenuItem(text = { Text("$name（$no）") }, onClick = {
                    // 换群后旧列表作废，需重新加载
                    selectedGroup.value = no; menuOpen.value = false; hasLoaded.value = false
                })
            }
        }
    }
    Spacer(Modifier.height(10.dp))
    // loading stays true from the request until its callback, which also blocks a second load
    // while the first is in flight.
    OutlinedButton(onClick = loadMembers, enabled = !loading.value, modifier = Modifier.fillMaxWidth(), shape = AppShapes.button) {
        Text(if (loading.value) "加载中…" else "加载成员")
    }
    if (hasLoaded.value && error.value == null) {
        Spacer(Modifier.height(6.dp))
        Text("共 ${members.value.size} 人 · ${sourceLabel.value}", color = extra.muted, style = AppTextStyles.labelRegular)
    }
}

@Composable
private fun MembersScreenError(errorText: String, extra: ExtraColors) {
    Text(errorText, color = extra.danger, style = AppTextStyles.bodyMedium)
}

/** 搜索框与成员行；禁言固定 10 分钟。 */
@Composable
private fun ColumnScope.MembersScreenList(
    extra: ExtraColors,
    members: List<GroupMember>,
    filtered: List<GroupMember>,
    query: MutableState<String>,
    cs: ColorScheme,
    busy: MutableState<Boolean>,
    act: (GroupMember, String, Int) -> Unit,
) {
    // Checks the unfiltered list. A search that matches nobody still shows the search box with no
    // rows, while an empty group shows only this message.
    if (members.isEmpty()) {
        Text("未获取到成员，请确认群已接入协议端", color = extra.muted, style = AppTextStyles.bodyMedium)
        return
    }
    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("搜索") },
        singleLine = true,
        shape = AppShapes.field,
    )
    Spacer(Modifier.height(8.dp))
    // Every op passes 10 as the minutes argument, including unban, kick and blacklist.
    filtered.forEach { m ->
        MemberRow(m, busy.value, extra, cs,
            onBan = { act(m, "ban", 10) }, onUnban = { act(m, "unban", 10) },
            onKick = { act(m, "kick", 10) }, onBlacklist = { act(m, "blacklist", 10) })
        HorizontalDivider(color = extra.outlineSoft)
    }
}

/** 对成员执行 op，成功后提示并重新加载该群成员；失败写入 err。 */
internal fun membersScreenAct(
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    selectedGroup: MutableState<String>,
    loading: MutableState<Boolean>,
    err: MutableState<in String>,
    loadedOnce: MutableState<Boolean>,
    members: MutableState<List<GroupMember>>,
    sourceText: MutableState<String>,
    m: GroupMember,
    op: String,
    minutes: Int = 10,
) {
    // Performs the same steps as the screen's act and loadMembers, but takes every piece of state
    // as a parameter. err is MutableState<in String>, so a MutableState<String?> such as the
    // screen's error state can be passed in.
    busy.value = true
    vm.memberAction(selectedGroup.value, m.qq, op, minutes) { ok, raw ->
        busy.value = false
        if (!ok) { err.value = raw; return@memberAction }
        vm.showToast(msgOfMembers(raw, "操作成功"))
        // The reload starts only after a successful action and captures the group again at that
        // point, not at the time of the click.
        loading.value = true
        val groupId = selectedGroup.value
        vm.membersList(groupId) { listOk, listRaw ->
            loading.value = false
            // Drops a reply for a group that was deselected during the reload, after loading has
            // already been cleared.
            if (selectedGroup.value != groupId) return@membersList
            loadedOnce.value = true
            // On success, the member list and source text both come from the same parsed JSON
            // root. On failure, the raw text goes to err and the old member list is left in place.
            if (listOk) {
                val root = JSONObject(listRaw)
                members.value = BackendV5880.members(root)
                sourceText.value = BackendV5880.membersSource(root)
            } else err.value = listRaw
        }
    }
}
