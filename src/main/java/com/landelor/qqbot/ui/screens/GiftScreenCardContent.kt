/*
 * Renders the admin grant panel for one group's gift view: a days field, a permanent checkbox and
 * a row of grant, revoke and close buttons. Every input lives in a MutableState holder owned by
 * the caller, so edits made here are visible to the surrounding screen. Each action sets busy,
 * calls vm.giftGrantAdmin, and passes the outcome to handleResult along with the shared view,
 * error and config-draft states and a closure that closes the panel.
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
import androidx.compose.material3.Checkbox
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
import com.landelor.qqbot.giftGrantAdmin
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles

@Composable
internal fun ColumnScope.GiftScreenCardContent(
  view: BackendV6356.GiftView,
  cs: ColorScheme,
  grantDays: MutableState<String>,
  grantPermanent: MutableState<Boolean>,
  vm: AppViewModel,
  busy: MutableState<Boolean>,
  grantOpen: MutableState<Boolean>,
  notice: MutableState<String?>,
  viewState: MutableState<BackendV6356.GiftView?>,
  loadError: MutableState<String?>,
  cfgDraft: MutableState<BackendV6356.GiftCfg?>,
  cfgDraftGroup: MutableState<String>,
) {
  Text("\u7ba1\u7406\u5458\u76f4\u63a5\u5f00\u901a \u00b7 ${view.groupNo}", color = cs.onSurface, style = AppTextStyles.titleMedium)
  Spacer(Modifier.height(8.dp))
  // The keyboard type only hints at digits; any text is stored as typed and is parsed when the
  // grant is sent.
  OutlinedTextField(
    value = grantDays.value,
    onValueChange = { grantDays.value = it },
    modifier = Modifier.fillMaxWidth(),
    label = { Text("\u5f00\u901a\u592a\u9650\uff08\u5929\uff09") },
    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    shape = AppShapes.field,
  )
  Spacer(Modifier.height(4.dp))
  Row(verticalAlignment = Alignment.CenterVertically) {
    Checkbox(checked = grantPermanent.value, onCheckedChange = { grantPermanent.value = it })
    Text("\u6c38\u4e45\u5f00\u901a", color = cs.onSurface, style = AppTextStyles.bodyMedium)
  }
  Spacer(Modifier.height(8.dp))
  Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
    // One weighted modifier is shared by the buttons so they split the row equally, three ways
    // when revoke is shown and two ways otherwise.
    val actBtnMod = Modifier.weight(1f)
    // Non-numeric or empty days fall back to 30, so "7" sends 7 while "" or "abc" sends 30. The
    // days value is sent even when permanent is checked. busy is set before the call, so both
    // action buttons disable on the next recomposition.
    Button(
      onClick = {
        busy.value = true
        vm.giftGrantAdmin(view.groupNo, grantDays.value.toIntOrNull() ?: 30, grantPermanent.value, false) { ok, raw ->
          handleResult(busy, notice, vm, viewState, loadError, cfgDraft, cfgDraftGroup, ok, raw, "\u5df2\u5f00\u901a") { grantOpen.value = false }
        }
      },
      modifier = actBtnMod,
      enabled = !busy.value,
    ) { Text("\u786e\u5b9a\u5f00\u901a") }
    // Revoke is offered only while the current status is active, and it sends zero days with
    // permanent off.
    if (view.currentStatus().active) {
      OutlinedButton(
        onClick = {
          busy.value = true
          // Last flag asks the backend to revoke the grant
          vm.giftGrantAdmin(view.groupNo, 0, false, true) { ok, raw ->
            handleResult(busy, notice, vm, viewState, loadError, cfgDraft, cfgDraftGroup, ok, raw, "\u5df2\u64a4\u9500") { grantOpen.value = false }
          }
        },
        modifier = actBtnMod,
        enabled = !busy.value,
      ) { Text("\u64a4\u9500\u5f00\u901a") }
    }
    // Close stays enabled while busy and only hides the panel; it does not cancel a pending
    // request.
    OutlinedButton(
      onClick = { grantOpen.value = false },
      modifier = actBtnMod,
    ) { Text("\u5173\u95ed") }
  }
}
