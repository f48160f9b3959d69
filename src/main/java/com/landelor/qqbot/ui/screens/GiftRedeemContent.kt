/*
 * Renders the card where a user types a redeem code for the gift currently shown and submits it.
 * The class holds no state of its own; it reads and writes MutableState cells passed in by the
 * caller, so the busy flag, notice, open flag, loaded view and config draft are shared with the
 * rest of the screen. A redeem click checks the code, sets busy, calls vm.giftRedeem with the
 * group number and code, and hands the outcome to handleResult. Cancel only closes the card.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.giftRedeem
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles

/**
 * Redeem card of GiftScreen: code field plus redeem and cancel buttons.
 */
internal class GiftRedeemContent(
    private val cs: ColorScheme,
    private val redeemCode: MutableState<String>,
    private val vm: AppViewModel,
    private val giftView: BackendV6356.GiftView,
    private val notice: MutableState<String?>,
    private val busy: MutableState<Boolean>,
    private val redeemOpen: MutableState<Boolean>,
    private val viewState: MutableState<BackendV6356.GiftView?>,
    private val loadError: MutableState<String?>,
    private val cfgDraft: MutableState<BackendV6356.GiftCfg?>,
    private val cfgDraftGroup: MutableState<String>,
) {
    @Composable
    operator fun invoke(column: ColumnScope) {
        // Content is emitted in a fixed order: title, code field, then a row holding the two
        // buttons.
        Text("兑换进群礼包授权", color = cs.onSurface, style = AppTextStyles.titleMedium)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = redeemCode.value,
            onValueChange = { redeemCode.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { giftCodeLabel() },
            shape = AppShapes.field
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keyed on vm and giftView so the group number sent is the current one. The lambda
            // reads redeemCode.value when clicked rather than a captured copy, so it is never
            // stale between recompositions.
            val onClick: () -> Unit = remember(vm, giftView) {
                {
                    // A blank code, whether empty or whitespace only, never reaches the backend;
                    // the user sees a notice and busy is left unchanged.
                    if (redeemCode.value.isBlank()) {
                        notice.value = "请填写卡密"
                    } else {
                        // Busy is set before the call, so the redeem button below, enabled only
                        // while busy is false, cannot be clicked again during the request.
                        busy.value = true
                        // The callback passes ok and raw, plus all shared states, to handleResult,
                        // along with a block that closes the card and clears the code.
                        vm.giftRedeem(giftView.groupNo, redeemCode.value) { ok, raw ->
                            handleResult(
                                busy, notice, vm, viewState, loadError, cfgDraft, cfgDraftGroup,
                                ok, raw, "兑换成功"
                            ) {
                                redeemOpen.value = false
                                redeemCode.value = ""
                            }
                        }
                    }
                }
            }
            // Each button takes weight 1f inside the Row, so the two split the width equally.
            Button(onClick, Modifier.weight(1f), enabled = !busy.value) { giftRedeemLabel() }
            // Cancel stays enabled while busy and only closes the card; the typed code remains in
            // redeemCode and shows again when the card reopens.
            OutlinedButton({ redeemOpen.value = false }, Modifier.weight(1f)) { giftCancelLabel() }
        }
    }
}

/**
 * Each label helper emits a single Text, which the field or button places in its label or content
 * slot.
 */
@Composable
private fun giftCodeLabel() = Text("卡密")

@Composable
private fun giftRedeemLabel() = Text("兑换")

@Composable
private fun giftCancelLabel() = Text("取消")
