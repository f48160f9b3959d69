/*
 * Renders the coupon admin list inside a column and runs the void and delete actions behind an
 * inline confirm panel. All UI state lives in MutableState holders owned by the caller. Tapping
 * void or delete on a row stores that coupon's id in pendingVoid or pendingDelete, which opens the
 * panel under that row. Confirming calls doVoidOrDelete, which checks the 2FA code, calls
 * vm.couponVoid and, on success, calls reloadCoupons to parse the fresh list into viewState. busy
 * disables the confirm button while a request runs.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.couponList
import com.landelor.qqbot.couponVoid
import com.landelor.qqbot.data.BackendV6xx
import com.landelor.qqbot.data.CouponAdminView
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import org.json.JSONObject

// Coupon list card content: one row per coupon, with an inline confirm panel for void/delete.
@Composable
internal fun ColumnScope.CouponListContent(
    view: CouponAdminView,
    extra: ExtraColors,
    clipboard: ClipboardManager,
    vm: AppViewModel,
    cs: ColorScheme,
    pendingVoid: MutableState<String?>,
    voidTwofa: MutableState<String>,
    pendingDelete: MutableState<String?>,
    uiState: State<AppUiState>,
    busy: MutableState<Boolean>,
    notice: MutableState<String>,
    loadError: MutableState<String>,
    viewState: MutableState<CouponAdminView?>,
) {
                PageSectionLabel("优惠码列表（${view.coupons.size}）")
                // An empty list still shows the header, with a count of 0, followed by this
                // placeholder text.
                if (view.coupons.isEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Text("暂无优惠码", color = extra.muted, style = AppTextStyles.bodyMedium)
                }
                view.coupons.forEach { c ->
                    Spacer(Modifier.height(10.dp))
                    // Copy puts the coupon's visible code on the clipboard. Void and delete store
                    // its id instead, and they also clear the shared 2FA field, so a code typed
                    // for one coupon never carries over to another.
                    CouponRow(
                        coupon = c,
                        onCopy = {
                            clipboard.setText(AnnotatedString(c.code))
                            vm.showToast("已复制 ${c.code}")
                        },
                        onVoid = {
                            pendingVoid.value = c.id
                            voidTwofa.value = ""
                        },
                        onDelete = {
                            pendingDelete.value = c.id
                            voidTwofa.value = ""
                        },
                    )
                    // The panel shows when either pending holder matches this row's id. If both
                    // hold the same id, isVoid is true, so void wins over delete.
                    if (pendingVoid.value == c.id || pendingDelete.value == c.id) {
                        val isVoid = pendingVoid.value == c.id
                        Spacer(Modifier.height(6.dp))
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .background(cs.surfaceVariant, AppShapes.field)
                        ) {
                            Text(
                                "确认${if (isVoid) "作废" else "删除"} ${c.code}？",
                                modifier = Modifier.padding(10.dp),
                                color = cs.onSurface, style = AppTextStyles.bodyMedium
                            )
                            // The code field appears only when 2FA is on. Its filter keeps digits
                            // only, so typing "12a 34" stores "1234".
                            if (uiState.value.twofaEnabled) {
                                OutlinedTextField(
                                    value = voidTwofa.value,
                                    onValueChange = { voidTwofa.value = it.filter { ch -> ch.isDigit() } },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 10.dp),
                                    label = { Text("验证码") },
                                    singleLine = true,
                                    shape = AppShapes.field,
                                )
                            }
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .padding(8.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The coupon's id, not its visible code, is passed as the code
                                // argument of doVoidOrDelete.
                                Button(
                                    onClick = {
                                        doVoidOrDelete(vm, uiState, voidTwofa, notice, busy, pendingVoid, pendingDelete, loadError, viewState, c.id, isVoid)
                                    },
                                    modifier = Modifier.weight(1f),
                                    enabled = !busy.value,
                                ) {
                                    Text("确认")
                                }
                                // Cancel clears both pending ids, which hides the panel, but it
                                // leaves any typed code in place. It stays enabled while a request
                                // is busy.
                                OutlinedButton(
                                    onClick = {
                                        pendingVoid.value = null
                                        pendingDelete.value = null
                                    },
                                    modifier = Modifier.weight(1f),
                                ) { Text("取消") }
                            }
                        }
                    }
                }
}

// 重新拉取优惠码列表，结果写入 [view]，失败信息交给 [onError]（与 CouponsScreen 的 reload 相同）。
internal fun reloadCoupons(vm: AppViewModel, busy: MutableState<Boolean>, onError: (String?) -> Unit, view: MutableState<CouponAdminView?>) {
    // busy is set before the request and cleared first in the callback, whatever the result.
    busy.value = true
    vm.couponList { ok, body ->
        busy.value = false
        // On failure the raw response body is handed to onError as the message.
        if (!ok) { onError(body); return@couponList }
        // runCatching turns a malformed body into null instead of throwing, and that null becomes
        // a parse-failure message.
        val j = runCatching { JSONObject(body) }.getOrNull()
        if (j == null) { onError("解析失败"); return@couponList }
        view.value = BackendV6xx.couponAdminView(j)
        // A null error means success, so the caller can clear an earlier load error.
        // doVoidOrDelete maps null to an empty string.
        onError(null)
    }
}

// 作废 / 删除确认后的动作（与 CouponsScreen 内的 doVoidOrDelete 相同，状态由调用方持有）。
internal fun doVoidOrDelete(
    vm: AppViewModel,
    uiState: State<AppUiState>,
    twofa: MutableState<String>,
    notice: MutableState<String>,
    busy: MutableState<Boolean>,
    pendingVoid: MutableState<String?>,
    pendingDelete: MutableState<String?>,
    loadError: MutableState<String>,
    view: MutableState<CouponAdminView?>,
    code: String,
    isVoid: Boolean,
) {
    // With 2FA enabled, a blank or whitespace-only code stops here before any request, and busy is
    // left untouched. Otherwise the code is trimmed before it is sent.
    if (uiState.value.twofaEnabled && twofa.value.isBlank()) { notice.value = "管理员已启用 2FA，请填写动态验证码"; return }
    busy.value = true
    vm.couponVoid(code, isVoid, twofa.value.trim()) { ok, body ->
        busy.value = false
        // The pending ids and the typed code are reset whether or not the call succeeded. The
        // panel therefore closes even on failure, and the user must reopen it to retry.
        pendingVoid.value = null
        pendingDelete.value = null
        twofa.value = ""
        // A failed call shows the server body as the notice and skips the reload, so the list
        // keeps its old contents.
        if (!ok) { notice.value = body; return@couponVoid }
        notice.value = if (isVoid) "优惠码已作废" else "优惠码已删除"
        // The reload sets busy to true again until the list arrives. Its errors go to loadError,
        // while the success notice set just above is kept.
        reloadCoupons(vm, busy, { loadError.value = it.orEmpty() }, view)
    }
}
