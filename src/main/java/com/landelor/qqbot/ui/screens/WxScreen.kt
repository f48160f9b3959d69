/*
 * Renders and edits the personal WeChat channel configuration. It loads the configuration through
 * vm.wxConfGet and unpacks the response into one Compose state per field. It then shows cards for
 * the master switch, WX- card redemption, group grant status, group mappings, the report
 * self-check and recent logs. Every change to the switch or the mappings sends the whole
 * configuration through vm.wxConfSave: enabled, acceptRisk and the full binds array. Local state
 * is then replaced from the server's response, never patched by hand. The top-level helpers repeat
 * the same load, save and redeem flows against MutableState holders passed in, so split-out
 * components can drive state owned by the caller, and a shared busy flag disables controls while a
 * request is pending.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.wxCardRedeem
import com.landelor.qqbot.wxConfGet
import com.landelor.qqbot.wxConfSave
import com.landelor.qqbot.wxSelfcheck
import com.landelor.qqbot.data.BackendV564
import com.landelor.qqbot.data.WecomBindInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.ExtraColors
import com.landelor.qqbot.ui.theme.LocalExtraColors

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen entry point. Every server-backed field starts empty or false and is filled only by
 * applyConf after a successful response, so nothing shown is the user's unsaved guess except
 * newRoom, redeemCode and redeemRoom.
 */
