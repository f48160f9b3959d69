/*
 * Renders the coupon generator section of a card and submits its form to the view model. Every
 * form field, the busy flag, notices and results live in MutableState objects owned by the caller,
 * so the inputs keep their values when the section is collapsed and recomposed. On tap,
 * submitGenerate checks the discount value and the 2FA code, then calls vm.couponGenerate. Its
 * callback parses the JSON reply, stores the generated coupons for the copy button and asks
 * reloadCoupons to refresh the admin view.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.couponGenerate
import com.landelor.qqbot.data.BackendV6xx
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import org.json.JSONObject

/**
 * Draws the header and the collapsible form inside the caller's ColumnScope, which lets it use
 * Modifier.weight for the side-by-side fields. It holds no state of its own: every value it reads
 * or writes comes from a parameter, and submitGenerate receives the same state objects.
 */
@Composable
internal fun ColumnScope.CouponsCardContent(
    cs: ColorScheme,
    uiState: State<AppUiState>,
    vm: com.landelor.qqbot.AppViewModel,
    clipboard: ClipboardManager,
    extra: ExtraColors,
    generatorOpen: MutableState<Boolean>,
    kind: MutableState<String>,
    value: MutableState<String>,
    count: MutableState<String>,
    scope: MutableState<String>,
    maxUse: MutableState<String>,
    perUser: MutableState<String>,
    validDays: MutableState<String>,
    note: MutableState<String>,
    twofa: MutableState<String>,
    busy: MutableState<Boolean>,
    notice: MutableState<String?>,
    generated: MutableState<List<com.landelor.qqbot.data.CouponInfo>>,
    loadError: MutableState<String?>,
    view: MutableState<com.landelor.qqbot.data.CouponAdminView?>,
    ) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("生成优惠码", style = AppTextStyles.titleMedium, color = cs.onSurface)
                        Text("支持折扣百分比与固定立减", style = AppTextStyles.labelRegular, color = extra.muted)
                    }
                    // Flips the shared generatorOpen flag; the label below reads the same flag, so
                    // it switches between collapse and expand on the next recomposition.
                    TextButton(onClick = { generatorOpen.value = !generatorOpen.value }) {
                        Text(
                            if (generatorOpen.value) "收起" else "展开",
                            color = cs.primary,
                            style = AppTextStyles.labelRegular,
                        )
                    }
                }

                // The form is only composed while the section is open. Collapsing it discards no
                // input, because the caller keeps holding the values.
                if (generatorOpen.value) {
                    Spacer(Modifier.height(10.dp))
                    Text("优惠类型", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                    Spacer(Modifier.height(6.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        CouponKinds.forEach { (k, label) ->
                            FilterChip(
                                selected = kind.value == k,
                                onClick = { kind.value = k; value.value = if (k == "percent") "20" else "500" },
                                label = { Text(label, maxLines = 1, softWrap = false) },
                            )
                        }
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Non-digit characters are dropped as the user types, so "2a0" is stored
                        // as "20". A value that is left empty still reaches submitGenerate as an
                        // empty string.
                        OutlinedTextField(
                            value = value.value,
                            onValueChange = { value.value = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.weight(1f),
                            label = { Text(if (kind.value == "percent") "折扣百分比(%)" else "立减积分") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true, shape = AppShapes.field,
                        )
                        OutlinedTextField(
                            value = count.value,
                            onValueChange = { count.value = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.weight(1f),
                            label = { Text("生成个数(1-100)") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true, shape = AppShapes.field,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text("适用范围", style = AppTextStyles.bodyMedium, color = cs.onSurface)
                    Spacer(Modifier.height(6.dp))
                    // The scope chips can be wider than the card, so this row scrolls sideways
                    // instead of wrapping or clipping.
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        CouponScopes.forEach { (k, label) ->
                            FilterChip(
                                selected = scope.value == k,
                                onClick = { scope.value = k },
                                label = { Text(label, maxLines = 1, softWrap = false) },
                            )
                        }
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The three limit fields keep digits only. An empty field later becomes 0
                        // in submitGenerate, which the labels describe as no limit.
                        OutlinedTextField(
                            value = maxUse.value,
                            onValueChange = { maxUse.value = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.weight(1f),
                            label = { Text("总使用上限(0=不限)") },
                            singleLine = true, shape = AppShapes.field,
                        )
                        OutlinedTextField(
                            value = perUser.value,
                            onValueChange = { perUser.value = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.weight(1f),
                            label = { Text("每人限用(0=不限)") },
                            singleLine = true, shape = AppShapes.field,
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        OutlinedTextField(
                            value = validDays.value,
                            onValueChange = { validDays.value = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.weight(1f),
                            label = { Text("有效天数(0=不限)") },
                            singleLine = true, shape = AppShapes.field,
                        )
                        OutlinedTextField(
                            value = note.value,
                            onValueChange = { note.value = it },
                            modifier = Modifier.weight(1f),
                            label = { Text("备注(选填)") },
                            singleLine = true, shape = AppShapes.field,
                        )
                    }
                    // The 2FA field appears only when uiState reports 2FA as enabled.
                    // submitGenerate checks the same flag before it requires a code.
                    if (uiState.value.twofaEnabled) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedTextField(
                            value = twofa.value,
                            onValueChange = { twofa.value = it.filter { c -> c.isDigit() } },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("2FA 验证码") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true, shape = AppShapes.field,
                        )
                    }
                    Spacer(Modifier.height(10.dp))
                    // The button is disabled while busy is true. submitGenerate sets that flag
                    // before it sends the request and clears it in the callback, so a second tap
                    // cannot start another request in between.
                    Button(
                        onClick = {
                            submitGenerate(vm, value, notice, uiState, twofa, busy,
                                kind, scope, maxUse, perUser, validDays, note, count,
                                generated, loadError, view)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    ) { Text(if (busy.value) "处理中..." else "生成优惠码") }
                    // All generated codes are joined with newlines into one string. For three
                    // coupons the clipboard gets three lines, and the toast reports the count 3.
                    if (generated.value.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        val allCodes = generated.value.joinToString("\n") { it.code }
                        OutlinedButton(
                            onClick = {
                                clipboard.setText(AnnotatedString(allCodes))
                                vm.showToast("已复制 ${generated.value.size} 个优惠码")
                            },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("复制 ${generated.value.size} 个优惠码") }
                    }
                    }
    }

// 提交生成（与 CouponsScreen 内的 submitGenerate 相同，状态由调用方持有）。
internal fun submitGenerate(
    vm: com.landelor.qqbot.AppViewModel,
    value: MutableState<String>,
    notice: MutableState<String?>,
    uiState: State<AppUiState>,
    twofa: MutableState<String>,
    busy: MutableState<Boolean>,
    kind: MutableState<String>,
    scope: MutableState<String>,
    maxUse: MutableState<String>,
    perUser: MutableState<String>,
    validDays: MutableState<String>,
    note: MutableState<String>,
    count: MutableState<String>,
    generated: MutableState<List<com.landelor.qqbot.data.CouponInfo>>,
    loadError: MutableState<String?>,
    view: MutableState<com.landelor.qqbot.data.CouponAdminView?>,
) {
    // toIntOrNull returns null for an empty string or for digits that overflow Int, such as
    // "99999999999". Both become 0 and are rejected by the next check.
    val discountValue = value.value.toIntOrNull() ?: 0
    // This also rejects "0", so only a positive discount or deduction is sent.
    if (discountValue <= 0) { notice.value = "折扣值/立减金额需大于 0"; return }
    // The code is required only when 2FA is on, and a blank code stops the request before busy is
    // set.
    if (uiState.value.twofaEnabled && twofa.value.isBlank()) { notice.value = "管理员已启用 2FA，请填写动态验证码"; return }
    // The old notice is cleared before the request, so any message shown afterwards comes from
    // this attempt.
    busy.value = true; notice.value = null
    // Empty limit fields are sent as 0, and an empty count is sent as 1. The note and the 2FA code
    // are trimmed before sending.
    vm.couponGenerate(
        kind.value, discountValue, scope.value,
        maxUse.value.toIntOrNull() ?: 0,
        perUser.value.toIntOrNull() ?: 0,
        validDays.value.toIntOrNull() ?: 0,
        note.value.trim(),
        (count.value.toIntOrNull() ?: 1),
        twofa.value.trim()
    ) { ok, body ->
        busy.value = false
        // By this point busy has already been reset, whatever the outcome. A reply body that is
        // not valid JSON makes j null instead of throwing.
        val j = runCatching { JSONObject(body) }.getOrNull()
        // A successful transport flag with a parseable body is handled here. The server's own "ok"
        // field then decides between success and its "msg" text, with a fixed text when "msg" is
        // absent.
        if (ok && j != null) {
            if (j.optBoolean("ok", false)) {
                generated.value = BackendV6xx.generatedCoupons(j)
                // The count in the notice comes from the reply's "count" field. If that field is
                // missing, the size of the parsed list is used, so three parsed coupons give 3.
                notice.value = "已生成 ${j.optInt("count", generated.value.size)} 张优惠码，可一键复制"
                // The 2FA code is cleared after a successful generation, and the next request
                // needs a new code.
                twofa.value = ""
                // The admin view is reloaded with the same busy flag, and any load error is
                // written into loadError.
                reloadCoupons(vm, busy, { loadError.value = it }, view)
            } else notice.value = j.optString("msg", "生成失败")
            // This return leaves only the callback, so the fallback message below is used only
            // when the transport failed or the body could not be parsed.
            return@couponGenerate
        }
        // The server's "msg" is preferred, then the raw body. For example, a non-JSON body
        // "timeout" leaves j null, so the notice shows "timeout". A parsed body whose "msg" is
        // blank also falls back to the raw body.
        notice.value = runCatching { j?.optString("msg", body) }.getOrNull()?.takeIf { it.isNotBlank() } ?: body
    }
}
