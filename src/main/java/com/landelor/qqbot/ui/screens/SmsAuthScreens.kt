/*
 * Provides the Compose UI for phone sign-in, phone-plus-email registration, and binding or
 * unbinding a phone on an existing account, all driven by a shared AppViewModel. Each screen keeps
 * its form fields in remembered local state and validates them when a button is tapped. Only after
 * that check passes does it call a view-model action. Results come back through vm.state, whose
 * smsBusy, smsSending, smsLastSend and error fields decide which buttons are enabled, whether the
 * delivery note shows, and which error line appears. Before each send-code request a remembered
 * 60-second countdown starts, and a lambda that resets it is passed along with the request. A
 * local form error always hides the view-model error while it is set.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.smsSendCode
import com.landelor.qqbot.smsRegSendEmailCode
import com.landelor.qqbot.smsLogin
import com.landelor.qqbot.smsRegister
import com.landelor.qqbot.smsBindSendCode
import com.landelor.qqbot.smsBind
import com.landelor.qqbot.smsUnbind
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.data.SmsSendMeta
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.StatusChip
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.text.Regex

/**
 * Account names must be 3 to 20 ASCII letters, digits or underscores. The anchors force the whole
 * string to match, so "user_01" passes while "ab" and "a b c" fail.
 */
private val SmsUserRegex = Regex("^[A-Za-z0-9_]{3,20}$")
internal val SmsEmailRegex = Regex("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$")

/**
 * 短信验证码发送后的防重发倒计时，返回 (剩余秒数, 开始, 取消)。
 */
@Composable
private fun rememberSmsCountdown(): Triple<Int, () -> Unit, () -> Unit> {
    // Seconds left on the countdown. Zero means idle, and the callers use that value to re-enable
    // their send buttons.
    val seconds = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // Handle of the running countdown coroutine, non-null while a countdown is in progress. start
    // checks it, so repeated taps cannot launch a second loop that would make the seconds jump.
    val job = remember { mutableStateOf<Job?>(null) }
    val start = {
        if (job.value == null) {
            // Publishes 60, 59, … 1 with a one-second pause after each value. The caller therefore
            // shows "60s" at once and returns to 0 about 60 seconds later. Clearing job at the end
            // lets the next start run.
            job.value = scope.launch {
                for (left in 60 downTo 1) {
                    seconds.value = left
                    delay(1_000)
                }
                seconds.value = 0
                job.value = null
            }
        }
    }
    // Stops the loop and zeroes the counter at once, so the caller's button re-enables without
    // waiting out the remaining seconds. When nothing is running, only the reset to zero has any
    // effect.
    val cancel = {
        job.value?.cancel()
        job.value = null
        seconds.value = 0
    }
    // Cancels the loop when the caller leaves composition, so no coroutine keeps writing to state
    // that is no longer on screen.
    DisposableEffect(Unit) { onDispose { job.value?.cancel() } }
    // Returns the current seconds value, not the state holder. Because it is read here during
    // composition, each tick recomposes the caller, and the destructured number stays current.
    return Triple(seconds.value, start, cancel)
}

/**
 * 短信发送状态说明：发送中显示进度，成功后显示通道耗时、返回码与验证码有效期。
 */
