/*
 * Account screens for email sign-up and for finishing a login from an authorization ticket, plus
 * the form rules they share. RegisterScreen keeps each field in a remembered MutableState and
 * passes those holders, with the collected view-model state, to RegisterScreenColumnContent, which
 * is invoked on the card's column scope. As a result, edits land in holders that this screen also
 * reads. registerScreenValidate checks the holders in a fixed order and returns only the first
 * message. On both screens a local message, when set, is shown instead of the view model's error.
 * QQLoginScreen picks one of three cards from the ticket and the resume flag, and a mode value
 * chooses between binding an existing account and registering a new one.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.RemoteAvatar
import com.landelor.qqbot.ui.components.SelectableChip
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 账号：3-20 位字母、数字或下划线。 */
internal val UserRegex = Regex("^[A-Za-z0-9_]{3,20}$")

/** 注册表单校验：返回首个错误，全部通过为 null。需要邮箱验证时邮箱与验证码必填。 */
internal fun registerScreenValidate(
    userDelegate: MutableState<String>,
    passDelegate: MutableState<String>,
    confirmDelegate: MutableState<String>,
    stateDelegate: State<AppUiState>,
    emailDelegate: MutableState<String>,
    codeDelegate: MutableState<String>,
): String? {
    // The verification requirement is read from the current view-model state, so the same input
    // can pass or fail depending on that setting.
    val verify = stateDelegate.value.requireEmailVerify
    val email = emailDelegate.value.trim()
    return when {
        // Rules run in order and only the first failure is reported. For example, username "ab"
        // with a 5-character password yields the username message, not the password one. The
        // username is trimmed before matching, so " abc " passes.
        !UserRegex.matches(userDelegate.value.trim()) -> "用户名需为 3-20 位字母、数字或下划线"
        // Length counts the untrimmed password, and the confirmation must equal it exactly,
        // surrounding spaces included.
        passDelegate.value.length < 8 -> "密码至少 8 位"
        passDelegate.value != confirmDelegate.value -> "两次输入的密码不一致"
        verify && email.isBlank() -> "请填写邮箱"
        // A typed email is checked against SmsEmailRegex even when verification is off. A blank
        // email is an error only when verification is required.
        email.isNotBlank() && !SmsEmailRegex.matches(email) -> "邮箱格式不正确"
        // The code is required only under verification, and its content is not checked here.
        verify && codeDelegate.value.isBlank() -> "请填写邮箱验证码"
        else -> null
    }
}

/** 邮箱注册页；注册成功后返回登录页（用户名已预填）。 */
@Composable
fun RegisterScreen(vm: AppViewModel, onBack: () -> Unit, onSmsRegister: () -> Unit) {
    val stateDelegate = vm.state.collectAsState()
    val state by stateDelegate
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val user = remember { mutableStateOf("") }
    val nick = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val formError = remember { mutableStateOf<String?>(null) }
    val inviteCode = remember { mutableStateOf("") }
    // 只在 registerSuccess 由 false 变 true 时返回，避免上次注册成功的状态让本页一进入就关闭
    var seenSuccess by remember { mutableStateOf(state.registerSuccess) }
    // Keyed on registerSuccess, the effect reruns on each change. Because seenSuccess is updated
    // after the check, a later false-then-true sequence calls onBack again, but only once per
    // rise.
    LaunchedEffect(state.registerSuccess) {
        if (state.registerSuccess && !seenSuccess) onBack()
        seenSuccess = state.registerSuccess
    }

    PageScaffold(title = "注册账号", onBack = onBack, subtitle = "用户名 + 邮箱验证") {
        AppCard(Modifier.fillMaxWidth()) {
            // The closed-registration notice is placed above the form, and the form below it still
            // renders.
            if (!state.allowRegister) {
                Text("站点暂未开放注册", color = extra.danger, style = AppTextStyles.bodyMedium)
                Spacer(Modifier.height(AppDimens.itemGap))
            }
            // The trailing (this) invokes the content class with the card's ColumnScope, so its
            // children lay out inside the card column.
            RegisterScreenColumnContent(stateDelegate, vm, user, nick, pass, confirm, email, code, formError, inviteCode)(this)
        }
        // The local validation message takes precedence over the view model's error, and the line
        // is hidden when both are null or blank.
        val shownError = formError.value ?: state.error
        if (!shownError.isNullOrBlank()) {
            Spacer(Modifier.height(AppDimens.itemGap))
            Text(shownError, color = extra.danger, style = AppTextStyles.bodyMedium)
        }
        // The phone sign-up link appears only when state allows it. clickable comes before
        // padding, so the 8 dp around the text is tappable too.
        if (state.smsAllowRegister) {
            Spacer(Modifier.height(AppDimens.cardGap))
            Text(
                "使用手机号注册",
                modifier = Modifier.clickable { onSmsRegister() }.padding(8.dp),
                color = cs.primary,
                style = AppTextStyles.bodyMedium,
            )
        }
    }
}

