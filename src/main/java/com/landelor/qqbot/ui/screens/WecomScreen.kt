/*
 * Renders the settings screen for the wecom channel. It loads a configuration JSON through the
 * view model, spreads it into remembered state holders, and shows the channel status, admin-only
 * credential editing, EC- card redemption, chat-to-group mapping editing, grants and recent logs.
 * Data flows one way from vm.wecomConfGet through applyConf into state and then into the UI. Edits
 * change only local state until save posts a payload built from that state, and the reply is
 * applied again. The same MutableState objects are handed to helper composables and to the
 * top-level loadWecom, saveWecomSettings and applyConf, which repeat the screen's local functions
 * over those holders.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.wecomCardRedeem
import com.landelor.qqbot.wecomConfGet
import com.landelor.qqbot.wecomConfSave
import com.landelor.qqbot.data.BackendV564
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns every piece of screen state. Each holder is created as a MutableState and also read through
 * a delegate, so helper functions that receive the holder write into the same values this function
 * renders.
 */
@Composable
fun WecomScreen(vm: AppViewModel, onBack: () -> Unit) {
    val st by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // Starts true so the first frame shows the loading card before the LaunchedEffect below has
    // called load().
    val loading = remember { mutableStateOf(true) }
    // Stays null until the first successful load. The whole configuration section is gated on it,
    // so a failed first load shows only the error card.
    val confRawState = remember { mutableStateOf<JSONObject?>(null) }
    var confRaw by confRawState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState

    // The fields from enabled down to groupOptions are editable copies of the server config; they
    // are overwritten whenever a config reply is applied.
    val enabledState = remember { mutableStateOf(false) }
    var enabled by enabledState
    val corpIdState = remember { mutableStateOf("") }
    var corpId by corpIdState
    val cbTokenState = remember { mutableStateOf("") }
    var cbToken by cbTokenState
    val aesKeyState = remember { mutableStateOf("") }
    var aesKey by aesKeyState
    // The default must match one of the two SegmentedField option values ("stream" or "direct")
    // for a chip to appear selected before the first load.
    val replyModeState = remember { mutableStateOf("stream") }
    var replyMode by replyModeState
    val bindsState = remember { mutableStateOf(listOf<WecomBindInfo>()) }
    var binds by bindsState
    val groupOptionsState = remember { mutableStateOf(listOf<Pair<String, String>>()) }
    var groupOptions by groupOptionsState

    // The token and endpoint come from top-level keys of the reply rather than from the parsed
    // config object, and save() never sends them back.
    val tokenState = remember { mutableStateOf("") }
    var token by tokenState
    val endpointState = remember { mutableStateOf("") }
    var endpoint by endpointState
    val grantsRawState = remember { mutableStateOf(listOf<JSONObject>()) }
    var grantsRaw by grantsRawState
    val logsRawState = remember { mutableStateOf(listOf<JSONObject>()) }
    var logsRaw by logsRawState
    val isAdminConfState = remember { mutableStateOf(false) }
    var isAdminConf by isAdminConfState
    val selfCheckState = remember { mutableStateOf<String?>(null) }
    var selfCheck by selfCheckState
    val cryptoResultState = remember { mutableStateOf<String?>(null) }
    var cryptoResult by cryptoResultState

    // A single busy flag is shared by save, card redemption, the reload button and the editability
    // of the mapping rows, so one running request disables all of them.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Every edit field is overwritten with the server's values, so unsaved edits are discarded
    // whenever a load or save reply arrives.
    fun applyConf(root: JSONObject) {
        confRaw = root
        val c = BackendV564.wecomConf(root)
        enabled = c.enabled
        corpId = c.corpId
        cbToken = c.cbToken
        aesKey = c.aesKey
        replyMode = c.replyMode
        binds = c.binds
        groupOptions = BackendV564.wecomGroups(root)
        token = root.optString("token", "")
        endpoint = root.optString("endpoint", "")
        // Grants are kept only as their raw JSON objects; the list below prints each one with
        // toString().
        grantsRaw = BackendV564.wecomGrants(root).map { it.raw }
        logsRaw = BackendV564.logs(root)
        isAdminConf = root.optBoolean("isAdmin", false)
    }

    // The callback's second argument is JSON text when ok is true and error text otherwise;
    // loading is cleared in both cases, which re-enables the refresh button.
    fun load() {
        loading.value = true
        err = null
        vm.wecomConfGet { ok, j ->
            loading.value = false
            if (ok) applyConf(JSONObject(j)) else err = j
        }
    }

    // The credential strings are trimmed before sending, while replyMode is sent as is. Example: a
    // pasted corpId " ab12 " is saved as "ab12".
    fun save() {
        busy = true
        err = null
        val payload = JSONObject()
            .put("enabled", enabled)
            .put("corpId", corpId.trim())
            .put("cbToken", cbToken.trim())
            .put("aesKey", aesKey.trim())
            .put("replyMode", replyMode)
        // Only chatid and groupNo of each mapping are sent, in list order; an entry still holding
        // blank fields is sent as well.
        val arr = JSONArray()
        binds.forEach { b ->
            arr.put(JSONObject().put("chatid", b.chatid).put("groupNo", b.groupNo))
        }
        payload.put("binds", arr)
        vm.wecomConfSave(payload) { ok, j ->
            busy = false
            // The server's reply is applied instead of the local values, so the screen then shows
            // what was actually stored; the toast runs after that apply.
            if (ok) applyConf(JSONObject(j)).also { vm.showToast("企业微信渠道设置已保存") }
            else err = j
        }
    }

    // Keyed on Unit, it runs once per entry into the composition; recompositions do not reload,
    // and only the refresh and reload buttons call load() again.
    LaunchedEffect(Unit) { load() }

    PageScaffold(
        title = "企业微信渠道",
        subtitle = "官方回调 · 群映射 · EC- 授权",
        onBack = onBack,
        trailing = {
            IconButton(onClick = { load() }, enabled = !loading.value) { Text("刷新") }
        },
    ) {
        // The loading card appears only before any config exists; a later refresh keeps the old
        // content visible while it runs.
        if (loading.value && confRaw == null) {
            AppCard(Modifier.fillMaxWidth()) {
                Text("加载中…", color = extra.muted, style = AppTextStyles.bodyMedium)
            }
        }
        // The error card is shown whether or not a config has loaded, so a failed refresh appears
        // above the stale content.
        err?.let { e ->
            AppCard(Modifier.fillMaxWidth(), color = extra.danger.copy(alpha = 0.08f)) {
                Text(e, color = extra.danger, style = AppTextStyles.bodyMedium)
            }
            Spacer(Modifier.height(AppDimens.cardGap))
        }

        // c is parsed again from the last applied root, so the status card reflects the stored
        // config, not unsaved edits to the switch or reply mode below.
        confRaw?.let { root ->
            val c = BackendV564.wecomConf(root)
            AppCard(Modifier.fillMaxWidth()) {
                Text(if (c.enabled) "渠道已启用" else "渠道未启用", color = cs.onSurface, style = AppTextStyles.bodyMedium)
                Text("回复模式：${c.replyMode}", color = extra.muted, style = AppTextStyles.labelRegular)
            }
            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("回调地址")
            AppCard(Modifier.fillMaxWidth()) {
                Text(endpoint, color = extra.muted, style = AppTextStyles.labelRegular)
            }

            // The credential editor and maintenance buttons appear only when the reply's "isAdmin"
            // flag was true; non-admins see read-only mapping rows further down.
            if (isAdminConf) {
                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("启用与官方凭据")
                AppCard(Modifier.fillMaxWidth()) {
                    AppRowSwitch("启用企业微信渠道", "关闭后仅保留映射配置，不处理回调", enabled) { enabled = it }
                    Spacer(Modifier.height(AppDimens.cardGap))
                    AppOutlinedInput(corpId, { corpId = it }, "企业 ID（CorpId）")
                    Spacer(Modifier.height(12.dp))
                    AppOutlinedInput(cbToken, { cbToken = it }, "回调 Token（Token）")
                    Spacer(Modifier.height(12.dp))
                    AppOutlinedInput(aesKey, { aesKey = it }, "回调 EncodingAESKey", lines = 2)
                    Spacer(Modifier.height(12.dp))
                    SegmentedField(
                        "官方回复",
                        listOf(
                            SegmentedFieldOption(
                                "stream",
                                "流式引用",
                                "发送流式计划后，再基于官方 stream_id 下发最终结果",
                            ),
                            SegmentedFieldOption(
                                "direct",
                                "直接正文",
                                "收到消息后直接下发计划或结果，不走流式引用",
                            ),
                        ),
                        replyMode,
                    ) { replyMode = it }
                    Spacer(Modifier.height(AppDimens.cardGap))
                    PrimaryActionButton(
                        "保存设置",
                        onClick = { save() },
                        loading = busy,
                        enabled = !busy,
                    )
                }
                Spacer(Modifier.height(12.dp))
                AppCard(Modifier.fillMaxWidth()) {
                    // cryptoResult is cleared first, so output from an earlier action is not left
                    // beside the freshly loaded config.
                    OutlinedButton(
                        onClick = {
                            cryptoResult = null
                            load()
                        },
                        enabled = !busy,
                        modifier = Modifier.fillMaxWidth(),
                        shape = AppShapes.button,
                    ) { Text("重新加载配置") }
                    Spacer(Modifier.height(10.dp))
                    // The holders themselves are passed rather than their values, so this function
                    // works on the same state the screen renders.
                    WecomScreenButtons(
                        vm, busyState, cryptoResultState, loading, errState,
                        confRawState, enabledState, corpIdState, cbTokenState, aesKeyState, replyModeState,
                        bindsState, groupOptionsState, tokenState, endpointState,
                        grantsRawState, logsRawState, isAdminConfState,
                    )
                }
                Spacer(Modifier.height(12.dp))
                AppCard(Modifier.fillMaxWidth()) {
                    // The call returns a function, which is invoked at once with the AppCard
                    // content receiver so it can emit its content inside this card.
                    WecomCallbackCardContent(
                        c, extra, endpointState, tokenState, vm, busyState,
                        confRawState, enabledState, corpIdState, cbTokenState, aesKeyState, replyModeState,
                        bindsState, groupOptionsState, grantsRawState, logsRawState, isAdminConfState,
                        errState, selfCheckState,
                    )(this)
                }
            }

            // Shown for any user once a config is loaded, not only inside the admin block. Text
            // that parses as JSON is summarised through BackendV564.wecomSelfCheck; anything else,
            // such as a plain "timeout" message, is shown raw in muted colour.
            selfCheck?.let { t ->
                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("渠道自检结果")
                val j = runCatching { JSONObject(t) }.getOrNull()
                if (j != null) {
                    val info = BackendV564.wecomSelfCheck(j)
                    AppCard(Modifier.fillMaxWidth()) {
                        Text(info.toString(), color = cs.onSurface, style = AppTextStyles.bodyMedium)
                    }
                } else {
                    AppCard(Modifier.fillMaxWidth()) { Text(t, color = extra.muted, style = AppTextStyles.bodyMedium) }
                }
            }
            cryptoResult?.let { t ->
                Spacer(Modifier.height(12.dp))
                AppCard(Modifier.fillMaxWidth()) { Text(t, color = cs.onSurface, style = AppTextStyles.bodyMedium) }
            }

            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("EC- 授权卡密兑换")
            // isBusy is passed as a lambda so the card reads the current busy value on each
            // recomposition, and onDone reloads so a newly redeemed grant shows up in the list
            // below.
            EcRedeemCard(
                vm = vm,
                binds = binds,
                groupOptions = groupOptions,
                isBusy = { busy },
                setBusy = { busy = it },
                onDone = { load() },
            )

            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("企业微信群映射（${binds.size}）")
            // Rows can be edited only by admins and only while no request is running; each change
            // replaces the whole list in binds, and nothing reaches the server until save().
            WecomBindsCard(
                binds = binds,
                groupOptions = groupOptions,
                editable = isAdminConf,
                enabled = !busy,
                onChange = { binds = it },
            )

            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("渠道授权状态（${grantsRaw.size}）")
            if (grantsRaw.isEmpty()) {
                AppCard(Modifier.fillMaxWidth()) { Text("暂无授权记录。", color = extra.muted, style = AppTextStyles.labelRegular) }
            } else {
                // One card per grant: the raw JSON first, then whatever WecomCardContent emits for
                // that grant, using the same receiver-invocation pattern as the callback card.
                for (g in grantsRaw) {
                    AppCard(Modifier.fillMaxWidth()) {
                        Text(g.toString(), color = cs.onSurface, style = AppTextStyles.bodyMedium)
                        WecomCardContent(
                            g, extra, cs, isAdminConfState, vm, busyState, loading, errState,
                            confRawState, enabledState, corpIdState, cbTokenState, aesKeyState, replyModeState,
                            bindsState, groupOptionsState, tokenState, endpointState, grantsRawState, logsRawState,
                        )(this)
                    }
                    Spacer(Modifier.height(10.dp))
                }
            }
            // Each log entry is a JSONObject printed with toString(), one per line.
            if (logsRaw.isNotEmpty()) {
                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("最近回调日志（${logsRaw.size}）")
                AppCard(Modifier.fillMaxWidth()) {
                    Text(logsRaw.joinToString("\n"), color = cs.onSurface, style = AppTextStyles.labelRegular)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Redeems an EC- card code for one mapped chat. The chat is chosen from the current mappings, and
 * success triggers a full reload through onDone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EcRedeemCard(
    vm: AppViewModel,
    binds: List<WecomBindInfo>,
    groupOptions: List<Pair<String, String>>,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    onDone: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    var code by remember { mutableStateOf("") }
    // The initial selection is the first mapping's chatid, or an empty string when there are no
    // mappings, which keeps the redeem button disabled.
    var selectedChat by remember { mutableStateOf(binds.firstOrNull()?.chatid ?: "") }
    // This re-runs whenever the mapping list changes. If the selected chat is gone, the selection
    // falls back to the first entry. Example: with mappings [A, B] and B selected, deleting B
    // selects A, and deleting both leaves "". Editing the selected row's chatid also triggers this
    // fallback.
    LaunchedEffect(binds) {
        if (binds.none { it.chatid == selectedChat }) selectedChat = binds.firstOrNull()?.chatid ?: ""
    }
    AppCard(Modifier.fillMaxWidth()) {
        Text("为企业微信群开通 / 续期渠道授权", color = cs.onSurface, style = AppTextStyles.bodyMedium)
        Spacer(Modifier.height(4.dp))
        Text("使用 EC- 开头的企业微信渠道卡密；群需先在下方添加映射。", color = extra.muted, style = AppTextStyles.labelRegular)
        Spacer(Modifier.height(12.dp))
        if (binds.isEmpty()) {
            Text("尚无群映射，请先到下方添加。", color = extra.warning, style = AppTextStyles.labelRegular)
        } else {
            Text("选择企业微信群", color = extra.muted, style = AppTextStyles.labelRegular)
            // Each label looks up the group name by groupNo in groupOptions (first is the number,
            // second the name) and falls back to the raw number; the chatid is cut to 12
            // characters. Example: groupNo "123" with option ("123", "Team") gives "Team（" plus
            // the first 12 chatid characters plus "）".
            val labels = binds.map { b ->
                val gn = groupOptions.firstOrNull { it.first == b.groupNo }?.second ?: b.groupNo
                "$gn（${b.chatid.take(12)}）"
            }
            var expanded by remember { mutableStateOf(false) }
            ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                // The index is -1 when the selection matches no mapping, so getOrNull yields null
                // and the field shows empty text.
                val selectedIndex = binds.indexOfFirst { it.chatid == selectedChat }
                OutlinedTextField(
                    value = labels.getOrNull(selectedIndex) ?: "",
                    onValueChange = {},
                    readOnly = true,
                    modifier = Modifier.menuAnchor().fillMaxWidth(),
                    shape = AppShapes.field,
                    singleLine = true,
                )
                ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                    labels.forEachIndexed { idx, label ->
                        DropdownMenuItem(
                            text = { Text(label) },
                            onClick = {
                                selectedChat = binds[idx].chatid
                                expanded = false
                            },
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = code,
            onValueChange = { code = it.uppercase() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("EC- 开头卡密") },
            singleLine = true,
            shape = AppShapes.field,
        )
        Spacer(Modifier.height(12.dp))
        // busy is reset and the server message is shown whether redemption succeeds or fails; only
        // success clears the code and triggers the reload.
        PrimaryActionButton("立即兑换", {
            setBusy(true)
            vm.wecomCardRedeem(code, selectedChat) { ok, msg ->
                setBusy(false)
                vm.showToast(msg)
                if (ok) {
                    code = ""
                    onDone()
                }
            }
        }, enabled = code.isNotBlank() && selectedChat.isNotBlank(), loading = isBusy())
    }
}

/**
 * Lists mappings as pairs of text fields. Every edit, delete or add is reported by passing a whole
 * new list to onChange; the row index i ties each field to its entry.
 */
@Composable
private fun WecomBindsCard(
    binds: List<WecomBindInfo>,
    groupOptions: List<Pair<String, String>>,
    editable: Boolean,
    enabled: Boolean,
    onChange: (List<WecomBindInfo>) -> Unit,
) {
    val extra = LocalExtraColors.current
    AppCard(Modifier.fillMaxWidth()) {
        if (binds.isEmpty()) {
            Text("暂无映射。添加后即可用 EC- 卡密为该企业微信群开通授权。", color = extra.muted, style = AppTextStyles.bodyMedium)
        }
        // The remembered text belongs to the row's position in composition order, not to the
        // mapping, and the keyed effect copies values in when the entry at that index changes.
        // Example: deleting row 0 moves the old row 1 to index 0, and the effect loads its values
        // into that row's fields.
        binds.forEachIndexed { i, b ->
            // Local text keeps the raw input; the list receives trimmed values
            var chat by remember { mutableStateOf(b.chatid) }
            var group by remember { mutableStateOf(b.groupNo) }
            LaunchedEffect(b) {
                chat = b.chatid
                group = b.groupNo
            }
            Column(Modifier.padding(vertical = 6.dp)) {
                OutlinedTextField(
                    value = chat,
                    onValueChange = { v ->
                        chat = v
                        onChange(binds.toMutableList().also { it[i] = it[i].copy(chatid = v.trim()) })
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.field,
                    singleLine = true,
                    label = { Text("企业微信群 ID（chatid）") },
                    enabled = editable && enabled,
                )
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = group,
                    onValueChange = { v ->
                        group = v
                        onChange(binds.toMutableList().also { it[i] = it[i].copy(groupNo = v.trim()) })
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = AppShapes.field,
                    singleLine = true,
                    label = { Text("QQ 群号（groupNo）") },
                    enabled = editable && enabled,
                )
                if (editable && enabled) {
                    Spacer(Modifier.height(4.dp))
                    // Deletion is by position, so two identical mappings can be removed one at a
                    // time.
                    TextButton(onClick = { onChange(binds.filterIndexed { idx, _ -> idx != i }) }) {
                        Text("删除", color = extra.danger)
                    }
                }
            }
            // Dividers go only between rows; none follows the last one.
            if (i < binds.lastIndex) HorizontalDivider(color = extra.outlineSoft)
        }
        if (editable && enabled) {
            Spacer(Modifier.height(10.dp))
            OutlinedButton(
                onClick = { onChange(binds + WecomBindInfo()) },
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.button,
            ) { Text("添加映射") }
            Spacer(Modifier.height(6.dp))
            // Only the names of the first eight group options are listed, joined with "、", as a
            // hint; the fields themselves accept any group number.
            Text(
                "编辑后请到页面顶部「保存设置」生效。可选 QQ 群：" +
                    groupOptions.take(8).joinToString("、") { it.second },
                color = extra.muted,
                style = AppTextStyles.labelRegular,
            )
        }
    }
}

/** 标题 + 说明 + 右侧开关的一行。 */
@Composable
private fun AppRowSwitch(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // The text column takes the remaining width through weight(1f), which keeps the switch against
    // the right edge even with long text.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
            Text(subtitle, color = LocalExtraColors.current.muted, style = AppTextStyles.labelRegular)
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** 带标题的输入框；lines 大于 1 时可换行。 */
@Composable
private fun AppOutlinedInput(value: String, onChange: (String) -> Unit, label: String, lines: Int = 1) {
    // minLines sets the starting height. Example: lines = 2 for the AES key gives a two-line box
    // that is allowed to wrap, while lines = 1 keeps it to a single line.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        label = { Text(label) },
        singleLine = lines == 1,
        minLines = lines,
        modifier = Modifier.fillMaxWidth(),
        shape = AppShapes.field,
    )
}

/** 分段单选的一项：value 存入配置，label 与 desc 只作显示。 */
private data class SegmentedFieldOption(val value: String, val label: String, val desc: String)

/** 分段单选：一排选项，下方显示选中项的说明。 */
@Composable
private fun SegmentedField(title: String, options: List<SegmentedFieldOption>, selected: String, onSelect: (String) -> Unit) {
    Text(title, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
    Spacer(Modifier.height(6.dp))
    Row {
        options.forEach { o ->
            FilterChip(
                selected = o.value == selected,
                onClick = { onSelect(o.value) },
                label = { Text(o.label) },
                modifier = Modifier.padding(end = 8.dp),
            )
        }
    }
    /**
     * A selected value that matches no option, such as "legacy" from the server, leaves every chip
     * unselected and shows no description.
     */
    options.firstOrNull { it.value == selected }?.let {
        Text(it.desc, color = LocalExtraColors.current.muted, style = AppTextStyles.labelRegular)
    }
}

/** 按配置回包刷新各状态；同 WecomScreen 的 applyConf()。confRaw 接受可空与非空两种状态。 */
internal fun applyConf(
    confRaw: MutableState<in JSONObject>,
    enabled: MutableState<Boolean>,
    corpId: MutableState<String>,
    cbToken: MutableState<String>,
    token: MutableState<String>,
    aesKey: MutableState<String>,
    replyMode: MutableState<String>,
    binds: MutableState<List<WecomBindInfo>>,
    groupOptions: MutableState<List<Pair<String, String>>>,
    endpoint: MutableState<String>,
    grantsRaw: MutableState<List<JSONObject>>,
    logsRaw: MutableState<List<JSONObject>>,
    isAdminConf: MutableState<Boolean>,
    json: JSONObject,
) {
    // Callers pass arguments by position, and here token comes before aesKey, unlike loadWecom's
    // own parameter order, so the two call sites must keep that order.
    confRaw.value = json
    // Each field is set from the same source keys as the screen's local applyConf, so both paths
    // leave the holders in the same state for a given reply.
    val c = BackendV564.wecomConf(json)
    enabled.value = c.enabled
    corpId.value = c.corpId
    cbToken.value = c.cbToken
    aesKey.value = c.aesKey
    replyMode.value = c.replyMode
    binds.value = c.binds
    groupOptions.value = BackendV564.wecomGroups(json)
    token.value = json.optString("token", "")
    endpoint.value = json.optString("endpoint", "")
    grantsRaw.value = BackendV564.wecomGrants(json).map { it.raw }
    logsRaw.value = BackendV564.logs(json)
    isAdminConf.value = json.optBoolean("isAdmin", false)
}

/** 重新读取企业微信配置；同 WecomScreen 的 load()。 */
internal fun loadWecom(
    vm: AppViewModel,
    loading: MutableState<Boolean>,
    err: MutableState<String?>,
    confRaw: MutableState<JSONObject?>,
    enabled: MutableState<Boolean>,
    corpId: MutableState<String>,
    cbToken: MutableState<String>,
    aesKey: MutableState<String>,
    replyMode: MutableState<String>,
    binds: MutableState<List<WecomBindInfo>>,
    groupOptions: MutableState<List<Pair<String, String>>>,
    token: MutableState<String>,
    endpoint: MutableState<String>,
    grantsRaw: MutableState<List<JSONObject>>,
    logsRaw: MutableState<List<JSONObject>>,
    isAdminConf: MutableState<Boolean>,
) {
    // Clearing err first removes any earlier failure message before the new request starts.
    loading.value = true
    err.value = null
    vm.wecomConfGet { ok, j ->
        loading.value = false
        // The holders are passed in applyConf's order, with token fifth, rather than in this
        // function's own parameter order.
        if (ok) applyConf(confRaw, enabled, corpId, cbToken, token, aesKey, replyMode, binds, groupOptions, endpoint, grantsRaw, logsRaw, isAdminConf, JSONObject(j))
        else err.value = j
    }
}

/** 保存启用开关、官方凭据、回复模式与群映射；同 WecomScreen 的 save()。 */
internal fun saveWecomSettings(
    vm: AppViewModel,
    busy: MutableState<Boolean>,
    enabled: MutableState<Boolean>,
    corpId: MutableState<String>,
    cbToken: MutableState<String>,
    aesKey: MutableState<String>,
    replyMode: MutableState<String>,
    binds: MutableState<List<WecomBindInfo>>,
    confRaw: MutableState<JSONObject>,
    groupOptions: MutableState<List<Pair<String, String>>>,
    token: MutableState<String>,
    endpoint: MutableState<String>,
    grantsRaw: MutableState<List<JSONObject>>,
    logsRaw: MutableState<List<JSONObject>>,
    isAdminConf: MutableState<Boolean>,
    err: MutableState<String>,
) {
    // The binds array is built before the payload, and both contain the same fields as the
    // screen's save(): trimmed credential strings, the raw reply mode and chatid/groupNo pairs.
    busy.value = true
    val arr = JSONArray()
    binds.value.forEach { b -> arr.put(JSONObject().put("chatid", b.chatid).put("groupNo", b.groupNo)) }
    val payload = JSONObject()
        .put("enabled", enabled.value)
        .put("corpId", corpId.value.trim())
        .put("cbToken", cbToken.value.trim())
        .put("aesKey", aesKey.value.trim())
        .put("replyMode", replyMode.value)
        .put("binds", arr)
    // On success the reply is applied to every holder and a toast follows; on failure the message
    // text goes into err and the edit fields keep their unsaved values.
    vm.wecomConfSave(payload) { ok, j ->
        busy.value = false
        if (ok) {
            applyConf(confRaw, enabled, corpId, cbToken, token, aesKey, replyMode, binds, groupOptions, endpoint, grantsRaw, logsRaw, isAdminConf, JSONObject(j))
            vm.showToast("企业微信渠道设置已保存")
        } else err.value = j
    }
}
