/*
 * Shows which account is signed in, explains what switching will keep and clear, and signs out
 * only after a two-step confirmation. Screen data comes from the view model's state stream: busy
 * disables the action buttons and shows spinners, account fills the header and prompt, and error
 * adds a red line at the bottom. A local confirm flag switches between the first-step buttons and
 * the red confirmation panel, and only that panel's button calls vm.switchAccount(). ConfirmBullet
 * draws every icon-and-text line in both the explanation card and the panel.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.switchAccount
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

@Composable
fun SwitchAccountScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Each new state the view model emits recomposes the screen, so account, busy and error on
    // screen follow it without any extra wiring.
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    // Project-specific colors (success, warning, danger, muted, outlineSoft) that the Material
    // color scheme lacks.
    val extra = LocalExtraColors.current

    // 两步式确认：第一次点击展开确认区，第二次真正执行。
    var confirm by remember { mutableStateOf(false) }

    PageScaffold(
        "切换账号",
        onBack,
        subtitle = "安全退出并登录其它账号",
    ) {
        // —— 当前账号卡片 ——
        GradientCard(modifier = Modifier.fillMaxWidth()) {
            // Alpha 0.85 makes this label dimmer than the account name below it.
            Text(
                "当前账号",
                color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.85f),
                style = AppTextStyles.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            // ifBlank also covers whitespace-only values, so both "" and "  " show the
            // not-logged-in text.
            Text(
                state.account.ifBlank { "未登录" },
                color = MaterialTheme.colorScheme.onPrimaryContainer,
                style = AppTextStyles.titleLarge,
            )
        }

        Spacer(Modifier.height(AppDimens.cardGap))

        // —— 说明卡片 ——
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Text(
                "切换账号会发生什么",
                color = cs.onSurface,
                style = AppTextStyles.titleLarge,
            )
            Spacer(Modifier.height(10.dp))
            // Two green checks list what survives the switch and two amber info icons list what is
            // lost; the confirmation panel repeats these same four lines.
            ConfirmBullet(
                icon = Icons.Default.CheckCircle,
                tint = extra.success,
                text = "服务器上的群、机器人与配置全部保留",
            )
            ConfirmBullet(
                icon = Icons.Default.CheckCircle,
                tint = extra.success,
                text = "下次用任意账号登录都不会影响本账号数据",
            )
            ConfirmBullet(
                icon = Icons.Default.Info,
                tint = extra.warning,
                text = "本机登录令牌与账号预填会被清除",
            )
            ConfirmBullet(
                icon = Icons.Default.Info,
                tint = extra.warning,
                text = "未保存的编辑内容将丢失，需要重新输入密码",
            )
        }

        Spacer(Modifier.height(AppDimens.cardGap))

        // While confirm is false nothing has been signed out yet; the first button only reveals
        // the confirmation panel.
        if (!confirm) {
            // Tied to busy so a running operation both blocks entry into the confirmation step and
            // shows the loading state on this button.
            PrimaryActionButton(
                text = "退出当前账号并切换",
                onClick = { confirm = true },
                enabled = !state.busy,
                loading = state.busy,
            )
            Spacer(Modifier.height(AppDimens.itemGap))
            // Leaves the screen through the caller's back callback without touching the view
            // model.
            OutlinedButton(
                onClick = onBack,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                shape = AppShapes.button,
            ) { Text("不了，回去") }
        } else {
            // 二次确认区：红色警示卡 + 最终确认按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(AppShapes.card)
                    .background(
                        Brush.linearGradient(
                            listOf(
                                extra.danger.copy(alpha = 0.16f),
                                extra.warning.copy(alpha = 0.08f),
                            ),
                        ),
                    )
                    .border(1.dp, extra.danger.copy(alpha = 0.3f), AppShapes.card),
                contentAlignment = Alignment.TopStart,
            ) {
                // Decorative circle pushed 26dp right and 30dp up beyond the top-end corner; the
                // outer card clip cuts off the overflow, so only part of it shows.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 26.dp, y = (-30).dp)
                        .size(110.dp)
                        .clip(CircleShape)
                        .background(extra.danger.copy(alpha = 0.08f)),
                )
                Column(modifier = Modifier.padding(18.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // A 46dp tinted circle with the logout icon centered in it.
                        Box(
                            modifier = Modifier
                                .size(46.dp)
                                .clip(CircleShape)
                                .background(extra.danger.copy(alpha = 0.16f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Icons.Default.Logout,
                                null,
                                Modifier.size(24.dp),
                                tint = extra.danger,
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        // Weight 1 gives the text column the row's remaining width, so a long
                        // account name wraps instead of pushing the row wider.
                        Column(Modifier.weight(1f)) {
                            Text(
                                "确认退出当前账号？",
                                color = cs.onSurface,
                                style = AppTextStyles.titleLarge,
                            )
                            Spacer(Modifier.height(4.dp))
                            // Uses state.account directly, so unlike the header card there is no
                            // fallback text when the account is blank.
                            Text(
                                "「${state.account}」将立即退出登录",
                                color = extra.muted,
                                style = AppTextStyles.bodyMedium,
                            )
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // A 1dp-high full-width box serves as the divider line.
                    Box(
                        Modifier.fillMaxWidth().height(1.dp)
                            .background(extra.outlineSoft),
                    )
                    Spacer(Modifier.height(14.dp))
                    ConfirmBullet(
                        icon = Icons.Default.CheckCircle,
                        tint = extra.success,
                        text = "服务器上的群、机器人与配置全部保留",
                    )
                    ConfirmBullet(
                        icon = Icons.Default.CheckCircle,
                        tint = extra.success,
                        text = "下次用任意账号登录都不会影响本账号数据",
                    )
                    ConfirmBullet(
                        icon = Icons.Default.Info,
                        tint = extra.warning,
                        text = "本机登录令牌与账号预填会被清除",
                    )
                    ConfirmBullet(
                        icon = Icons.Default.Info,
                        tint = extra.warning,
                        text = "未保存的编辑内容将丢失，需要重新输入密码",
                    )

                    Spacer(Modifier.height(18.dp))
                    // The only call that signs out; it is disabled while busy, so taps during a
                    // running switch do not start another one. confirm stays true afterwards.
                    Button(
                        onClick = { vm.switchAccount() },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp),
                        enabled = !state.busy,
                        shape = AppShapes.button,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = extra.danger,
                            contentColor = Color.White,
                        ),
                    ) {
                        // While busy the spinner and an 8dp gap appear before the label in the
                        // button's content row.
                        if (state.busy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                            Spacer(Modifier.width(8.dp))
                        }
                        Text("确认退出并切换")
                    }
                    Spacer(Modifier.height(6.dp))
                    // Resetting confirm brings back the first-step buttons without calling the
                    // view model.
                    TextButton(
                        onClick = { confirm = false },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 46.dp),
                    ) { Text("点错了，返回") }
                }
            }
        }

        // Shown under whichever step is visible. state.error is read twice here, and the elvis
        // keeps the Text argument a non-null String without relying on a smart cast.
        if (state.error != null) {
            Spacer(Modifier.height(AppDimens.itemGap))
            Text(
                state.error ?: "",
                color = extra.danger,
                style = AppTextStyles.bodyMedium,
            )
        }
    }
}

/**
 * One bullet row: an 18dp tinted icon, a 10dp gap, then the text.
 */
@Composable
private fun ConfirmBullet(
    icon: ImageVector,
    tint: Color,
    text: String,
) {
    // Callers place bullets back to back with no spacers, so this 6dp vertical padding gives them
    // 12dp between consecutive icons.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description marks the icon as decorative; the text beside it carries the
        // meaning.
        Icon(icon, null, Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives the text the width left after the icon, so long lines wrap inside the
        // row.
        Text(
            text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = AppTextStyles.bodyMedium,
        )
    }
}
