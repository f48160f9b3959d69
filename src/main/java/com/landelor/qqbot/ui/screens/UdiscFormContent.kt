/*
 * Renders the add/edit form for a per-user discount and submits it through the view model. Every
 * field lives in a MutableState supplied by the caller, so the caller prefills and owns the
 * values, and this class only reads and writes them during composition and in click handlers.
 * Saving validates the number, converts it, sets busy and builds a payload. The response goes to
 * afterWrite, which clears busy, shows a notice, closes the form through formOpen and refreshes
 * the list into view or loadError.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.udiscSave
import com.landelor.qqbot.udiscList
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import org.json.JSONObject

// 新增/编辑表单块
private class UdiscFormContent(
    private val cs: ColorScheme,
    private val extra: ExtraColors,
    private val editing: MutableState<BackendV6356.UdiscRow?>,
    private val formKind: MutableState<String>,
    private val formValue: MutableState<String>,
    private val formUid: MutableState<String>,
    private val scopes: List<String>,
    private val formScope: MutableState<String>,
    private val formNote: MutableState<String>,
    private val formStart: MutableState<String>,
    private val formEnd: MutableState<String>,
    private val vm: AppViewModel,
    private val notice: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val formId: MutableState<String>,
    private val formOpen: MutableState<Boolean>,
    private val loadError: MutableState<String?>,
    private val view: MutableState<BackendV6356.UdiscView?>,
) {
    // 卡片内容，接收所在卡片的 ColumnScope
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Only this title reads editing. Which record gets saved is decided by formId in the
        // payload, so editing and formId must be set together by the caller.
        Text(
            if (editing.value == null) "新增专属折扣" else "编辑专属折扣",
            color = cs.onSurface, style = AppTextStyles.titleMedium,
        )
        Spacer(Modifier.height(10.dp))
        // 折扣方式
        Text("折扣方式", color = extra.muted, style = AppTextStyles.label)
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The chips write the exact strings "percent" and "fixed". Any other value in formKind
            // leaves both chips unselected, gives the value field the percentage label, and is
            // still sent as-is on save.
            SelectableChip(
                text = "百分比",
                selected = formKind.value == "percent",
                onClick = { formKind.value = "percent" },
            )
            SelectableChip(
                text = "立减金额",
                selected = formKind.value == "fixed",
                onClick = { formKind.value = "fixed" },
            )
        }
        Spacer(Modifier.height(10.dp))
        // KeyboardType.Number only picks the keyboard and does not filter input. On save the text
        // is parsed with toIntOrNull, so empty or non-digit text becomes 0 and is rejected.
        OutlinedTextField(
            value = formValue.value,
            onValueChange = { formValue.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = {
                Text(
                    if (formKind.value == "fixed") "减免金额(元)" else "折扣(1-99)",
                )
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
            shape = AppShapes.field,
        )
        Spacer(Modifier.height(8.dp))
        // The text is sent unsplit as one string, so splitting on commas happens outside this
        // form.
        OutlinedTextField(
            value = formUid.value,
            onValueChange = { formUid.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("QQ号(可填多个,逗号分隔)") },
            shape = AppShapes.field,
        )
        Spacer(Modifier.height(12.dp))
        Text("适用商品", color = extra.muted, style = AppTextStyles.label)
        // 分两排展示：前 4 个一排，其余一排
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The scopes are split into two rows: with six scopes, the first row gets four and the
            // second gets two. With four or fewer, the second row is empty. formScope holds one
            // string, so only one chip can be selected at a time.
            scopes.take(4).forEach { s ->
                SelectableChip(
                    text = s,
                    selected = formScope.value == s,
                    onClick = { formScope.value = s },
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            scopes.drop(4).forEach { s ->
                SelectableChip(
                    text = s,
                    selected = formScope.value == s,
                    onClick = { formScope.value = s },
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = formNote.value,
            onValueChange = { formNote.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("备注(可选)") },
            shape = AppShapes.field,
        )
        Spacer(Modifier.height(8.dp))
        // Start and end are both parsed with toLongOrNull on save. Blank or non-numeric text is
        // sent as 0L.
        OutlinedTextField(
            value = formStart.value,
            onValueChange = { formStart.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("生效时间(时间戳,可选)") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
            shape = AppShapes.field,
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = formEnd.value,
            onValueChange = { formEnd.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("失效时间(时间戳,可选)") },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
            ),
            shape = AppShapes.field,
        )
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Example: "12" with percent sends 12, and "5" with fixed sends 500. "0", "-3" or
            // "abc" only set the notice, leaving busy and the form unchanged.
            val saveClick: () -> Unit = {
                val raw = formValue.value.toIntOrNull() ?: 0
                if (raw <= 0) {
                    notice.value = "请填写有效的折扣值"
                } else {
                    // 立减金额按分提交
                    val disc = if (formKind.value == "fixed") raw * 100 else raw
                    // Setting busy disables the Save button below until afterWrite resets it,
                    // which blocks a second submit while the request is pending.
                    busy.value = true
                    // The callback's error string is passed to afterWrite as raw. It serves as the
                    // JSON body on success and as the notice text when the response cannot be
                    // used.
                    vm.udiscSave(
                        BackendV6356.udiscSavePayload(
                            formId.value,
                            formUid.value,
                            "",
                            formKind.value,
                            disc,
                            formScope.value,
                            formStart.value.toLongOrNull() ?: 0L,
                            formEnd.value.toLongOrNull() ?: 0L,
                            formNote.value,
                        ),
                    ) { ok, err ->
                        afterWrite(
                            busy, notice, vm, loadError, view, ok, err, "已保存",
                        ) { formOpen.value = false }
                    }
                }
            }
            Button(
                onClick = saveClick,
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
            ) { Text("保存") }
            OutlinedButton(
                onClick = { formOpen.value = false },
                modifier = Modifier.weight(1f),
            ) { Text("取消") }
        }
    }
}

// 写操作的统一收尾（与 UdiscScreen 内的 afterWrite 相同）：明确成功时执行 close、提示并重新加载列表。
private fun afterWrite(
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    vm: AppViewModel,
    loadError: MutableState<String?>,
    view: MutableState<BackendV6356.UdiscView?>,
    ok: Boolean,
    raw: String,
    success: String,
    close: () -> Unit,
) {
    // Busy is cleared before any parsing, so the Save button is re-enabled on every path,
    // including a malformed response.
    busy.value = false
    // A body that is not valid JSON yields null instead of throwing.
    val j = runCatching { JSONObject(raw) }.getOrNull()
    // There are three outcomes. A failed call or unparsable body puts raw into the notice. A
    // parsed body whose ok flag is false or missing shows its msg, or "操作失败" if it has none. Only
    // ok true closes the form and reloads.
    if (ok && j != null) {
        if (j.optBoolean("ok", false)) {
            // The form closes before the list reload starts, so the refreshed list shows without
            // the form.
            close()
            notice.value = j.optString("msg", success)
            // A parsed list replaces view and clears loadError. Otherwise the raw reply goes into
            // loadError and the previous view stays.
            vm.udiscList { lok, lraw ->
                val lj = runCatching { JSONObject(lraw) }.getOrNull()
                if (lok && lj != null) { view.value = BackendV6356.parseUdiscList(lj); loadError.value = null }
                else loadError.value = lraw
            }
        } else notice.value = j.optString("msg", "操作失败")
    } else notice.value = raw
}
