/*
 * Lays out the body of a card that explains what switching accounts does: a heading row with an
 * info icon, four label/value rows, and a muted closing note. The Material scheme colours the icon
 * and heading, and the extra palette colours the note, so the body follows whatever theme the
 * caller passes in. It emits into the caller's ColumnScope, so its children stack vertically.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.ui.components.InfoRow
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

private class SwitchAccountCardContent(
    private val extra: ExtraColors,
    private val scheme: ColorScheme
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // contentDescription is null, so accessibility services skip the icon and rely on the
            // heading text beside it.
            Icon(
                Icons.Default.Info,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = scheme.primary
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "切换账号会发生什么",
                style = AppTextStyles.titleMedium,
                color = scheme.onSurface
            )
        }
        Spacer(Modifier.height(10.dp))
        // The rows say that the local token is cleared, the prefilled account is emptied, the
        // password is never stored on the device, and server-side groups and config are kept.
        InfoRow("当前登录态", "安全退出并清除本机令牌")
        InfoRow("账号预填", "清空，登录页需重新输入账号")
        InfoRow("密码", "本机从不保存，需重新输入")
        InfoRow("服务器数据", "不受影响，群与配置全部保留")
        Spacer(Modifier.height(8.dp))
        // The note says that after logging out the user can sign in with another account, use QQ
        // quick login, or register.
        Text(
            "退出后可在登录页用其它账号密码登录，也可使用 QQ 快捷登录或注册新账号。",
            style = AppTextStyles.bodyMedium,
            color = extra.muted
        )
    }
}
