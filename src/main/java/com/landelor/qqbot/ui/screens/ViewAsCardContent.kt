/*
 * Renders one row of an inline preview card: a round avatar with the user's first character, the
 * name with account and enabled state, and a button that enters a read-only preview as that user.
 * The busy, err and active states come from the caller and are shared with refreshViewAs. A click
 * sets busy and clears err, then calls vm.viewasEnter. Its callback clears busy, and then either
 * reloads the preview status into active or stores the failure message in err.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.viewasEnter
import com.landelor.qqbot.viewasStatus
import com.landelor.qqbot.data.BackendV564
import com.landelor.qqbot.data.ViewAsInfo
import com.landelor.qqbot.data.ViewAsUser
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors
import org.json.JSONObject

/**
 * 单个内联预览卡的内容（Row）。
 */
private class ViewAsCardContent(
    private val vm: AppViewModel,
    private val user: ViewAsUser,
    private val scheme: ColorScheme,
    private val extra: ExtraColors,
    private val busy: MutableState<Boolean>,
    private val err: MutableState<String?>,
    private val active: MutableState<ViewAsInfo?>
) {
    /**
     * As a ColumnScope extension, this can only be invoked where a Column's scope is the receiver,
     * so the row is laid out as a child of that column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center
            ) {
                // take(1) yields an empty string for an empty displayName, leaving the avatar
                // circle blank instead of throwing.
                Text(text = user.displayName.take(1), color = MaterialTheme.colorScheme.primary, style = AppTextStyles.titleMedium)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all remaining width, which keeps the button pinned
            // at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = user.displayName, color = scheme.onSurface, style = AppTextStyles.titleMedium)
                Spacer(Modifier.height(2.dp))
                Text(
                    text = "账号 ${user.user} · ${if (user.enabled) "已启用" else "已停用"}",
                    color = extra.muted, style = AppTextStyles.labelRegular
                )
            }
            // Keyed on vm and user, so the click lambda is rebuilt only when either changes.
            val onClick = remember(vm, user) {
                {
                    // Setting busy before the request disables the button until the callback runs,
                    // so a second click cannot start a duplicate enter.
                    busy.value = true; err.value = null
                    vm.viewasEnter(user.id) { ok, msg ->
                        busy.value = false
                        // The toast is shown right after refreshViewAs is started, without waiting
                        // for the status reply.
                        if (ok) { refreshViewAs(vm, active, err); vm.showToast("已进入只读预览：${user.displayName}") }
                        else { err.value = msg }
                    }
                }
            }
            // Disabled users can never be previewed, and no row can be clicked while a request
            // from this busy state is pending.
            Button(
                onClick = onClick,
                enabled = !busy.value && user.enabled,
                shape = AppShapes.button
            ) { ViewAsButtonLabel() }
        }
    }
}

@Composable
private fun ViewAsButtonLabel() = Text("预览")

/** 进入预览后重新读取当前预览状态；失败信息写入 [err]。 */
private fun refreshViewAs(vm: AppViewModel, active: MutableState<ViewAsInfo?>, err: MutableState<String?>) =
    vm.viewasStatus { ok, msg -> if (ok) active.value = BackendV564.viewAs(JSONObject(msg)) else err.value = msg }
