/*
 * Checks the password by doing a real login with the current account. On success it stores the new
 * token and the encrypted credentials, and updates `hasSavedCredentials` and `credentialIssue`.
 * The callback's `ok` value is true only when the credentials were saved. A blank password, a
 * missing account, a missing token or an exception all report false and leave the session
 * unchanged.
 */
package com.landelor.qqbot

/** 用当前账号与 [pass] 调登录接口校验密码，通过后写入加密凭证；不退出登录。
 *  回调报告凭证是否已保存。 */
internal suspend fun AppViewModel.enableFingerprintBody(pass: String, cb: (ok: Boolean, msg: String) -> Unit) {
    if (pass.isBlank()) { cb(false, "请输入账号密码"); return }
    // Uses the account from the state first. If that is blank, it falls back to the last user
    // stored in the session.
    val user = _state.value.account.ifBlank { session.lastUser }
    if (user.isBlank()) { cb(false, "未获取到当前账号，请重新登录后重试"); return }
    try {
        val data = repo.login(user, pass)
        val token = data.optString("token", "")
        if (token.isBlank()) {
            cb(false, "密码校验未通过，请确认当前账号的密码")
        } else {
            // The token from the check login replaces the current one, so the user stays logged in
            // with it.
            session.token = token
            session.lastUser = user
            val committed = session.saveCredentials(user, pass)
            patch { it.copy(
                hasSavedCredentials = session.hasSavedCredentials(),
                credentialIssue = if (committed) "" else CREDENTIAL_SAVE_FAILED,
            ) }
            cb(
                committed,
                if (committed) "已启用：退出后在登录页点「指纹登录」即可" else CREDENTIAL_SAVE_FAILED,
            )
        }
    } catch (e: Exception) {
        cb(false, "密码校验失败：" + (e.message ?: "网络异常"))
    }
}
