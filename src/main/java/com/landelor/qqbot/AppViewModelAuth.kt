package com.landelor.qqbot

import androidx.lifecycle.viewModelScope
import com.landelor.qqbot.data.QqMappers
import com.landelor.qqbot.data.QqPendingState
import com.landelor.qqbot.data.SmsChannelMappers
import kotlinx.coroutines.launch
import org.json.JSONObject

// ==== 登录 / 注册（指纹、邮箱注册、找回密码、短信、QQ） ====

/** 用本机加密保存的账号密码登录（指纹验证通过后调用）；本机没有可用凭证时回 false。 */
fun AppViewModel.loginWithSavedCredentials(): Boolean {
    val (user, pass) = session.savedCredentials ?: run {
        patch { it.copy(hasSavedCredentials = false) }
        return false
    }
    patch { it.copy(biometricLastError = "") }
    login(user, pass, true)
    return true
}

fun AppViewModel.setBiometricError(msg: String) = patch { it.copy(biometricLastError = msg) }

/** 拿到 token 后进入已登录：保存会话、拉 boot。 */
internal suspend fun AppViewModel.signedIn(reply: JSONObject) {
    val user = reply.optJSONObject("me")?.optString("user").orEmpty()
    session.token = reply.optString("token", "")
    if (user.isNotBlank()) session.lastUser = user
    loadBoot()
    patch { it.copy(phase = AuthPhase.LOGGED_IN, lastUser = user.ifBlank { it.lastUser }) }
}

/** 邮箱注册：成功后回登录页，用户名预填。 */
fun AppViewModel.register(username: String, password: String, nickname: String, email: String, code: String, inviteCode: String) {
    patch { it.copy(registerSuccess = false) }
    botCall("注册成功，请使用新账号登录", { repo.register(username, password, nickname, email, code, inviteCode) }) {
        session.lastUser = username
        patch { it.copy(registerSuccess = true, lastUser = username) }
    }
}

fun AppViewModel.registerSendCode(email: String, nickname: String) =
    botCall("验证码已发送到 $email", { repo.registerSendCode(email, nickname) }) {}

/** 找回密码第一步：核对账号与绑定邮箱，发送验证码。回调为 (提示, 是否成功)。 */
fun AppViewModel.sendPasswordResetCode(user: String, email: String, onSend: (Boolean) -> Unit, cb: (msg: String, ok: Boolean) -> Unit) {
    onSend(true)
    backendCall(false, "forgot_send_code", JSONObject().put("user", user).put("email", email)) { ok, text ->
        onSend(false)
        cb(if (ok) JSONObject(text).optString("msg", "验证码已发送") else text, ok)
    }
}

/** 找回密码第二步：验证码 + 新密码。 */
fun AppViewModel.resetPassword(user: String, code: String, newPass: String, onSend: (Boolean) -> Unit, cb: (msg: String, ok: Boolean) -> Unit) {
    onSend(true)
    backendCall(false, "forgot_reset", JSONObject().put("user", user).put("code", code).put("pass", newPass)) { ok, text ->
        onSend(false)
        cb(if (ok) JSONObject(text).optString("msg", "密码已重置") else text, ok)
    }
}

/** 发短信验证码的共同流程：失败时回 [onError]（取消倒计时）。 */
internal fun AppViewModel.smsSend(onError: () -> Unit, send: suspend () -> JSONObject) {
    viewModelScope.launch {
        patch { it.copy(smsSending = true, error = null) }
        try {
            val meta = SmsChannelMappers.sendMeta(send())
            patch { it.copy(smsSending = false, smsLastSend = meta) }
        } catch (e: Exception) {
            patch { it.copy(smsSending = false, error = e.message ?: "验证码发送失败") }
            onError()
        }
    }
}

/** 短信验证码：scene 为 smslogin（登录）或 smsreg（注册）。 */
fun AppViewModel.smsSendCode(scene: String, mobile: String, onError: () -> Unit) = smsSend(onError) { repo.smsSendCode(scene, mobile) }