/**
 * QQ 登录页：收到 QQ 授权票据后选择「绑定已有账号」或「注册新账号」；本机还留着上次未完成的授权时
 * 可继续。[onClose] 放弃并返回。
 */
@Composable
fun QQLoginScreen(vm: AppViewModel, onClose: () -> Unit) {
    val stateDelegate = vm.state.collectAsState()
    val state by stateDelegate
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Mode 0 binds an existing account and mode 1 registers a new one, starting at 0.
    val mode = remember { mutableStateOf(0) }
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val inv = remember { mutableStateOf("") }
    // A ticket whose ticket string is blank counts as no ticket, so the screen falls through to
    // the resume or waiting card.
    val ticket = state.qqTicket?.takeIf { it.ticket.isNotBlank() }

    PageScaffold(title = "QQ 登录", onBack = onClose, subtitle = "绑定已有账号或注册新账号") {
        // Exactly one card is shown: the ticket card first, then a resumable earlier
        // authorization, then the waiting message.
        if (ticket != null) {
            AppCard(Modifier.fillMaxWidth()) {
                Row {
                    RemoteAvatar(ticket.avatar, ticket.nickname, size = 44.dp)
                    Spacer(Modifier.padding(6.dp))
                    androidx.compose.foundation.layout.Column {
                        Text("QQ 授权成功：" + ticket.nickname, color = cs.onSurface, style = AppTextStyles.titleMedium)
                        if (ticket.openidMasked.isNotBlank()) {
                            Text("OpenID " + ticket.openidMasked, color = extra.muted, style = AppTextStyles.labelRegular)
                        }
                    }
                }
                Spacer(Modifier.height(AppDimens.itemGap))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Switching mode also clears err, so a message from the other form does not
                    // linger.
                    SelectableChip("绑定已有账号", mode.value == 0, { mode.value = 0; err.value = null })
                    // The register chip is shown only when qqConnectAllowRegister is true.
                    if (state.qqConnectAllowRegister) {
                        SelectableChip("注册新账号", mode.value == 1, { mode.value = 1; err.value = null })
                    }
                }
                Spacer(Modifier.height(AppDimens.itemGap))
                // QQLoginCard receives the screen-level field holders and mode, so values typed in
                // one mode are still there after switching.
                QQLoginCard(vm, extra, mode, user, pass, err, stateDelegate, name, email, code, inv)
            }
        } else if (state.qqCanResume) {
            AppCard(Modifier.fillMaxWidth()) { QQLoginLastAuthContent(cs, extra, vm, stateDelegate) }
        } else {
            AppCard(Modifier.fillMaxWidth()) {
                Text("尚未收到 QQ 授权", color = cs.onSurface, style = AppTextStyles.titleMedium)
                Spacer(Modifier.height(6.dp))
                Text(
                    if (state.qqConnectEnabled) "请在 QQ 授权页完成授权后返回本应用。" else "管理员尚未开启 QQ 登录",
                    color = extra.muted,
                    style = AppTextStyles.bodyMedium,
                )
            }
        }
        // As in RegisterScreen, the local err wins over the view model's error.
        val shownError = err.value ?: state.error
        if (!shownError.isNullOrBlank()) {
            Spacer(Modifier.height(AppDimens.itemGap))
            Text(shownError, color = extra.danger, style = AppTextStyles.bodyMedium)
        }
        // Any non-blank debug text from state is shown in muted type below the error.
        if (state.qqDebug.isNotBlank()) {
            Spacer(Modifier.height(AppDimens.itemGap))
            Text(state.qqDebug, color = extra.muted, style = AppTextStyles.labelRegular)
        }
    }
}
