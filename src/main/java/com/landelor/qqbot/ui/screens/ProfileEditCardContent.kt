/*
 * Renders the profile-editing controls: QQ unbinding behind a two-step confirmation, and three
 * ways to set the avatar. The content picker stores its result in pickedUri, and a LaunchedEffect
 * keyed on that value calls loadPickedImage with the view model, context and cropSource. The
 * avatar buttons write straight into the shared avatar state, while unbinding goes through
 * vm.qqUnbind and is gated by the busy flag in state. Content extends ColumnScope, so it must be
 * called inside a Column.
 */
package com.landelor.qqbot.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.qqUnbind
import com.landelor.qqbot.data.MeInfo
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

// ════════════════════════════════════════════
//  编辑资料 —— 绑定 / 解绑 / 头像
// ════════════════════════════════════════════
internal class ProfileEditCardContent(
    private val vm: AppViewModel,
    private val me: MeInfo,
    private val cs: ColorScheme,
    private val extra: ExtraColors,
    private val cropSource: MutableState<Bitmap?>,
    private val state: State<AppUiState>,
    private val avatar: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        val context = LocalContext.current
        // Kept across recompositions so the picker callback and the effect below see the same
        // holder; it starts as null.
        val pickedUri = remember { mutableStateOf<Uri?>(null) }
        // GetContent returns null when the user cancels, so pickedUri can go back to null.
        val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            pickedUri.value = uri
        }
        // Because the effect is keyed on the URI, picking a different image cancels any running
        // load and starts a new one. It also runs once on first composition, while the URI is
        // still null.
        LaunchedEffect(pickedUri.value) { loadPickedImage(vm, pickedUri, context, cropSource) }

        // The unbind section appears only for a bound account; the avatar controls below always
        // appear.
        if (me.qqBound) {
            // This flag is remembered only inside this branch, so after the account becomes
            // unbound it is dropped and starts over at false.
            val confirmUnbind = remember { mutableStateOf(false) }
            Text(
                "已绑定 QQ 账号" + if (me.qqNickname.isNotBlank()) "（${me.qqNickname}）" else "",
                color = cs.onSurface, style = AppTextStyles.bodyMedium,
            )
            Spacer(Modifier.height(8.dp))
            // The first tap only opens the warning panel; nothing is unbound until the confirm
            // button is pressed.
            if (!confirmUnbind.value) {
                OutlinedButton(
                    { confirmUnbind.value = true },
                    Modifier.fillMaxWidth(), shape = AppShapes.button,
                ) { Text("解除当前 QQ 账号绑定") }
            } else {
                Box(
                    Modifier.fillMaxWidth().clip(AppShapes.cardSmall)
                        .background(extra.warning.copy(alpha = 0.12f)).padding(14.dp),
                ) {
                    Column {
                        Text(
                            "解除绑定后，下次用 QQ 登录会重新进入「绑定已有账号 / 注册新账号」。" +
                                    "当前账号密码登录不受影响。",
                            color = cs.onSurface, style = AppTextStyles.bodyMedium,
                        )
                        Spacer(Modifier.height(12.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            OutlinedButton(
                                { confirmUnbind.value = false }, Modifier.weight(1f),
                                shape = AppShapes.button,
                            ) { Text("取消") }
                            // The panel closes as soon as the call is made, without waiting for
                            // its outcome. While state reports busy, the button is disabled, which
                            // blocks repeat taps during a running request.
                            Button(
                                { vm.qqUnbind(); confirmUnbind.value = false },
                                Modifier.weight(1f), shape = AppShapes.button,
                                enabled = !state.value.busy,
                            ) { Text("确认解除") }
                        }
                    }
                }
            }
            Spacer(Modifier.height(8.dp))
        }

        Button(
            { pickImage.launch("image/*") },
            Modifier.fillMaxWidth(), shape = AppShapes.button,
        ) { Text("从相册选择头像") }
        Spacer(Modifier.height(8.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // With a blank qqAvatar the button is disabled, so a blank value is never copied into
            // avatar from here.
            val hasAvatar = me.qqAvatar.isNotBlank()
            FilledTonalButton(
                { avatar.value = me.qqAvatar },
                Modifier.weight(1f), shape = AppShapes.button, enabled = hasAvatar,
            ) { Text("使用我的 QQ 头像") }
            // Writes an empty string into the shared avatar state; this button is always enabled.
            OutlinedButton(
                onClick = { avatar.value = "" },
                modifier = Modifier.weight(1f), shape = AppShapes.button,
            ) { Text("清除头像") }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            "从相册选图后可拖动 / 缩放裁剪，确认后压缩保存；头像会实时同步到所有页面。",
            color = extra.muted, style = AppTextStyles.labelRegular,
        )
    }
}
