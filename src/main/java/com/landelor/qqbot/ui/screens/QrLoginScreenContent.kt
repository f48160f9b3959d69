/*
 * Draws the instruction panel of the QR login screen: an info icon next to a column with a title
 * and the steps for scanning the browser's QR code. When the shared UI state says QR login is off,
 * a warning in the danger colour is added. The panel is called like a function inside a column.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

internal class QrLoginScreenContent(
    private val extra: ExtraColors,
    private val state: State<AppUiState>
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
            // With no content description, screen readers treat the icon as decoration.
            Icon(Icons.Default.Info, contentDescription = null, tint = extra.brandCyan)
            Spacer(Modifier.width(10.dp))
            Column (verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text("在电脑上这样操作", color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.titleMedium)
                Spacer(Modifier.height(6.dp))
                // The text says to open the admin login page in a desktop browser, tap the "App
                // scan login" pill below the login box, aim the viewfinder at the QR code and
                // confirm in the app.
                Text("用电脑浏览器打开后台登录页，点登录框下方的「App 扫码登录」胶囊，页面会显示二维码；再用本页取景框对准二维码，并在 App 内点确认即可。", color = extra.muted, style = AppTextStyles.bodyMedium)
                // Reading state.value here subscribes to it, so toggling qrLoginEnabled shows or
                // hides the warning on recomposition.
                if (!state.value.qrLoginEnabled) {
                    Spacer(Modifier.height(10.dp))
                    Text("管理员已在后台「账号与设置」关闭 App 扫码登录，请联系管理员开启", color = extra.danger, style = AppTextStyles.labelRegular)
                }
            }
        }
    }
}