@Composable
private fun SmsDeliveryNote(meta: SmsSendMeta, sending: Boolean) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    AppCard(Modifier.fillMaxWidth()) {
        // The in-flight branch takes precedence. While sending is true, the previous result is
        // hidden even if it was ok.
        if (sending) {
            Text("正在提交到短信通道…", color = cs.primary, style = AppTextStyles.bodyMedium)
            Spacer(Modifier.height(4.dp))
            Text(
                "已开始 60 秒重发倒计时；若提交失败会自动取消，可立即重试。",
                color = extra.muted,
                style = AppTextStyles.labelRegular,
            )
        } else if (meta.ok) {
            // Only a successful meta gets details. When neither sending nor ok, the card renders
            // empty, so callers only invoke this under smsSending || smsLastSend.ok.
            Text(
                "短信已提交 · 通道 ${meta.elapsedMs}ms",
                color = extra.success,
                style = AppTextStyles.bodyMedium,
            )
            Spacer(Modifier.height(4.dp))
            // A blank gateway code is shown as "-" instead of a gap. For example, an empty code
            // with ttlMinutes 5 reads "返回码 - · 验证码 5 分钟内有效".
            Text(
                "短信宝返回码 ${meta.gatewayCode.ifBlank { "-" }} · 验证码 ${meta.ttlMinutes} 分钟内有效",
                color = extra.muted,
                style = AppTextStyles.labelRegular,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "通道耗时只代表「服务器已把短信交给短信宝」。如果 1 分钟后仍未收到，通常不是网络慢，而是短信内容未与短信宝报备模板逐字匹配，被放进排队队列；也可能是手机拦截或同号码短时限流。",
                color = cs.onSurfaceVariant,
                style = AppTextStyles.labelRegular,
            )
        }
    }
}

