/*
 * Builds the card body shown when an earlier QQ authorization was left unfinished: a title, an
 * explanation, then two actions stacked in the caller's column. The primary button calls
 * vm.qqResumeLastAuth and shows loading from the current AppUiState, while the outlined button
 * calls vm.qqClearTicket. The function keeps no state of its own; everything comes from the view
 * model and the passed State.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.qqResumeLastAuth
import com.landelor.qqbot.qqClearTicket
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// QQ 登录页卡片内容：上次 QQ 授权未完成时的提示与操作
@Composable
internal fun ColumnScope.QQLoginLastAuthContent(
    cs: ColorScheme,
    extra: ExtraColors,
    vm: AppViewModel,
    stateDelegate: State<AppUiState>,
) {
    Text(
        text = "上次 QQ 授权未完成",
        color = cs.onSurface,
        style = AppTextStyles.titleMedium
    )
    // A fixed 6dp gap keeps the explanation close to its title, while the shared AppDimens gaps
    // separate the larger blocks.
    Spacer(Modifier.height(6.dp))
    Text(
        text = "本机还保留着上次的授权结果，点下方按钮即可重新进入「绑定已有账号 / 注册新账号」。",
        color = extra.muted,
        style = AppTextStyles.bodyMedium
    )
    Spacer(Modifier.height(AppDimens.cardGap))
    // Reading stateDelegate.value during composition subscribes this content, so loading follows
    // qqAppBusy whenever the state changes.
    PrimaryActionButton(
        text = "继续上次授权",
        onClick = { vm.qqResumeLastAuth() },
        loading = stateDelegate.value.qqAppBusy
    )
    Spacer(Modifier.height(AppDimens.innerGap))
    // The button fills the column width and is at least 44dp tall.
    OutlinedButton(
        onClick = { vm.qqClearTicket() },
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp),
        shape = AppShapes.button,
        content = { Text("放弃上次授权") }
    )
}
