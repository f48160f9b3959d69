/*
 * Renders the redeem section of the live-monitor screen: a hint, a field for the LV- card code, a
 * target-group dropdown and a redeem button. Every piece of screen state arrives as a MutableState
 * owned by the caller, so edits made here are seen by the rest of the screen. The button passes
 * those same holders on to redeem.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.LiveOverviewInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// 直播监控兑换区内容
private class LiveScreenRedeemContent(
  private val colors: ExtraColors,
  private val model: AppViewModel,
  private val redeemCode: MutableState<String>,
  private val overview: MutableState<LiveOverviewInfo>,
  private val redeemGroup: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val loading: MutableState<Boolean>,
  private val err: MutableState<String?>,
  private val seatGroup: MutableState<String>,
  private val adminGroup: MutableState<String>,
  private val cfgMin: MutableState<String>,
  private val cfgGrace: MutableState<String>,
  private val cfgReward: MutableState<String>,
) {

  /**
   * Declared as a ColumnScope extension, so it can only be called inside a Column, which stacks
   * the widgets vertically.
   */
  @Composable
  fun ColumnScope.Content() {
    Text("用 LV- 卡密为群开通或续期直播监控", color = colors.muted, style = AppTextStyles.bodyMedium)
    Spacer(Modifier.height(10.dp))
    // Each keystroke goes straight into redeemCode untrimmed, so whitespace-only input is caught
    // only by the isNotBlank check on the button.
    OutlinedTextField(redeemCode.value, { redeemCode.value = it }, Modifier.fillMaxWidth(), shape = AppShapes.field, singleLine = true, label = { Text("LV- 直播卡密") })
    Spacer(Modifier.height(10.dp))
    // Options come from the groups of the most recently loaded overview, and the chosen group is
    // kept in redeemGroup.
    GroupDropdown("目标群", overview.value.groups, redeemGroup.value, { redeemGroup.value = it })
    Spacer(Modifier.height(12.dp))
    // Enabled only while busy is false and both the code and the target group are non-blank. For
    // example, a code of three spaces keeps the button disabled.
    Button(
      {
        redeem(
          model,
          redeemCode,
          redeemGroup,
          busy,
          loading,
          err,
          overview,
          seatGroup,
          adminGroup,
          cfgMin,
          cfgGrace,
          cfgReward,
        )
      },
      Modifier.fillMaxWidth(),
      !busy.value && redeemCode.value.isNotBlank() && redeemGroup.value.isNotBlank(),
    ) { Text("兑换") }
  }
}
