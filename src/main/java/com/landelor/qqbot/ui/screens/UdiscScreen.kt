/*
 * An admin screen for per-user discounts: it loads the list through vm.udiscList, parses it with
 * BackendV6356.parseUdiscList, and renders four counters, one card per row, an inline add/edit
 * form and a confirmation card for delete or void. All state lives in remembered locals inside
 * UdiscScreen, and the nested functions and callbacks read and write them directly. Every write
 * call (udiscAdd, udiscUpdate, udiscAct) reports back through afterWrite. On success, afterWrite
 * closes the open panel, shows the server message and calls load again, so the counters and list
 * always come from a fresh fetch rather than local edits.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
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

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.udiscUpdate
import com.landelor.qqbot.udiscList
import com.landelor.qqbot.udiscAdd
import com.landelor.qqbot.udiscAct
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.data.BackendV6356.UdiscRow
import com.landelor.qqbot.data.BackendV6356.UdiscView
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.StatTile
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

import org.json.JSONObject

/**
 * 用户专属折扣。
 * 下单自动生效, 无需输入码。fixed 数值单位为分。
 */
@Composable
fun UdiscScreen(vm: AppViewModel, onBack: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val ex = LocalExtraColors.current

    // The last successfully parsed list. It stays null until the first good load, and the loading
    // and error cards depend on that.
    var view by remember { mutableStateOf<UdiscView?>(null) }
    // Holds the error text from the last failed load. It is cleared on any successful parse.
    var loadError by remember { mutableStateOf<String?>(null) }
    // Set true before every backend call and back to false in its callback. Here it only changes
    // button labels to their in-progress wording.
    var busy by remember { mutableStateOf(false) }
    // One-line feedback banner shared by form validation, write results and resetForm, which
    // clears it.
    var notice by remember { mutableStateOf<String?>(null) }

    // 表单状态(列表卡与表单共用)
    var editing by remember { mutableStateOf<UdiscRow?>(null) }
    // Controls whether the form card is rendered. resetForm opens it, while cancel and a
    // successful save close it.
    var formOpen by remember { mutableStateOf(false) }
    // Empty means the form adds a new record; non-empty makes Save call udiscUpdate with this id.
    var formId by remember { mutableStateOf("") }
    var formUid by remember { mutableStateOf("") }
    // Either "percent" or "fixed". It decides how formValue is converted on save and how an edited
    // row's value is shown.
    var formKind by remember { mutableStateOf("percent") }
    var formValue by remember { mutableStateOf("") }
    var formScope by remember { mutableStateOf("all") }
    var formNote by remember { mutableStateOf("") }
    // formStart and formEnd are only set by the two period buttons and are sent to the backend
    // exactly as stored.
    var formStart by remember { mutableStateOf("") }
    var formEnd by remember { mutableStateOf("") }

    // 删除/作废 2FA
    var twofa by remember { mutableStateOf("") }
    // Non-null shows the confirmation card. Row callbacks set it to "void" or "del" together with
    // the row id, and they clear twofa so an older code is not reused.
    var pendingAction by remember { mutableStateOf<Pair<String, String>?>(null) }  // action, id

    // Parses the raw reply itself. A transport failure or unparsable body shows the raw text as
    // loadError, and a body whose "ok" is false shows its "msg".
    fun load() {
        busy = true
        vm.udiscList { ok, raw ->
            busy = false
            // If raw is not valid JSON, runCatching turns the exception into null, so the code
            // takes the error branch instead of crashing.
            val j = runCatching { JSONObject(raw) }.getOrNull()
            if (ok && j != null) {
                // A missing "ok" key counts as success here, unlike afterWrite, which needs an
                // explicit true.
                if (!j.optBoolean("ok", true)) { loadError = j.optString("msg", "加载失败"); return@udiscList }
                view = BackendV6356.parseUdiscList(j)
                loadError = null
            } else loadError = raw
        }
    }
    // Keyed on Unit, so it runs once when the screen enters composition. Later reloads come from
    // the refresh button, retry or afterWrite.
    LaunchedEffect(Unit) { load() }

    // Copied into a local val because a delegated var cannot be smart-cast; v is then non-null
    // after the null checks below.
    val v = view
    // Scope keys offered as chips and sent unchanged as the scope argument; the chips show the raw
    // keys as labels.
    val scopeOpts = listOf("all", "card", "renew", "gamecast", "gift", "sign", "aiad", "live")

    // Called with null for a blank new form or with a row to prefill it. Both cases open the form
    // and drop any banner.
    fun resetForm(t: UdiscRow?) {
        editing = t
        formId = t?.id ?: ""
        formUid = t?.uid ?: ""
        formKind = t?.kind ?: "percent"
        formValue = when {
            t == null -> ""
            // Fixed amounts are stored in fen but edited in yuan. For example, a value of 1250
            // becomes "12.5", which Save multiplies back to 1250.
            t.kind == "fixed" -> (t.value / 100.0).toString()
            else -> t.value.toString()
        }
        formScope = t?.scope ?: "all"
        formNote = t?.note ?: ""
        // The period is never prefilled from the row, so an edit sends empty start and end unless
        // a period button is pressed.
        formStart = ""; formEnd = ""
        formOpen = true; notice = null
    }

    // Shared completion handler for all writes. On explicit success it runs close, shows the
    // server msg (falling back to success), and reloads.
    fun afterWrite(ok: Boolean, raw: String, success: String, close: () -> Unit) {
        busy = false
        val j = runCatching { JSONObject(raw) }.getOrNull()
        if (ok && j != null) {
            // A missing "ok" counts as failure here. A non-JSON reply or a transport error puts
            // the raw text into the banner.
            if (j.optBoolean("ok", false)) {
                close()
                notice = j.optString("msg", success)
                load()
            } else notice = j.optString("msg", "操作失败")
        } else notice = raw
    }

    PageScaffold(
        title = "用户专属折扣",
        onBack = onBack,
        subtitle = "按用户设置专属折扣 · 下单自动生效，无需输入码",
        actions = { IconButton(onClick = { load() }) { Icon(Icons.Default.Refresh, "刷新", tint = MaterialTheme.colorScheme.primary) } },
    ) {
        // The banner appears above everything, including the loading and error cards, and stays
        // until dismissed or replaced.
        notice?.let {
            Surface(modifier = Modifier.fillMaxWidth(), shape = AppShapes.cardSmall, color = cs.primaryContainer) {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                    Text(it, color = cs.onPrimaryContainer, style = AppTextStyles.bodyMedium, modifier = Modifier.weight(1f))
                    IconButton(onClick = { notice = null }) { Icon(Icons.Default.Close, "关闭", tint = cs.onPrimaryContainer) }
                }
            }
            Spacer(Modifier.height(12.dp))
        }

        // The error card only replaces the page when nothing has loaded yet; after a later failed
        // reload the old data stays on screen.
        if (loadError != null && v == null) {
            AppCard {
                Text("加载失败：$loadError", color = cs.error, style = AppTextStyles.bodyMedium)
                Spacer(Modifier.height(10.dp))
                PrimaryActionButton("重试", onClick = { loadError = null; load() })
            }
            // Returning from the content lambda stops the rest of the page from rendering.
            return@PageScaffold
        }
        if (v == null) {
            AppCard { Text("加载中…", color = ex.muted, style = AppTextStyles.bodyMedium) }
            return@PageScaffold
        }

        // 4 格统计(全部 / 生效中 / 已过期 / 已停用)
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Counters come from the server's stat block, not from counting v.list, so they can
            // differ from the rows shown.
            StatTile("全部", v.stat.all.toString(), Icons.Default.List, cs.primary, modifier = Modifier.weight(1f))
            StatTile("生效中", v.stat.running.toString(), Icons.Default.CheckCircle, Color(0xFF1B8A5A), modifier = Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StatTile("已过期", v.stat.expired.toString(), Icons.Default.Schedule, Color(0xFFB26A00), modifier = Modifier.weight(1f))
            StatTile("已停用", v.stat.void.toString(), Icons.Default.Block, Color(0xFF8A94A6), modifier = Modifier.weight(1f))
        }

        Spacer(Modifier.height(14.dp))
        PrimaryActionButton("新增专属折扣", onClick = { resetForm(null) })

        Spacer(Modifier.height(14.dp))

        // Rows render in the order the server returned them; each card's callbacks capture that
        // row.
        if (v.list.isEmpty()) {
            AppCard { Text("暂无专属折扣。点上方「新增专属折扣」为用户设置。", color = ex.muted, style = AppTextStyles.bodyMedium) }
        } else v.list.forEach { row ->
            UdiscRowCard(
                row = row,
                onEdit = { resetForm(row) },
                onToggle = { pendingAction = "void" to row.id; twofa = "" },
                onDelete = { pendingAction = "del" to row.id; twofa = "" },
            )
        }

        // The form is placed below the list, and its title reads "编辑" only while editing holds a
        // row.
        if (formOpen) {
            Spacer(Modifier.height(12.dp))
            AppCard {
                val t = editing
                Text((if (t != null) "编辑" else "新增"), color = cs.onSurface, style = AppTextStyles.titleMedium)
                Spacer(Modifier.height(8.dp))
                Text("目标用户", color = ex.muted, style = AppTextStyles.label)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = formUid,
                    onValueChange = { formUid = it },
                    placeholder = { Text("UID（数字）") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                Text("折扣类型", color = ex.muted, style = AppTextStyles.label)
                Spacer(Modifier.height(6.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching kind after typing keeps the text; only the conversion applied at
                    // save time changes.
                    listOf("percent" to "百分比", "fixed" to "固定金额(元)").forEach { (k, lbl) ->
                        FilterChip(
                            selected = formKind == k,
                            onClick = { formKind = k },
                            label = { Text(lbl) },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(if (formKind == "percent") "折扣比例" else "立减金额", color = ex.muted, style = AppTextStyles.label)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = formValue,
                    onValueChange = { formValue = it },
                    placeholder = { Text(if (formKind == "percent") "如 80 = 8 折" else "如 50 = 减 50 元") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                Text("应用范围", color = ex.muted, style = AppTextStyles.label)
                Spacer(Modifier.height(6.dp))
                // A horizontally scrolling row, because eight scope chips do not fit the width.
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    items(scopeOpts) { s ->
                        FilterChip(
                            selected = formScope == s,
                            onClick = { formScope = s },
                            label = { Text(s) },
                        )
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text("备注", color = ex.muted, style = AppTextStyles.label)
                Spacer(Modifier.height(6.dp))
                OutlinedTextField(
                    value = formNote,
                    onValueChange = { formNote = it },
                    placeholder = { Text("可选，仅管理员可见") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Fills formStart and formEnd with the literal relative values "+0D" and
                    // "+1M". "永久" clears both again.
                    OutlinedButton(onClick = { formStart = "+0D"; formEnd = "+1M" }) { Text("现在起一月") }
                    OutlinedButton(onClick = { formStart = ""; formEnd = "" }) { Text("永久") }
                }
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Save converts the value, checks that value and UID are filled, then picks
                    // add or update by whether formId is empty.
                    PrimaryActionButton(if (busy) "保存中…" else "保存",
                        onClick = {
                            // fixed 以元输入, 按分提交
                            val vcode = runCatching {
                                if (formKind == "fixed") Math.round(formValue.toDouble() * 100.0).toString()
                                else formValue
                            }.getOrDefault("")
                            if (vcode.isBlank() || formUid.isBlank()) { notice = "请填写用户与折扣值"; return@PrimaryActionButton }
                            busy = true
                            val eid = formId
                            val cb: (Boolean, String) -> Unit = { ok, raw ->
                                afterWrite(ok, raw,
                                    if (eid.isEmpty()) "已新增" else "已保存",
                                    close = { formOpen = false; editing = null },
                                )
                            }
                            if (eid.isEmpty()) {
                                // Adds are keyed by the typed UID.
                                vm.udiscAdd(formUid, formKind, vcode, formScope, formStart, formEnd, formNote, cb)
                            } else {
                                // Updates are keyed by the record id and take no UID argument.
                                vm.udiscUpdate(eid, formKind, vcode, formScope, formStart, formEnd, formNote, cb)
                            }
                        },
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Cancel only hides the form. The field values stay until the next resetForm
                    // overwrites them.
                    OutlinedButton(onClick = { formOpen = false; editing = null }, modifier = Modifier.weight(1f, fill = false)) {
                        Icon(Icons.Default.Close, null); Spacer(Modifier.width(6.dp)); Text("取消")
                    }
                }
            }
        }

        // 删除 / 作废 2FA
        pendingAction?.let { (action, id) ->
            Spacer(Modifier.height(12.dp))
            // Both actions share this card and the twofa field. Only the titles, button label and
            // success text differ by action.
            AppCard {
                // Any action other than "del" is labelled as void, including when it comes from
                // the toggle on an already voided row.
                val label = if (action == "del") "删除" else "作废"
                Text("$label 折扣记录", color = cs.onSurface, style = AppTextStyles.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text("请输入你的 TOTP（未绑定可留空）", color = ex.muted, style = AppTextStyles.bodyMedium)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = twofa,
                    onValueChange = { twofa = it },
                    placeholder = { Text("6 位数字") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Sends the action name, row id and the typed code unchanged. On success
                    // afterWrite clears pendingAction and the code, then reloads.
                    PrimaryActionButton(if (busy) "处理中…" else label,
                        onClick = {
                            busy = true
                            vm.udiscAct(action, id, twofa) { ok, raw ->
                                afterWrite(ok, raw, if (action == "del") "已删除" else "已作废", close = { pendingAction = null; twofa = "" })
                            }
                        },
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Cancel discards the pending action and the typed code without calling the
                    // backend.
                    OutlinedButton(onClick = { pendingAction = null; twofa = "" }, modifier = Modifier.weight(1f, fill = false)) {
                        Icon(Icons.Default.Close, null); Spacer(Modifier.width(6.dp)); Text("取消")
                    }
                }
            }
        }
    }
}

/**
 * Renders one discount row as a card. It shows the display name or, if blank, the UID, then the
 * value label with scope and an optional note, plus a status chip driven only by isVoid. Edit,
 * toggle and delete are passed back as callbacks, so this card never changes state itself.
 */
@Composable
private fun UdiscRowCard(
    row: UdiscRow,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ex = LocalExtraColors.current
    AppCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                // A blank user string falls back to showing the numeric UID.
                Text(row.user.takeIf { it.isNotBlank() } ?: "UID: ${row.uid}",
                    color = cs.onSurface, style = AppTextStyles.titleMedium)
                Text("${row.valueLabel} · ${row.scope}", color = ex.muted, style = AppTextStyles.bodyMedium)
                row.note.takeIf { it.isNotBlank() }?.let { Text(it, color = ex.muted, style = AppTextStyles.label) }
            }
            // The chip shows only the void flag; expiry is not reflected here, though the page
            // counters count expired rows separately.
            StatusChip(
                if (row.isVoid) "已停用" else "生效中",
                Color(if (row.isVoid) 0xFF8A94A6 else 0xFF1B8A5A),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onEdit, modifier = Modifier.weight(1f)) { Text("编辑") }
            OutlinedButton(
                onClick = onToggle,
                modifier = Modifier.weight(1f),
            ) {
                // The icon and text flip with isVoid, but the click always runs onToggle, which
                // the caller maps to the "void" action.
                Icon(if (row.isVoid) Icons.Default.CheckCircle else Icons.Default.Block, null); Spacer(Modifier.width(6.dp))
                Text(if (row.isVoid) "启用" else "作废")
            }
            OutlinedButton(onClick = onDelete, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.Delete, null); Spacer(Modifier.width(6.dp)); Text("删除")
            }
        }
    }
    // The spacer sits outside the card, so it separates consecutive row cards in the parent
    // column.
    Spacer(Modifier.height(10.dp))
}
