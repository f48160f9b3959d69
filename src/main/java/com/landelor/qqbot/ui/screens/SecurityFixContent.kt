/*
 * Renders the confirm step for one security fix: the target's display name, a 2FA code field, a
 * confirm button and a cancel button. Confirming sends the target and the typed code to
 * vm.securityFix. The JSON reply becomes a message in notice, including any new admin password or
 * report token it carries. On success, fixTarget is cleared and loadSecurity runs the self-check
 * again to refresh view. All state lives in MutableState holders owned by the caller, so the
 * caller decides what to show from fixTarget, notice, loadError and view.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.securityCheck
import com.landelor.qqbot.securityFix
import com.landelor.qqbot.data.BackendV6356

import org.json.JSONObject

@Composable
fun ColumnScope.SecurityFixContent(
    fixNames: Map<String, String>,
    target: String, cs: androidx.compose.material3.ColorScheme, extra: com.landelor.qqbot.ui.theme.ExtraColors,
    twofa: androidx.compose.runtime.MutableState<String>,
    vm: AppViewModel,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    notice: androidx.compose.runtime.MutableState<String?>,
    fixTarget: androidx.compose.runtime.MutableState<String?>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    view: androidx.compose.runtime.MutableState<BackendV6356.SecurityView?>,
) {
    // When fixNames has no entry for the target, the raw key is shown, so an unknown key "xyz"
    // displays as "确认修复：xyz".
    Text("确认修复：${fixNames[target] ?: target}", color = cs.onSurface, style = com.landelor.qqbot.ui.theme.AppTextStyles.titleMedium)
    Spacer(Modifier.height(6.dp))
    Text("一键修复为敏感操作，需要 2FA 二次验证。修复后请按提示妥善保存新的密码 / 密钥。", color = extra.muted, style = com.landelor.qqbot.ui.theme.AppTextStyles.label)
    Spacer(Modifier.height(8.dp))
    // The code sits in caller-owned state, so the value sent is whatever the field holds at click
    // time, and nothing here clears it after a fix.
    OutlinedTextField(value = twofa.value, onValueChange = { twofa.value = it }, modifier = Modifier.fillMaxWidth(),
        label = { Text("2FA 验证码") }, shape = com.landelor.qqbot.ui.theme.AppShapes.field)
    Spacer(Modifier.height(10.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        Button(onClick = {
            busy.value = true
            vm.securityFix(target, twofa.value) { ok, body ->
                busy.value = false
                // The body may not be JSON, for example error text from the transport, so a failed
                // parse gives null and the raw body is shown instead.
                val parsed = runCatching { JSONObject(body) }.getOrNull()
                if (ok && parsed != null) {
                    // There are three outcomes: a transport failure or non-JSON body shows the
                    // body, JSON with ok=false shows its msg or "修复失败", and ok=true builds the
                    // summary below.
                    if (parsed.optBoolean("ok", false)) {
                        val msg = buildString {
                            append(parsed.optString("msg", "修复完成"))
                            // A blank value counts as absent, so each credential section is added
                            // only when the server returns a non-empty newPass or newToken.
                            val np = parsed.optString("newPass", "").ifBlank { null }
                            if (np != null) append("\n\n新管理员密码（仅显示这一次，请立即保存）：").append(np)
                            val nt = parsed.optString("newToken", "").ifBlank { null }
                            if (nt != null) append("\n\n新上报密钥（请同步到协议端）：").append(nt)
                        }
                        // Clearing fixTarget leaves the confirm step, and loadSecurity then sets
                        // busy again while it refreshes view to reflect the fix.
                        notice.value = msg; fixTarget.value = null; loadSecurity(vm, busy, loadError, view)
                    } else notice.value = parsed.optString("msg", "修复失败")
                } else notice.value = body
            }
        }, modifier = Modifier.weight(1f), enabled = !busy.value) { Text("释放令牌（验证后修复）") }
        // Cancel changes only fixTarget and stays enabled while a request is running, so the
        // callback may still write notice afterwards.
        OutlinedButton(onClick = { fixTarget.value = null }, modifier = Modifier.weight(1f)) { Text("取消") }
    }
}

/** 重新自检：与 SecurityScreen 的 reload 相同，结果写入传入的状态。 */
internal fun loadSecurity(
    vm: AppViewModel,
    busy: androidx.compose.runtime.MutableState<Boolean>,
    loadError: androidx.compose.runtime.MutableState<String?>,
    view: androidx.compose.runtime.MutableState<BackendV6356.SecurityView?>,
) {
    busy.value = true
    vm.securityCheck { ok, raw ->
        busy.value = false
        val j = runCatching { JSONObject(raw) }.getOrNull()
        if (ok && j != null) {
            // optBoolean defaults to false, so a reply without "ok" counts as failure, and on any
            // failure view keeps its previous result.
            if (!j.optBoolean("ok")) loadError.value = j.optString("msg", "自检失败")
            else { view.value = BackendV6356.parseSecurity(j); loadError.value = null }
        } else loadError.value = raw
    }
}