/** 手机号注册的邮箱验证码：不经短信通道，不写短信回执。 */
fun AppViewModel.smsRegSendEmailCode(email: String, onError: () -> Unit) =
    botCall("验证码已发送到 $email", { repo.smsRegSendEmailCode(email) }, { s, _ -> s }, { onError() }) {}

/** 短信登录 / 注册的共同流程：成功即登录。 */
private fun AppViewModel.smsSignIn(call: suspend () -> JSONObject) {
    viewModelScope.launch {
        patch { it.copy(smsBusy = true, error = null) }
        try {
            signedIn(call())
            patch { it.copy(smsBusy = false) }
        } catch (e: Exception) {
            patch { it.copy(smsBusy = false, error = e.message ?: "登录失败") }
        }
    }
}

fun AppViewModel.smsLogin(mobile: String, code: String) = smsSignIn { repo.smsLogin(mobile, code) }

fun AppViewModel.smsRegister(mobile: String, smsCode: String, email: String, mailCode: String, user: String, name: String, pass: String, inviteCode: String) =
    smsSignIn { repo.smsRegister(user, name, pass, mobile, smsCode, email, mailCode, inviteCode) }

// ==== QQ 登录 ====

/** QQ 票据用完或放弃：清本机暂存的授权。 */
fun AppViewModel.qqClearTicket() {
    session.clearQqPending()
    patch { it.copy(qqTicket = null, qqCanResume = false, qqAppBusy = false) }
}

/** 以当前 QQ 票据绑定已有账号 / 注册新账号，成功即登录。 */
private fun AppViewModel.qqFinish(call: suspend (ticket: String) -> JSONObject) {
    val ticket = _state.value.qqTicket?.ticket.orEmpty()
    viewModelScope.launch {
        patch { it.copy(busy = true, error = null) }
        try {
            signedIn(call(ticket))
            session.clearQqPending()
            patch { it.copy(busy = false, qqTicket = null, qqCanResume = false) }
        } catch (e: Exception) {
            patch { it.copy(busy = false, error = e.message ?: "QQ 登录失败") }
        }
    }
}

fun AppViewModel.qqBind(user: String, pass: String) = qqFinish { repo.qqConnectBind(it, user, pass) }

fun AppViewModel.qqRegister(user: String, name: String, pass: String, email: String, code: String, inviteCode: String) =
    qqFinish { repo.qqConnectRegister(it, user, name, pass, email, code, inviteCode) }

fun AppViewModel.qqSendCode(email: String) {
    val ticket = _state.value.qqTicket?.ticket.orEmpty()
    botCall("验证码已发送到 $email", { repo.qqConnectSendCode(ticket, email) }) {}
}

/**
 * 继续上次未完成的 QQ 授权：本机暂存的票据向服务端换回 QQ 资料；只有 QQ 通行证 accessToken 时先经
 * qqapp.php 换票据（已绑定账号的直接登录）。
 */
fun AppViewModel.qqResumeLastAuth() {
    val pending = session.qqPending ?: run { qqClearTicket(); return }
    viewModelScope.launch {
        patch { it.copy(qqAppBusy = true, error = null) }
        try {
            var ticket = pending.ticket.ticket
            if (ticket.isBlank()) {
                val r = repo.qqAppLogin(pending.accessToken)
                if (r.optString("token").isNotBlank()) {
                    signedIn(r); qqClearTicket(); return@launch
                }
                ticket = r.optString("ticket")
            }
            val info = QqMappers.ticket(repo.qqConnectTicket(ticket), ticket)
            session.qqPending = QqPendingState(info, pending.accessToken, System.currentTimeMillis())
            patch { it.copy(qqAppBusy = false, qqTicket = info, qqCanResume = true, qqDebug = "票据有效：${info.openidMasked}") }
        } catch (e: Exception) {
            patch { it.copy(qqAppBusy = false, error = e.message ?: "QQ 授权已失效", qqDebug = e.message.orEmpty()) }
        }
    }
}
