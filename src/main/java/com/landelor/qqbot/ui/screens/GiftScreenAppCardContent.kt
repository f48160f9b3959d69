/*
 * Renders the body of the batch gift-code import card for one group, inside a column supplied by
 * the caller. Both text fields write straight into caller-owned MutableState holders, so the typed
 * codes and note outlive this composable. Pressing import checks the code text, raises busy, and
 * sends the group number, raw text and note to vm.giftCodeImport. That call's callback passes ok
 * and raw to handleResult along with the shared busy, notice, view, error and config-draft states,
 * plus a block that closes and clears the card.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.giftCodeImport
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

/** 礼包页高层组成片段，供 GiftScreen 调用。 */
@Composable
internal fun ColumnScope.GiftImportCardContent(
    view: BackendV6356.GiftView, cs: ColorScheme, extra: ExtraColors,
    importText: MutableState<String>, importNote: MutableState<String>, vm: AppViewModel,
    notice: MutableState<String?>, busy: MutableState<Boolean>, importOpen: MutableState<Boolean>,
    viewState: MutableState<BackendV6356.GiftView?>, loadError: MutableState<String?>,
    cfgDraft: MutableState<BackendV6356.GiftCfg?>, cfgDraftGroup: MutableState<String>,
) {
                    Text(
                        "\u6279\u91cf\u5bfc\u5165\u793c\u5305\u7801 \u00B7 ${view.groupNo}",
                        color = cs.onSurface, style = AppTextStyles.titleMedium
                    )
                    Spacer(Modifier.height(Dp(8f)))
                    Text(
                        "一行一个，同群重复自动跳过，不同群互不影响。",
                        style = AppTextStyles.label, color = extra.muted
                    )
                    Spacer(Modifier.height(Dp(8f)))
                    // Holds the whole pasted text as one string with no splitting here; the raw
                    // value goes unchanged to giftCodeImport.
                    OutlinedTextField(
                        value = importText.value,
                        onValueChange = { value: String -> importText.value = value },
                        modifier = Modifier.fillMaxWidth().heightIn(min = Dp(120f)),
                        label = { Text("粘贴多个礼包码，每行一个", style = AppTextStyles.label) },
                        shape = AppShapes.field
                    )
                    Spacer(Modifier.height(Dp(8f)))
                    // The note is sent even when empty, since the label marks it as optional.
                    OutlinedTextField(
                        value = importNote.value,
                        onValueChange = { value: String -> importNote.value = value },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("备注（可留空）", style = AppTextStyles.label) },
                        shape = AppShapes.field
                    )
                    Spacer(Modifier.height(Dp(10f)))
                    // Both buttons use weight 1f, so they split the row width evenly with an 8 dp
                    // gap.
                    Row(horizontalArrangement = Arrangement.spacedBy(Dp(8f))) {
                        Button(
                            onClick = {
                                if (importText.value.isBlank()) {
                                    notice.value = "请填写礼包码"
                                } else {
                                    // Setting busy before the call disables this button through
                                    // enabled = !busy.value, so repeated taps cannot start a
                                    // second import while one is pending.
                                    busy.value = true
                                    vm.giftCodeImport(view.groupNo, importText.value, importNote.value) { ok: Boolean, raw: String ->
                                        handleResult(busy, notice, vm, viewState, loadError, cfgDraft, cfgDraftGroup, ok, raw, "导入成功") {
                                            // On success: close the import card and clear its inputs
                                            importOpen.value = false
                                            // Clearing both fields means the next time the card
                                            // opens it starts empty.
                                            importText.value = ""
                                            importNote.value = ""
                                        }
                                    }
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = !busy.value
                        ) { Text("导入") }
                        // Cancel only closes the card and leaves importText and importNote as they
                        // are. It is not gated on busy, so it can close the card while an import
                        // is still pending.
                        OutlinedButton(
                            onClick = { importOpen.value = false },
                            modifier = Modifier.weight(1f)
                        ) { Text("取消") }
                    }
}
