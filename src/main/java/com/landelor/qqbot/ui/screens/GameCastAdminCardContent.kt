/*
 * Builds the collapsible admin section of the GameCast screen, where an admin can grant or revoke
 * a group's authorization, view, copy or rotate the collector secret, read item-table versions and
 * clear broadcast records. All state comes in as hoisted MutableState objects, so the caller owns
 * the values and they survive this card being recomposed. Every action follows the same order: set
 * busy, call an AppViewModel method with a callback, clear busy, write the result into notice,
 * then call loadGameCast with busy, loadError and pageInfo. The grant and revoke buttons share
 * gameCastDoGrant and differ only in its revoke flag.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.gamecastGroupGrant
import com.landelor.qqbot.gamecastGroupRevoke
import com.landelor.qqbot.gamecastLogsClear
import com.landelor.qqbot.gamecastSecretRotate
import com.landelor.qqbot.data.GameCastPageInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// ─── 管理员卡片：群授权 / 密钥轮换 / 物品表版本 / 数据清理 ───────────────────────────

@Composable
internal fun ColumnScope.GameCastAdminCard(
    cs: ColorScheme, extra: ExtraColors,
    vm: AppViewModel,
    grantOpen: MutableState<Boolean>,
    grantGroup: MutableState<String>, grantDays: MutableState<String>,
    grantPermanent: MutableState<Boolean>,
    notice: MutableState<String?>, loadError: MutableState<String?>,
    busy: MutableState<Boolean>, pageInfo: MutableState<GameCastPageInfo?>,
    info: GameCastPageInfo,
) {
    // Read once during composition because the copy handler below runs outside composition and
    // cannot read CompositionLocals itself.
    val clipboard = LocalClipboardManager.current
    AppCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("管理员操作", color = cs.onSurface, style = AppTextStyles.titleMedium)
                Text("直接开通 / 撤销群授权 · 采集器密钥 · 数据清理",
                    color = extra.muted, style = AppTextStyles.labelRegular)
            }
            // Flips the shared grantOpen flag, which alone decides whether everything below the
            // header is composed.
            TextButton(onClick = { grantOpen.value = !grantOpen.value }) {
                Text(if (grantOpen.value) "收起" else "展开",
                    style = AppTextStyles.labelMedium)
            }
        }
        // While collapsed, none of the fields or buttons below exist, so no admin action can be
        // started.
        if (grantOpen.value) {
            Spacer(Modifier.height(10.dp))
            // Non-digit characters are dropped on every edit, so the group value only ever holds
            // digits or is empty.
            OutlinedTextField(
                value = grantGroup.value,
                onValueChange = { grantGroup.value = it.filter { c -> c.isDigit() } },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("群号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = AppShapes.field,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Disabled while the permanent chip is selected, because gameCastDoGrant then
                // ignores this value.
                OutlinedTextField(
                    value = grantDays.value,
                    onValueChange = { grantDays.value = it.filter { c -> c.isDigit() } },
                    modifier = Modifier.weight(1f),
                    enabled = !grantPermanent.value,
                    label = { Text("有效天数") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
                // The 56 dp height lines the chip up with the outlined text field beside it in
                // this top-aligned row.
                FilterChip(
                    selected = grantPermanent.value,
                    onClick = { grantPermanent.value = !grantPermanent.value },
                    label = { Text("永久") },
                    modifier = Modifier.height(56.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Both buttons check busy, so a second request cannot start while one is pending.
                Button(
                    onClick = { gameCastDoGrant(vm, grantGroup, notice, busy,
                        grantDays, grantPermanent, grantOpen, loadError, pageInfo, false) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                ) { Text("开通授权", style = AppTextStyles.labelMedium) }
                OutlinedButton(
                    onClick = { gameCastDoGrant(vm, grantGroup, notice, busy,
                        grantDays, grantPermanent, grantOpen, loadError, pageInfo, true) },
                    modifier = Modifier.weight(1f),
                    enabled = !busy.value,
                ) {
                    Text("撤销授权", style = AppTextStyles.labelMedium,
                        color = MaterialTheme.colorScheme.error)
                }
            }
            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = cs.outline.copy(alpha = 0.2f))
            Spacer(Modifier.height(10.dp))
            // 采集器密钥
            Text("采集器密钥", color = cs.onSurface, style = AppTextStyles.bodyMedium)
            Spacer(Modifier.height(6.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A blank secret shows placeholder text, and the copy button is not composed for
                // it.
                Text(info.secret.ifBlank { "尚未生成" },
                    modifier = Modifier.weight(1f),
                    color = extra.muted, style = AppTextStyles.labelRegular)
                if (info.secret.isNotBlank()) {
                    IconButton(onClick = {
                        clipboard.setText(AnnotatedString(info.secret))
                        vm.showToast("密钥已复制")
                    }) {
                        Text("📋", style = AppTextStyles.bodyMedium)
                    }
                }
                // Rotation has no confirmation step, and any result is followed by loadGameCast so
                // the card can show the new secret from pageInfo.
                IconButton(onClick = {
                    busy.value = true
                    vm.gamecastSecretRotate { ok, data ->
                        busy.value = false
                        // The body is parsed leniently: text that is not JSON gives null instead
                        // of throwing.
                        val obj = runCatching { org.json.JSONObject(data) }.getOrNull()
                        // Success needs both the transport flag and a JSON "ok" field that is
                        // true, so a delivered body that reports failure still counts as failure.
                        if (ok && obj?.optBoolean("ok", false) == true) {
                            notice.value = "密钥已轮换"
                        } else {
                            // The server's "msg" is shown when present; otherwise, or when the
                            // body did not parse, the raw body is shown.
                            notice.value = obj?.optString("msg", data) ?: data
                        }
                        loadGameCast(vm, busy, loadError, pageInfo)
                    }
                }, enabled = !busy.value) { Text("🔄", style = AppTextStyles.bodyMedium) }
            }
            Text("密钥用于采集器请求签名（HMAC-SHA256），轮换后需在采集器中同步更新。",
                color = extra.muted, style = AppTextStyles.labelRegular)
            Spacer(Modifier.height(10.dp))
            // 物品表版本
            val versions = if (info.gameVersionLabels.isEmpty()) "无"
            else info.gameVersionLabels.entries.joinToString { (k, v) ->
                val c = info.itemCounts[k] ?: 0
                "$v $c 件"
            }
            // Each label is paired with its count by key. For example, labels {a: "v1"} and counts
            // {a: 120} give "v1 120 件", a key missing from itemCounts shows 0, and several entries
            // are joined with ", ".
            Text("物品表版本：$versions",
                color = extra.muted, style = AppTextStyles.labelRegular)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = {
                    busy.value = true
                    vm.gamecastLogsClear { ok, data ->
                        busy.value = false
                        // Unlike the other actions, this result uses only the transport flag and
                        // does not parse the body.
                        notice.value = if (ok) "播报记录已清空" else data
                        loadGameCast(vm, busy, loadError, pageInfo)
                    }
                }, modifier = Modifier.weight(1f), enabled = !busy.value) {
                    Text("🧹 清空播报记录", style = AppTextStyles.labelMedium)
                }
            }
        }
    }
}

/**
 * Shared handler for the grant and revoke buttons; revoke selects which AppViewModel call is made.
 */