/** 收不到短信的排查说明，可展开查看。 */
@Composable
private fun SmsHelpCard() {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Collapsed by default. The flag belongs to this card instance, so it resets whenever the card
    // leaves and re-enters composition.
    var expanded by remember { mutableStateOf(false) }
    AppCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("收不到验证码？", modifier = Modifier.weight(1f), color = cs.onSurface, style = AppTextStyles.titleMedium)
            // The label text itself is the toggle, flipping expanded on every tap and switching
            // between "收起" and "查看原因".
            Text(
                if (expanded) "收起" else "查看原因",
                modifier = Modifier.clickable { expanded = !expanded }.padding(6.dp),
                color = cs.primary,
                style = AppTextStyles.bodyMedium,
            )
        }
        if (expanded) {
            Spacer(Modifier.height(8.dp))
            // Each hint is followed by its own 6dp spacer, so the last hint also leaves a gap at
            // the card's bottom edge.
            listOf(
                "① 先看上方「通道耗时」：100~300ms 属正常，说明服务器与短信宝之间不慢。",
                "② 检查短信是否被手机拦截、骚扰标记，或同一号码短时间内重复收取被运营商限流；可换号或隔几分钟再试。",
            ).forEach {
                Text(it, color = extra.muted, style = AppTextStyles.labelRegular)
                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/**
 * 短信登录页（手机号 + 验证码）。
 */
@Composable
fun SmsLoginScreen(vm: AppViewModel, onBack: () -> Unit, onSwitchToRegister: () -> Unit) {
    // Collected view-model state feeds smsBusy, smsSending, smsLastSend and error below, and each
    // emission recomposes the screen.
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Form fields live only in this composition and start empty each time the screen is entered.
    val mobile = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // Local validation message, rewritten on each tap. A null value lets state.error show through
    // in the error line.
    val formError = remember { mutableStateOf<String?>(null) }
    // A single countdown guards this screen's send-code button.
    val (cd, startCd, cancelCd) = rememberSmsCountdown()
    // Clears an error left in shared state by a previous screen, once when the screen first
    // composes.
    LaunchedEffect(Unit) { vm.clearError() }

    PageScaffold(title = "短信登录", onBack = onBack, subtitle = "手机号 + 验证码") {
        AppCard(Modifier.fillMaxWidth()) {
            // Keeps digits only, and rejects the whole edit if it would exceed 11 digits. Pasting
            // "138 0013 8000" stores 13800138000, while a 12-digit paste leaves the previous value
            // unchanged rather than truncating it.
            OutlinedTextField(
                value = mobile.value,
                onValueChange = { input ->
                    val digits = input.filter { ch -> ch.isDigit() }
                    if (digits.length <= 11) mobile.value = digits
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = AppShapes.field,
            )
            Spacer(Modifier.height(AppDimens.itemGap))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Accepts any typed text. The only check on the code is the blank test when
                // logging in.
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("短信验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.width(AppDimens.innerGap))
                // Validates only the phone length. The countdown starts before the request, so the
                // button disables on this very tap. The trailing lambda lets the view model reset
                // the countdown early. The button stays disabled while counting or while smsBusy,
                // and its label shows the remaining seconds, such as "42s".
                Button(
                    onClick = {
                        formError.value = if (mobile.value.length != 11) "请输入 11 位手机号" else null
                        if (formError.value == null) {
                            startCd()
                            // "smslogin" is passed as-is; the register screen passes "smsreg" to
                            // the same call.
                            vm.smsSendCode("smslogin", mobile.value) { cancelCd() }
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = cd == 0 && !state.smsBusy,
                    shape = AppShapes.button,
                ) { Text(if (cd > 0) "${cd}s" else "下发验证码") }
            }
            Spacer(Modifier.height(AppDimens.itemGap))
            // Checks the phone length first, then the code, and shows the first failure without
            // sending anything. Both values reach smsLogin untrimmed.
            PrimaryActionButton(
                text = "登录",
                onClick = {
                    formError.value = when {
                        mobile.value.length != 11 -> "请输入 11 位手机号"
                        code.value.isBlank() -> "请填写验证码"
                        else -> null
                    }
                    if (formError.value == null) vm.smsLogin(mobile.value, code.value)
                },
                loading = state.smsBusy,
            )
        }

        // The delivery note appears while a send is in flight or after a successful one. It
        // disappears when smsLastSend.ok is false and nothing is sending.
        if (state.smsSending || state.smsLastSend.ok) {
            Spacer(Modifier.height(AppDimens.itemGap))
            SmsDeliveryNote(state.smsLastSend, state.smsSending)
        }

        // A local form error hides the view-model error. With formError null and state.error "x",
        // "x" is shown. A tap that fails validation replaces it until a later tap validates
        // cleanly.
        val shownError = formError.value ?: state.error
        if (!shownError.isNullOrBlank()) {
            Spacer(Modifier.height(AppDimens.itemGap))
            Text(shownError, color = extra.danger, style = AppTextStyles.bodyMedium)
        }

        Spacer(Modifier.height(AppDimens.cardGap))
        SmsHelpCard()
        Spacer(Modifier.height(AppDimens.cardGap))

        // Switches to registration through the callback. The phone and code typed here are not
        // passed along.
        Text(
            "没有账号？去手机号注册",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable { onSwitchToRegister() }
                .padding(8.dp),
            color = cs.primary,
            style = AppTextStyles.bodyMedium,
        )
        Spacer(Modifier.height(AppDimens.innerGap))
        // Returns to password login by calling onBack, the same callback given to PageScaffold.
        Text(
            "使用账号密码登录",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .clickable { onBack() }
                .padding(8.dp),
            color = extra.muted,
            style = AppTextStyles.bodyMedium,
        )
    }
}

/**
 * Registration form that needs a verified phone, a verified email and account details. Everything
 * is sent in one smsRegister call once local validation passes.
 */
@Composable
fun SmsRegisterScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // Each field is remembered separately and starts empty. The nickname and invite code are never
    // validated and are sent exactly as typed.
    val mobile = remember { mutableStateOf("") }
    val smsCode = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val emailCode = remember { mutableStateOf("") }
    val user = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val inviteCode = remember { mutableStateOf("") }
    val formError = remember { mutableStateOf<String?>(null) }

    // 返回首个表单错误，全部通过时为 null
    fun validate(): String? = when {
        // Rules run in this order and only the first failure is returned. With a valid phone and a
        // blank SMS code, the result is the SMS-code message even if the email is also blank.
        mobile.value.length != 11 -> "请输入 11 位手机号"
        smsCode.value.isBlank() -> "请填写短信验证码"
        email.value.isBlank() -> "请填写邮箱"
        // The email is trimmed for the format check and again when sent, so surrounding spaces are
        // tolerated.
        !SmsEmailRegex.matches(email.value.trim()) -> "邮箱格式不正确"
        emailCode.value.isBlank() -> "请填写邮箱验证码"
        // The account is trimmed before matching, so " bob_1 " passes and is registered as
        // "bob_1".
        !SmsUserRegex.matches(user.value.trim()) -> "账号需为 3-20 位字母、数字或下划线"
        // Password length counts every character, including spaces, and the password is sent
        // untrimmed; a 7-character password fails.
        pass.value.length < 8 -> "密码至少 8 位"
        else -> null
    }

    // Phone and email codes get independent 60-second countdowns, so sending one does not block
    // the other. Both buttons still share the smsBusy gate.
    val (smsCd, startSmsCd, cancelSmsCd) = rememberSmsCountdown()
    val (emailCd, startEmailCd, cancelEmailCd) = rememberSmsCountdown()
    LaunchedEffect(Unit) { vm.clearError() }

    PageScaffold(title = "手机号注册", onBack = onBack,
        content = {
            AppCard(Modifier.fillMaxWidth()) {
                Text("注册新账号", color = cs.onSurface, style = AppTextStyles.titleMedium)
                Spacer(Modifier.height(AppDimens.innerGap))
                Text("需要同时验证手机号与邮箱。", color = extra.muted, style = AppTextStyles.bodyMedium)
                // Only a warning. The form below is still rendered, and its buttons are not gated
                // by smsEnabled.
                if (!state.smsEnabled) {
                    Spacer(Modifier.height(AppDimens.innerGap))
                    Text("管理员尚未开启短信登录", color = extra.danger, style = AppTextStyles.bodyMedium)
                }
            }
            Spacer(Modifier.height(AppDimens.cardGap))
            AppCard(Modifier.fillMaxWidth()) {
                PageSectionLabel("手机验证")
                // Same digits-only, maximum-11 filter as on the login screen.
                OutlinedTextField(
                    value = mobile.value,
                    onValueChange = { input ->
                        val digits = input.filter { ch -> ch.isDigit() }
                        if (digits.length <= 11) mobile.value = digits
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("手机号") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = smsCode.value,
                        onValueChange = { smsCode.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("短信验证码") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        shape = AppShapes.field,
                    )
                    Spacer(Modifier.width(AppDimens.innerGap))
                    // Sends the phone code with "smsreg". Only the phone is validated here, and a
                    // stale message about another field is cleared when the phone is valid.
                    Button(
                        onClick = {
                            formError.value = if (mobile.value.length != 11) "请输入 11 位手机号" else null
                            if (formError.value == null) {
                                startSmsCd()
                                vm.smsSendCode("smsreg", mobile.value) { cancelSmsCd() }
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = smsCd == 0 && !state.smsBusy,
                        shape = AppShapes.button,
                    ) { Text(if (smsCd > 0) "${smsCd}s" else "下发验证码") }
                }

                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("邮箱验证")
                OutlinedTextField(
                    value = email.value,
                    onValueChange = { email.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("邮箱") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // No keyboard type is set here, unlike the numeric SMS code field.
                    OutlinedTextField(
                        value = emailCode.value,
                        onValueChange = { emailCode.value = it },
                        modifier = Modifier.weight(1f),
                        label = { Text("邮箱验证码") },
                        singleLine = true,
                        shape = AppShapes.field,
                    )
                    Spacer(Modifier.width(AppDimens.innerGap))
                    // Validates only the email (blank, then format) and sends the trimmed address.
                    // Its lambda cancels the email countdown, leaving the SMS countdown running.
                    Button(
                        onClick = {
                            formError.value = when {
                                email.value.isBlank() -> "请填写邮箱"
                                !SmsEmailRegex.matches(email.value.trim()) -> "邮箱格式不正确"
                                else -> null
                            }
                            if (formError.value == null) {
                                startEmailCd()
                                vm.smsRegSendEmailCode(email.value.trim()) { cancelEmailCd() }
                            }
                        },
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = emailCd == 0 && !state.smsBusy,
                        shape = AppShapes.button,
                    ) { Text(if (emailCd > 0) "${emailCd}s" else "发送验证码") }
                }

                Spacer(Modifier.height(AppDimens.cardGap))
                PageSectionLabel("账号信息")
                OutlinedTextField(
                    value = user.value,
                    onValueChange = { user.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("账号") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("昵称") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                // Masked input. The raw, untrimmed text is what validate() measures and what is
                // submitted.
                OutlinedTextField(
                    value = pass.value,
                    onValueChange = { pass.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("密码") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                OutlinedTextField(
                    value = inviteCode.value,
                    onValueChange = { inviteCode.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("邀请码") },
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                // Runs the full validate() chain. On success it passes eight positional values
                // whose order must match smsRegister's parameters, since no argument names are
                // used.
                PrimaryActionButton(
                    text = "注册",
                    onClick = {
                        formError.value = validate()
                        if (formError.value == null) {
                            vm.smsRegister(
                                mobile.value,
                                smsCode.value,
                                email.value.trim(),
                                emailCode.value,
                                user.value.trim(),
                                name.value,
                                pass.value,
                                inviteCode.value,
                            )
                        }
                    },
                    loading = state.smsBusy,
                )
            }

            if (state.smsSending || state.smsLastSend.ok) {
                Spacer(Modifier.height(AppDimens.itemGap))
                // Delivery note fed by the shared smsLastSend, shown under the same condition as
                // on the login screen.
                SmsDeliveryNote(state.smsLastSend, state.smsSending)
            }

            val shownError = formError.value ?: state.error
            if (!shownError.isNullOrBlank()) {
                // Same precedence as on the login screen: formError hides state.error while it is
                // non-null.
                Spacer(Modifier.height(AppDimens.itemGap))
                Text(shownError, color = extra.danger, style = AppTextStyles.bodyMedium)
            }

            Spacer(Modifier.height(AppDimens.cardGap))
            SmsHelpCard()
            Spacer(Modifier.height(AppDimens.cardGap))

            Text(
                "已有账号？返回登录",
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable { onBack() }
                    .padding(8.dp),
                color = extra.muted,
                style = AppTextStyles.bodyMedium,
            )
        },
    )
}

/**
 * 「绑定/解绑手机号 + 下发短信验证码」卡片。
 * 后台未开启短信登录时只显示「未开启」提示。
 */
@Composable
fun PhoneBindCard(vm: AppViewModel) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val mobile = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    // 解绑二次确认：为 true 时展示解绑确认
    val confirmUnbind = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }
    // Countdown for this card's bind code, independent of the countdowns on the sign-in and
    // registration screens.
    val (cd, startCd, cancelCd) = rememberSmsCountdown()

    // 绑定状态变化时清空输入与确认标记
    LaunchedEffect(state.phoneBound) {
        // Runs on first composition and again whenever phoneBound flips. For example, after a bind
        // turns it true, the old number and code are wiped and the unbind confirmation starts
        // closed.
        confirmUnbind.value = false
        mobile.value = ""
        code.value = ""
        formError.value = null
    }

    AppCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("手机号", modifier = Modifier.weight(1f), color = cs.onSurface, style = AppTextStyles.titleMedium)
            // Label and colour both follow phoneBound: success colour when bound, muted when not.
            StatusChip(
                if (state.phoneBound) "已绑定" else "未绑定",
                if (state.phoneBound) extra.success else extra.muted,
            )
        }
        Spacer(Modifier.height(AppDimens.itemGap))
        // When bound but the phone string is blank, a generic label is shown instead of an empty
        // line.
        Text(
            if (state.phoneBound) (state.phone.ifBlank { "已绑定手机号" }) else "未绑定",
            color = if (state.phoneBound) cs.onSurface else extra.muted,
            style = AppTextStyles.bodyLarge,
        )

        // Early return from the card's content lambda. With SMS disabled, the status rows above
        // still show, but no bind or unbind controls are rendered.
        if (!state.smsEnabled) {
            Spacer(Modifier.height(AppDimens.itemGap))
            Text("管理员尚未开启短信登录", color = extra.muted, style = AppTextStyles.bodyMedium)
            return@AppCard
        }

        if (!state.phoneBound) {
            Spacer(Modifier.height(AppDimens.cardGap))
            PageSectionLabel("绑定手机号")
            // Same digits-only, maximum-11 filter, with a supporting hint about the expected
            // length.
            OutlinedTextField(
                value = mobile.value,
                onValueChange = { input ->
                    val digits = input.filter { ch -> ch.isDigit() }
                    if (digits.length <= 11) mobile.value = digits
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("手机号") },
                supportingText = { Text("11 位手机号") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                shape = AppShapes.field,
            )
            Spacer(Modifier.height(AppDimens.itemGap))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = code.value,
                    onValueChange = { code.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("短信验证码") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                    shape = AppShapes.field,
                )
                Spacer(Modifier.width(AppDimens.innerGap))
                // Uses smsBindSendCode, which takes no purpose argument, and resets this card's
                // countdown through the trailing lambda.
                Button(
                    onClick = {
                        formError.value = if (mobile.value.length != 11) "请输入 11 位手机号" else null
                        if (formError.value == null) {
                            startCd()
                            vm.smsBindSendCode(mobile.value) { cancelCd() }
                        }
                    },
                    modifier = Modifier.heightIn(min = 48.dp),
                    enabled = cd == 0 && !state.smsBusy,
                    shape = AppShapes.button,
                ) { Text(if (cd > 0) "${cd}s" else "下发验证码") }
            }

            // Here the delivery note sits between the code row and the confirm button.
            if (state.smsSending || state.smsLastSend.ok) {
                Spacer(Modifier.height(AppDimens.itemGap))
                SmsDeliveryNote(state.smsLastSend, state.smsSending)
            }

            // Errors are rendered only inside the unbound branch, just above the confirm button.
            val shownError = formError.value ?: state.error
            if (!shownError.isNullOrBlank()) {
                Spacer(Modifier.height(AppDimens.innerGap))
                Text(shownError, color = extra.danger, style = AppTextStyles.bodyMedium)
            }

            Spacer(Modifier.height(AppDimens.itemGap))
            // Checks the phone length, then the code, before calling smsBind with both values
            // untrimmed.
            PrimaryActionButton(
                text = "确认绑定",
                onClick = {
                    formError.value = when {
                        mobile.value.length != 11 -> "请输入 11 位手机号"
                        code.value.isBlank() -> "请填写验证码"
                        else -> null
                    }
                    if (formError.value == null) vm.smsBind(mobile.value, code.value)
                },
                loading = state.smsBusy,
            )
        } else {
            Spacer(Modifier.height(AppDimens.itemGap))
            // Two-step unbind: the first tap only sets confirmUnbind, and the request needs the
            // second button.
            if (!confirmUnbind.value) {
                Button(onClick = { confirmUnbind.value = true },
                    shape = AppShapes.button) { Text("解绑手机号") }
            } else {
                Text(
                    "确定要解绑手机号吗？解绑后将无法使用短信登录。",
                    color = extra.danger,
                    style = AppTextStyles.bodyMedium,
                )
                Spacer(Modifier.height(AppDimens.itemGap))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Calls smsUnbind with no arguments and is disabled while smsBusy, so taps
                    // during a request do nothing. If phoneBound changes afterwards, the effect
                    // above closes the confirmation.
                    Button(
                        onClick = { vm.smsUnbind() },
                        enabled = !state.smsBusy,
                        shape = AppShapes.button,
                    ) { Text("确认解绑") }
                    Spacer(Modifier.width(AppDimens.itemGap))
                    // Cancel only closes the confirmation and makes no view-model call.
                    Text(
                        "取消",
                        modifier = Modifier
                            .clickable { confirmUnbind.value = false }
                            .padding(8.dp),
                        color = extra.muted,
                        style = AppTextStyles.bodyMedium,
                    )
                }
            }
        }
    }
}