@Composable
fun WxScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // Each shared field is kept twice: the MutableState holder, and a delegated var over that same
    // holder. The var is used inside this function, and the holder is handed to
    // WxScreenSelfCheckContent and WxLogsContent, so both sides read and write one value.
    // loadingState starts true so the spinner card appears before the first response arrives.
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Null until the first successful load; the whole content block under confRaw?.let stays
    // hidden while it is null, and only the spinner and error cards can show.
    val confRawState = remember { mutableStateOf<JSONObject?>(null) }
    var confRaw by confRawState
    val errState = remember { mutableStateOf<String?>(null) }
    var err by errState

    // enabled, riskAccepted and endpoint mirror the last server response and are overwritten on
    // every applyConf; saves send them back unchanged except for enabled when toggling.
    val enabledState = remember { mutableStateOf(false) }
    var enabled by enabledState
    val riskAcceptedState = remember { mutableStateOf(false) }
    var riskAccepted by riskAcceptedState
    val endpointState = remember { mutableStateOf("") }
    var endpoint by endpointState
    val bindsState = remember { mutableStateOf<List<WecomBindInfo>>(emptyList()) }
    var binds by bindsState
    // Pairs of (room id, display name), as used by the quick-pick list: first is written into
    // newRoom and second becomes the label.
    val groupOptionsState = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var groupOptions by groupOptionsState
    val grantsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var grants by grantsState
    val logsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var logs by logsState
    val isAdminState = remember { mutableStateOf(false) }
    var isAdmin by isAdminState

    // newRoom and redeemCode are plain delegated vars with no holder kept, so only this function
    // can change them.
    var newRoom by remember { mutableStateOf("") }
    var redeemCode by remember { mutableStateOf("") }
    val redeemRoomState = remember { mutableStateOf("") }
    var redeemRoom by redeemRoomState
    val selfCheckState = remember { mutableStateOf<String?>(null) }
    var selfCheck by selfCheckState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState

    // Replaces every derived field from one response, in a fixed order, so binds already holds the
    // new list when redeemRoom is defaulted. redeemRoom is filled only when blank, so a user's
    // choice survives reloads. For example, a blank redeemRoom with binds [A, B] becomes A, while
    // a redeemRoom of B stays B.
    fun applyConf(root: JSONObject) {
        confRaw = root
        val c = BackendV564.wxConf(root)
        enabled = c.enabled
        riskAccepted = c.riskAccepted
        endpoint = c.endpoint
        binds = BackendV564.wxBinds(root)
        groupOptions = BackendV564.groupOptions(root)
        grants = BackendV564.wxGrants(root).map { it.raw }
        logs = BackendV564.logs(root)
        isAdmin = root.optBoolean("isAdmin", false)
        if (redeemRoom.isBlank() && binds.isNotEmpty()) redeemRoom = binds.first().chatid
    }

    // Clears err before the request so a stale message disappears on refresh. loading is reset in
    // both branches. On success the body is parsed with JSONObject(txt), which throws
    // JSONException if the text is not a JSON object; on failure the text itself becomes the error
    // card.
    fun load() {
        loading = true
        err = null
        vm.wxConfGet { ok, txt ->
            loading = false
            if (ok) applyConf(JSONObject(txt))
            else err = txt
        }
    }

    // Rebuilds the complete binds array, because the save replaces the whole configuration.
    // enabled and acceptRisk are sent as they are so the save changes only the mappings. Input is
    // trimmed first, so "  B " is stored as "B" and compared against existing chatids after
    // trimming. For example, binds [A with groupNo 12] plus B gives
    // [{room:A,groupNo:12},{room:B,groupNo:auto}].
    fun addBind() {
        val newR = newRoom.trim()
        if (newR.isBlank()) { vm.showToast("请输入微信群 ID"); return }
        if (binds.any { it.chatid == newR }) { vm.showToast("该群映射已存在"); return }
        val updated = JSONArray()
        binds.forEach { updated.put(JSONObject().put("room", it.chatid).put("groupNo", it.groupNo)) }
        updated.put(JSONObject().put("room", newR).put("groupNo", "auto"))
        // While busy is true the Switch, the delete buttons, the save button and the redeem button
        // are all disabled, so a second save cannot start until this callback clears it.
        busy = true
        vm.wxConfSave(
            JSONObject().put("enabled", enabled)
                .put("acceptRisk", riskAccepted)
                .put("binds", updated)
        ) { ok, txt ->
            busy = false
            if (ok) {
                applyConf(JSONObject(txt))
                // The input is cleared only after a successful save, so a failed add leaves the
                // typed id in place for another try.
                newRoom = ""
                vm.showToast("微信群映射已添加")
            } else err = txt
        }
    }

    // Filters by chatid, so every mapping sharing that chatid is dropped in one save. The
    // remaining entries keep their existing groupNo values.
    fun removeBind(bind: WecomBindInfo) {
        val updated = JSONArray()
        binds.filter { it.chatid != bind.chatid }
            .forEach { updated.put(JSONObject().put("room", it.chatid).put("groupNo", it.groupNo)) }
        busy = true
        vm.wxConfSave(
            JSONObject().put("enabled", enabled)
                .put("acceptRisk", riskAccepted)
                .put("binds", updated)
        ) { ok, txt ->
            busy = false
            if (ok) {
                applyConf(JSONObject(txt))
                vm.showToast("已移除群映射")
            } else err = txt
        }
    }

    // Sends the negation of the current enabled without flipping it locally first. The Switch
    // reads c.enabled from confRaw, so it changes position only after the server's response is
    // applied.
    fun toggleEnabled() {
        val updated = JSONArray()
        binds.forEach { updated.put(JSONObject().put("room", it.chatid).put("groupNo", it.groupNo)) }
        busy = true
        vm.wxConfSave(
            JSONObject().put("enabled", !enabled)
                .put("acceptRisk", riskAccepted)
                .put("binds", updated)
        ) { ok, txt ->
            busy = false
            if (ok) {
                applyConf(JSONObject(txt))
                // enabled already holds the saved state here
                vm.showToast(if (enabled) "微信渠道已启用" else "微信渠道已停用")
            } else err = txt
        }
    }

    // Keyed on Unit, so the first load runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { load() }

    PageScaffold(
        title = "个人微信渠道",
        onBack = onBack,
        subtitle = "WX- 授权 · 微信群映射 · 上报自检",
        actions = {
            IconButton(onClick = { load() }, enabled = !loading) {
                Icon(Icons.Default.Refresh, contentDescription = "刷新")
            }
        },
    ) {
        // The spinner card appears only when nothing has loaded yet; on later refreshes confRaw is
        // non-null and the previous content stays visible instead.
        if (loading && confRaw == null) {
            AppCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(16.dp), strokeWidth = 2.dp,
                        color = extra.mute)
                    Spacer(Modifier.width(10.dp))
                    Text("加载个人微信渠道配置…", color = extra.mute,
                        fontSize = MaterialTheme.typography.bodyMedium.fontSize)
                }
            }
        }
        // Shown above the content and kept until load() clears err. A failed save also lands here,
        // while a failed redemption only produces a toast.
        err?.let {
            AppCard(Modifier.fillMaxWidth(),
                containerColor = extra.danger.copy(alpha = 0.08f)) {
                Text(it, color = extra.danger,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize)
            }
            Spacer(Modifier.height(AppDimens.cardGap))
        }

        // The configuration is re-parsed from confRaw on each recomposition. The switch and
        // endpoint text read from this parsed copy rather than from the enabled and endpoint vars.
        confRaw?.let { root ->
            val c = BackendV564.wxConf(root)

            // ── 总开关 ────────────────────────────────────────────────────────
            AppCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("个人微信渠道", fontWeight = FontWeight.SemiBold)
                        // A blank endpoint is replaced by placeholder text, so the row never
                        // renders empty.
                        Text("端点：${c.endpoint.ifBlank { "（由系统定义）" }}",
                            style = MaterialTheme.typography.bodySmall, color = extra.mute,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize)
                    }
                    // onCheckedChange ignores the value the Switch proposes and calls
                    // toggleEnabled, which derives the new value from the stored enabled.
                    Switch(
                        checked = c.enabled,
                        onCheckedChange = { toggleEnabled() },
                        enabled = !busy,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = cs.surfaceContainer,
                            checkedTrackColor = cs.primary,
                        ),
                    )
                }
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // ── 卡密兑换 ──────────────────────────────────────────────────────
            PageSectionLabel("WX- 卡密兑换")
            AppCard(Modifier.fillMaxWidth()) {
                // Hint shown when there are no mappings at all; the redeem button is still
                // governed only by busy, redeemCode and redeemRoom.
                if (binds.isEmpty()) {
                    Text("需至少 1 条微信群映射才能兑换入群卡密",
                        style = MaterialTheme.typography.bodySmall, color = extra.mute,
                        fontSize = MaterialTheme.typography.bodySmall.fontSize)
                    Spacer(Modifier.height(8.dp))
                }
                OutlinedTextField(
                    value = redeemCode,
                    onValueChange = { redeemCode = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("粘贴 WX-XXXXXXXX 卡密") },
                    singleLine = true,
                    shape = RoundedCornerShape(AppDimens.inputRadius),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = cs.primary,
                        unfocusedBorderColor = extra.line,
                    ),
                )
                Spacer(Modifier.height(10.dp))
                // 目标群选择（仅 1 个群时锁定该群）
                if (binds.size == 1) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Check, null, tint = extra.success, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("目标群（锁定）：${binds[0].name.ifBlank { binds[0].chatid }}",
                            fontWeight = FontWeight.SemiBold,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize)
                        Spacer(Modifier.width(6.dp))
                        Text("编辑无限码需锁定目标群防滥用",
                            style = MaterialTheme.typography.labelSmall, color = extra.mute,
                            fontSize = MaterialTheme.typography.labelSmall.fontSize)
                    }
                    // Written during composition, so on every recomposition with one mapping the
                    // selection is forced to that group's chatid, overriding any stale value left
                    // from an earlier list.
                    redeemRoom = binds[0].chatid
                } else {
                    Text("目标微信群", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodySmall, color = extra.mute,
                        fontSize = MaterialTheme.typography.bodySmall.fontSize)
                    Spacer(Modifier.height(4.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Shows the selected mapping's name; if the name is blank, or redeemRoom
                        // matches no mapping, the first 14 characters of redeemRoom are shown
                        // instead.
                        Text(
                            binds.find { it.chatid == redeemRoom }?.name?.ifBlank { redeemRoom.take(14) }
                                ?: redeemRoom.take(14),
                            modifier = Modifier.weight(1f),
                            color = extra.ink, fontWeight = FontWeight.SemiBold,
                            fontSize = MaterialTheme.typography.bodySmall.fontSize)
                        Text("编辑无限码需锁定目标群",
                            style = MaterialTheme.typography.labelSmall, color = extra.mute,
                            fontSize = MaterialTheme.typography.labelSmall.fontSize)
                    }
                    Spacer(Modifier.height(4.dp))
                    // The row's clickable is created disabled, so only the RadioButton itself
                    // changes the selection.
                    binds.forEach { b ->
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .clickable(enabled = false) {}
                                .padding(vertical = 4.dp)) {
                            RadioButton(
                                selected = redeemRoom == b.chatid,
                                onClick = { redeemRoom = b.chatid },
                            )
                            Column(modifier = Modifier.weight(1f)) {
                                Text(b.name.ifBlank { b.chatid.take(14) },
                                    fontWeight = FontWeight.SemiBold,
                                    fontSize = MaterialTheme.typography.bodySmall.fontSize)
                                // Second line shows the group number when present; otherwise the
                                // first 16 characters of the chatid.
                                Text(if (b.groupNo.isNotBlank()) "本群 · ${b.groupNo}" else b.chatid.take(16),
                                    style = MaterialTheme.typography.labelSmall, color = extra.mute,
                                    fontSize = MaterialTheme.typography.labelSmall.fontSize)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The blank checks repeat the enabled condition below, as a guard for the click
                // itself. On success the code is cleared and the whole configuration is reloaded,
                // since grants and logs can change after redemption. The success toast is shown
                // right after the reload starts, not after it finishes.
                PrimaryButton(
                    text = "兑换入群",
                    onClick = {
                        if (redeemCode.isBlank()) { vm.showToast("请输入 WX- 卡密"); return@PrimaryButton }
                        if (redeemRoom.isBlank()) { vm.showToast("请选择微信群"); return@PrimaryButton }
                        busy = true
                        vm.wxCardRedeem(redeemCode, redeemRoom) { ok, msg ->
                            busy = false
                            if (ok) {
                                redeemCode = ""
                                load()
                                vm.showToast("兑换成功")
                            } else vm.showToast(msg)
                        }
                    },
                    enabled = !busy && redeemCode.isNotBlank() && redeemRoom.isNotBlank(),
                )
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // ── 授权状态 ──────────────────────────────────────────────────────
            PageSectionLabel("微信群授权状态")
            AppCard(Modifier.fillMaxWidth()) {
                // With no grants, usage instructions are shown in place of the list.
                if (grants.isEmpty()) {
                    Text("暂无微信群授权。在微信群发送「授权」即可授权当前群；私聊 @我 发送「授权微信群 wrid_xxxxx」手动授权指定群。",
                        color = extra.ink, fontWeight = FontWeight.SemiBold,
                        fontSize = MaterialTheme.typography.bodySmall.fontSize)
                    Spacer(Modifier.height(6.dp))
                    Text("微信群号：wxid_xxxxx",
                        style = MaterialTheme.typography.labelSmall, color = extra.mute,
                        fontSize = MaterialTheme.typography.labelSmall.fontSize)
                } else {
                    grants.forEach { g ->
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Column(modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // Grants are raw JSONObjects; org.json optString returns an empty
                                // string for a missing key, so absent fields render as blank
                                // rather than throwing.
                                Text(g.optString("room"), fontWeight = FontWeight.SemiBold,
                                    fontSize = MaterialTheme.typography.bodySmall.fontSize)

                                // 授权状态
                                Text(g.optString("status").uppercase(),
                                    style = MaterialTheme.typography.labelSmall,
                                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                                    fontWeight = FontWeight.SemiBold,
                                    color = when (g.optString("status")) {
                                        "normal" -> extra.success
                                        "warn" -> extra.warn
                                        "expired", "disabled", "released" -> extra.danger
                                        else -> extra.mute
                                    })

                                // 到期说明
                                Text(g.optString("expiryText").ifBlank { "—" },
                                    style = MaterialTheme.typography.labelSmall, color = extra.mute,
                                    fontSize = MaterialTheme.typography.labelSmall.fontSize)

                                // 授权人
                                val grantedBy = g.optString("grantedBy")
                                // The granter line appears only when grantedBy is present; a blank
                                // name falls back to a generic user label.
                                if (grantedBy.isNotBlank()) {
                                    val byName = g.optString("grantedByName").ifBlank { "微信用户" }
                                    Text("授权人：$byName（@$grantedBy）",
                                        style = MaterialTheme.typography.labelSmall, color = extra.mute,
                                        fontSize = MaterialTheme.typography.labelSmall.fontSize)
                                }

                                // 托管群徽章
                                if (g.optBoolean("managed")) {
                                    Text("托管群 · 可续命",
                                        style = MaterialTheme.typography.labelSmall, color = extra.mute,
                                        fontSize = MaterialTheme.typography.labelSmall.fontSize)
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // ── 微信群映射 ────────────────────────────────────────────────────
            PageSectionLabel("微信群映射")
            AppCard(Modifier.fillMaxWidth()) {
                // 已绑定的微信群（可移除）
                if (binds.isEmpty()) {
                    Text("暂未绑定微信群", color = extra.mute,
                        fontSize = MaterialTheme.typography.bodySmall.fontSize)
                    Spacer(Modifier.height(8.dp))
                }
                // Each mapping row has its own delete button, which saves immediately through
                // removeBind with no confirmation step.
                binds.forEach { b ->
                    Row(verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                        Column(modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // 群名称
                            Text(b.name.ifBlank { b.chatid },
                                fontWeight = FontWeight.SemiBold,
                                fontSize = MaterialTheme.typography.bodySmall.fontSize)
                            Text(if (b.groupNo.isNotBlank()) "本群 · ${b.groupNo}" else b.chatid.take(16),
                                style = MaterialTheme.typography.labelSmall, color = extra.mute,
                                fontSize = MaterialTheme.typography.labelSmall.fontSize)
                        }
                        IconButton(
                            onClick = { removeBind(b) },
                            enabled = !busy,
                        ) {
                            Icon(Icons.Default.Delete, contentDescription = "移除",
                                tint = extra.danger, modifier = Modifier.size(16.dp))
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // 可选的微信群（排除已绑定的群）
                val alreadyBound = binds.map { it.chatid }.toSet()
                val available = groupOptions.filter { opt ->
                    !alreadyBound.contains(opt.first)
                }
                OutlinedTextField(
                    value = newRoom,
                    onValueChange = { newRoom = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("wrid_xxxxx 或 @chatroom") },
                    singleLine = true,
                    shape = RoundedCornerShape(AppDimens.inputRadius),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = cs.primary,
                        unfocusedBorderColor = extra.line,
                    ),
                )
                Spacer(Modifier.height(10.dp))
                // 从现有微信群快速选择（仅管理员）
                if (available.isNotEmpty() && isAdmin) {
                    // Names are looked up from the full option list; with duplicate ids, associate
                    // keeps the last pair. A blank or missing name falls back to the first 20
                    // characters of the id.
                    val grpNames = groupOptions.associate { it.first to it.second }
                    Text("从后端微信群选择（排除本群）",
                        style = MaterialTheme.typography.labelSmall, color = extra.mute,
                        fontSize = MaterialTheme.typography.labelSmall.fontSize,
                        modifier = Modifier.padding(top = 6.dp, bottom = 4.dp))
                    // At most five options are listed. Tapping one only fills newRoom, and nothing
                    // is saved until the button below is pressed. With 7 available options, 5 rows
                    // plus a count line saying there are 7 are shown.
                    for (opt in available.take(5)) {
                        val lbl = grpNames[opt.first]?.takeIf { it.isNotBlank() } ?: opt.first.take(20)
                        Row(verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth()
                                .padding(vertical = 4.dp)
                                .clickable { newRoom = opt.first }) {
                            Icon(Icons.Default.Forum, contentDescription = null,
                                tint = extra.mute, modifier = Modifier.size(14.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(lbl,
                                style = MaterialTheme.typography.labelSmall, color = cs.primary,
                                fontSize = MaterialTheme.typography.labelSmall.fontSize,
                                modifier = Modifier.weight(1f))
                        }
                    }
                    if (available.size > 5) {
                        Text("共有 ${available.size} 个可选微信群（显示前 5 个）",
                            style = MaterialTheme.typography.labelSmall, color = extra.mute,
                            fontSize = MaterialTheme.typography.labelSmall.fontSize)
                    }
                    Spacer(Modifier.height(8.dp))
                }
                // Enabled only when idle and the input is not blank; addBind still rejects blank
                // and duplicate ids itself.
                PrimaryButton(
                    text = "保存并绑定",
                    onClick = { addBind() },
                    enabled = !busy && newRoom.isNotBlank(),
                )
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // ── 上报自检 ──────────────────────────────────────────────────────
            PageSectionLabel("上报自检")
            AppCard(Modifier.fillMaxWidth()) {
                Text("点击后端向微信端点发起 up/up2/abz/achat 自检，验证上报链路连通性。",
                    style = MaterialTheme.typography.bodySmall, color = extra.mute,
                    fontSize = MaterialTheme.typography.bodySmall.fontSize)
                Spacer(Modifier.height(10.dp))
                // A new WxScreenSelfCheckContent is built on each recomposition with this screen's
                // busyState and selfCheckState holders, so any writes it makes to them are seen
                // here, including by the buttons above that check busy.
                with(WxScreenSelfCheckContent(vm, busyState, selfCheckState, cs, extra)) { invoke() }
            }
            Spacer(Modifier.height(AppDimens.cardGap))

            // ── 最近上报日志 ──────────────────────────────────────────────────
            PageSectionLabel("最近上报日志")
            AppCard(Modifier.fillMaxWidth()) {
                // WxLogsContent receives the holders for busy, loading, error and every field that
                // wxApplyConf writes, so any update it makes through them shows up in the cards
                // above.
                with(WxLogsContent(
                    extra, vm, logsState, cs, busyState, loadingState, errState, confRawState, enabledState,
                    riskAcceptedState, endpointState, bindsState, groupOptionsState, grantsState, isAdminState, redeemRoomState,
                )) { Content() }
            }
            Spacer(Modifier.height(20.dp))
        }
    }
}

// =================== 分块组件共用的动作（状态由调用方持有） ===================

/** 按配置回包刷新各状态；同 WxScreen 的 applyConf()。可空与非空两种状态都可传入。 */
private fun wxApplyConf(
    root: JSONObject, confRaw: MutableState<in JSONObject>, enabled: MutableState<Boolean>,
    riskAccepted: MutableState<Boolean>, endpoint: MutableState<String>, binds: MutableState<List<WecomBindInfo>>,
    groupOptions: MutableState<List<Pair<String, String>>>, grants: MutableState<in List<JSONObject>>,
    logs: MutableState<in List<JSONObject>>, isAdmin: MutableState<Boolean>, redeemRoom: MutableState<String>,
) {
    // Same field order as applyConf. binds.value is read back after being set, so the redeemRoom
    // default uses the new list. The in-projected parameters accept both nullable and non-null
    // holders, since they are only written.
    confRaw.value = root
    val c = BackendV564.wxConf(root)
    enabled.value = c.enabled
    riskAccepted.value = c.riskAccepted
    endpoint.value = c.endpoint
    binds.value = BackendV564.wxBinds(root)
    groupOptions.value = BackendV564.groupOptions(root)
    grants.value = BackendV564.wxGrants(root).map { it.raw }
    logs.value = BackendV564.logs(root)
    isAdmin.value = root.optBoolean("isAdmin", false)
    // Fills the redemption target only when it is blank; for example, a blank target with binds
    // [A, B] becomes A.
    if (redeemRoom.value.isBlank() && binds.value.isNotEmpty()) redeemRoom.value = binds.value.first().chatid
}

/** 重新读取个人微信配置；同 WxScreen 的 load()。 */
internal fun loadWxScreen(
    vm: AppViewModel, loading: MutableState<Boolean>, err: MutableState<in String>, confRaw: MutableState<in JSONObject>,
    enabled: MutableState<Boolean>, riskAccepted: MutableState<Boolean>, endpoint: MutableState<String>,
    binds: MutableState<List<WecomBindInfo>>, groupOptions: MutableState<List<Pair<String, String>>>,
    grants: MutableState<in List<JSONObject>>, logs: MutableState<in List<JSONObject>>, isAdmin: MutableState<Boolean>,
    redeemRoom: MutableState<String>,
) {
    // Unlike the screen's own load(), err is left untouched here, so an earlier error message
    // stays until a later failure overwrites it. loading is cleared in both branches.
    loading.value = true
    vm.wxConfGet { ok, txt ->
        loading.value = false
        if (ok) wxApplyConf(JSONObject(txt), confRaw, enabled, riskAccepted, endpoint, binds, groupOptions, grants, logs, isAdmin, redeemRoom)
        else err.value = txt
    }
}

/** 以 binds 保存整份配置，成功后按回包刷新并提示 [okMsg]。 */
private fun wxSave(
    vm: AppViewModel, payloadBinds: JSONArray, enabledValue: Boolean, busy: MutableState<Boolean>,
    enabled: MutableState<Boolean>, riskAccepted: MutableState<Boolean>, confRaw: MutableState<in JSONObject>,
    endpoint: MutableState<String>, binds: MutableState<List<WecomBindInfo>>,
    groupOptions: MutableState<List<Pair<String, String>>>, grants: MutableState<in List<JSONObject>>,
    logs: MutableState<in List<JSONObject>>, isAdmin: MutableState<Boolean>, redeemRoom: MutableState<String>,
    err: MutableState<in String>, okMsg: () -> String, after: () -> Unit = {},
) {
    // The payload always carries all three keys. enabled comes from the caller, so a toggle can
    // send the inverse, while acceptRisk is the current stored value. On success the state is
    // refreshed first, then after() runs, and only then is okMsg() evaluated, so the message can
    // read the refreshed state. On failure neither after() nor the toast runs.
    busy.value = true
    vm.wxConfSave(JSONObject().put("enabled", enabledValue).put("acceptRisk", riskAccepted.value).put("binds", payloadBinds)) { ok, txt ->
        busy.value = false
        if (ok) {
            wxApplyConf(JSONObject(txt), confRaw, enabled, riskAccepted, endpoint, binds, groupOptions, grants, logs, isAdmin, redeemRoom)
            after()
            vm.showToast(okMsg())
        } else err.value = txt
    }
}

/**
 * Serialises each mapping as {room: chatid, groupNo}; an empty list yields an empty array, which a
 * save sends as binds: [].
 */
private fun wxBindsArray(list: List<WecomBindInfo>): JSONArray =
    JSONArray().apply { list.forEach { put(JSONObject().put("room", it.chatid).put("groupNo", it.groupNo)) } }

/** 添加微信群映射；同 WxScreen 的 addBind()。 */
internal fun addBind(
    vm: AppViewModel, newRoom: MutableState<String>, binds: MutableState<List<WecomBindInfo>>, busy: MutableState<Boolean>,
    enabled: MutableState<Boolean>, riskAccepted: MutableState<Boolean>, confRaw: MutableState<in JSONObject>,
    endpoint: MutableState<String>, groupOptions: MutableState<List<Pair<String, String>>>,
    grants: MutableState<in List<JSONObject>>, logs: MutableState<in List<JSONObject>>, isAdmin: MutableState<Boolean>,
    redeemRoom: MutableState<String>, err: MutableState<in String>,
) {
    // Trims the input, then rejects blank ids and ids already mapped with a toast, before any
    // request is made.
    val newR = newRoom.value.trim()
    if (newR.isBlank()) { vm.showToast("请输入微信群 ID"); return }
    if (binds.value.any { it.chatid == newR }) { vm.showToast("该群映射已存在"); return }
    // JSONArray.put returns the same array, so the new {room, groupNo: "auto"} entry is appended
    // to the serialised existing list.
    val updated = wxBindsArray(binds.value).put(JSONObject().put("room", newR).put("groupNo", "auto"))
    // The trailing lambda is wxSave's after step, so newRoom is cleared only when the save
    // succeeds.
    wxSave(vm, updated, enabled.value, busy, enabled, riskAccepted, confRaw, endpoint, binds, groupOptions, grants, logs,
        isAdmin, redeemRoom, err, { "微信群映射已添加" }) { newRoom.value = "" }
}

/** 移除微信群映射；同 WxScreen 的 removeBind()。 */
internal fun removeBind(
    vm: AppViewModel, binds: MutableState<List<WecomBindInfo>>, busy: MutableState<Boolean>, enabled: MutableState<Boolean>,
    riskAccepted: MutableState<Boolean>, confRaw: MutableState<in JSONObject>, endpoint: MutableState<String>,
    groupOptions: MutableState<List<Pair<String, String>>>, grants: MutableState<in List<JSONObject>>,
    logs: MutableState<in List<JSONObject>>, isAdmin: MutableState<Boolean>, redeemRoom: MutableState<String>,
    err: MutableState<in String>, bind: WecomBindInfo,
) {
    // Sends every mapping except those whose chatid matches the removed one, keeping the current
    // enabled value.
    wxSave(vm, wxBindsArray(binds.value.filter { it.chatid != bind.chatid }), enabled.value, busy, enabled, riskAccepted,
        confRaw, endpoint, binds, groupOptions, grants, logs, isAdmin, redeemRoom, err, { "已移除群映射" })
}

/** 启用 / 停用渠道；同 WxScreen 的 toggleEnabled()。 */
internal fun toggleEnabled(
    vm: AppViewModel, binds: MutableState<List<WecomBindInfo>>, busy: MutableState<Boolean>, enabled: MutableState<Boolean>,
    riskAccepted: MutableState<Boolean>, confRaw: MutableState<in JSONObject>, endpoint: MutableState<String>,
    groupOptions: MutableState<List<Pair<String, String>>>, grants: MutableState<in List<JSONObject>>,
    logs: MutableState<in List<JSONObject>>, isAdmin: MutableState<Boolean>, redeemRoom: MutableState<String>,
    err: MutableState<in String>,
) {
    // The message lambda runs after the response is applied, so it reports the state the server
    // returned. For example, enabled false sends true; if the server returns true, the enabled
    // message is shown.
    wxSave(vm, wxBindsArray(binds.value), !enabled.value, busy, enabled, riskAccepted, confRaw, endpoint, binds,
        groupOptions, grants, logs, isAdmin, redeemRoom, err, { if (enabled.value) "微信渠道已启用" else "微信渠道已停用" })
}

/** WX- 卡密兑换到所选微信群；成功后清空卡密并重新加载。 */
internal fun doRedeem(
    vm: AppViewModel, redeemCode: MutableState<String>, redeemRoom: MutableState<String>, busy: MutableState<Boolean>,
    loading: MutableState<Boolean>, err: MutableState<in String>, confRaw: MutableState<in JSONObject>,
    enabled: MutableState<Boolean>, riskAccepted: MutableState<Boolean>, endpoint: MutableState<String>,
    binds: MutableState<List<WecomBindInfo>>, groupOptions: MutableState<List<Pair<String, String>>>,
    grants: MutableState<in List<JSONObject>>, logs: MutableState<in List<JSONObject>>, isAdmin: MutableState<Boolean>,
) {
    // Same guards as the screen's button; no request is sent when either field is blank.
    if (redeemCode.value.isBlank()) { vm.showToast("请输入 WX- 卡密"); return }
    if (redeemRoom.value.isBlank()) { vm.showToast("请选择微信群"); return }
    busy.value = true
    // busy is cleared before the reload starts. On success the code is emptied and loadWxScreen
    // refreshes every field; on failure the server message is only toasted, and err is left alone.
    vm.wxCardRedeem(redeemCode.value, redeemRoom.value) { ok, msg ->
        busy.value = false
        if (ok) {
            redeemCode.value = ""
            loadWxScreen(vm, loading, err, confRaw, enabled, riskAccepted, endpoint, binds, groupOptions, grants, logs, isAdmin, redeemRoom)
            vm.showToast("兑换成功")
        } else vm.showToast(msg)
    }
}

/** 上报自检；失败时结果加前缀以便区分。 */
internal fun doSelfcheck(vm: AppViewModel, busy: MutableState<Boolean>, selfCheck: MutableState<String?>) {
    // The previous result is cleared when the check starts, so a pending check shows no stale
    // text.
    busy.value = true
    selfCheck.value = null
    vm.wxSelfcheck { ok, text ->
        busy.value = false
        // A failure keeps the server text but adds a prefix, so it can be told apart from a
        // successful report.
        selfCheck.value = if (ok) text else "自检失败：$text"
    }
}

/** 兑换目标群下拉（在 ExposedDropdownMenuBox 内）。 */
@Composable
internal fun ExposedDropdownMenuBoxScope.RedeemRoomMenu(
    binds: MutableState<List<WecomBindInfo>>,
    redeemRoom: MutableState<String>,
    menuExpanded: MutableState<Boolean>,
) {
    // Read-only field that shows the selected mapping's name, or its chatid when the name is
    // blank, and falls back to the raw redeemRoom when no mapping matches. menuAnchor positions
    // the dropdown against this field within the ExposedDropdownMenuBox scope.
    OutlinedTextField(
        value = binds.value.firstOrNull { it.chatid == redeemRoom.value }?.let { it.name.ifBlank { it.chatid } } ?: redeemRoom.value,
        onValueChange = {},
        readOnly = true,
        label = { Text("目标微信群") },
        modifier = Modifier.fillMaxWidth().menuAnchor(),
        shape = AppShapes.field,
        singleLine = true,
    )
    // The expanded flag is owned by the caller; both dismissal and picking an item collapse the
    // menu, and picking also sets redeemRoom to that mapping's chatid.
    ExposedDropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
        binds.value.forEach { b ->
            DropdownMenuItem(
                text = { Text(b.name.ifBlank { b.chatid }) },
                onClick = { redeemRoom.value = b.chatid; menuExpanded.value = false },
            )
        }
    }
}

/**
 * Same delete icon, tint and size as the mapping rows, for components that draw their own remove
 * button.
 */
@Composable
internal fun WxScreenIconContent(extra: ExtraColors) {
    Icon(Icons.Default.Delete, contentDescription = "移除", tint = extra.danger, modifier = Modifier.size(16.dp))
}

/** 新微信群输入框的标题。 */
@Composable
internal fun WxNewRoomLabel() {
    // Label text naming both accepted id forms, matching the placeholder of the screen's own input
    // field.
    Text("微信群 ID（wrid_xxxxx 或 @chatroom）")
}

/** 添加映射按钮的文字。 */
@Composable
internal fun WxSaveBindLabel() {
    Text("保存并绑定")
}

/** 渠道开关按钮的文字：按当前状态给出相反的动作。 */
@Composable
internal fun WxChannelToggleLabel(enabled: MutableState<Boolean>, riskAccepted: MutableState<Boolean>) {
    // Reads the holder on each recomposition, so the label flips as soon as a save's response
    // updates enabled.
    Text(if (enabled.value) "停用微信渠道" else "启用微信渠道")
}

/**
 * Fixed label for a clear-logs action.
 */
@Composable
internal fun wxLogsClearLabel() {
    Text("清空日志")
}