private fun gameCastDoGrant(
    vm: AppViewModel,
    group: MutableState<String>, notice: MutableState<String?>,
    busy: MutableState<Boolean>, days: MutableState<String>,
    permanent: MutableState<Boolean>, open: MutableState<Boolean>,
    loadError: MutableState<String?>, pageInfo: MutableState<GameCastPageInfo?>,
    revoke: Boolean,
) {
    val g = group.value.trim()
    // An empty group only shows a toast and returns before busy is set, so no request is sent.
    if (g.isBlank()) { vm.showToast("请输入群号"); return }
    // A permanent grant sends 0 days. Otherwise an empty field, or a digit string too large for
    // Int such as "99999999999", becomes 30, while "7" stays 7.
    val d = if (permanent.value) 0 else (days.value.toIntOrNull() ?: 30)
    busy.value = true
    // Defined once so both calls share the same handling: clear busy, set notice, call
    // loadGameCast, and reopen the card if the request failed.
    val onDone: (Boolean, String) -> Unit = { ok, body ->
        busy.value = false
        val obj = runCatching { org.json.JSONObject(body) }.getOrNull()
        notice.value = if (ok && obj?.optBoolean("ok", false) == true)
            (if (revoke) "已撤销" else "已开通")
        else obj?.optString("msg", body) ?: body
        loadGameCast(vm, busy, loadError, pageInfo)
        if (!ok) open.value = true
    }
    // The day count is passed only when granting; revoking sends just the group number.
    if (revoke) vm.gamecastGroupRevoke(g, onDone)
    else vm.gamecastGroupGrant(g, d, onDone)
}
