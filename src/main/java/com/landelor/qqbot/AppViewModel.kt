/*
 * Keeps the app's whole UI state in one `StateFlow` of `AppUiState`, and every change goes through
 * `patch` as an atomic copy-and-replace. Building the view model launches `start`, which first
 * copies the locally stored session, then loads the server switches, then loads the boot snapshot,
 * and only then sets the login phase. Login, logout and refresh write the `SessionStore` first and
 * patch the state after. The API client reads the token through `session`, so a token written
 * there applies to later calls. A 401 reply from the server clears the session and sends the user
 * back to the logged-out phase.
 */
package com.landelor.qqbot

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.landelor.qqbot.data.ApiClient
import com.landelor.qqbot.data.ApiEndpoints
import com.landelor.qqbot.data.ApiException
import com.landelor.qqbot.data.ApiMappers
import com.landelor.qqbot.data.BootSnapshot
import com.landelor.qqbot.data.RemoteBotRepository
import com.landelor.qqbot.data.SessionStore
import com.landelor.qqbot.data.SplashMappers
import com.landelor.qqbot.data.readAppSignature
import com.landelor.qqbot.data.toMeInfo
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

// 本机登录凭证加密写入失败时的统一提示。
internal const val CREDENTIAL_SAVE_FAILED = "本机加密存储不可用（Android Keystore 初始化失败），无法保存账号密码；请重启设备后重试"

/** 全局唯一的状态持有者：会话、后端调用与 [AppUiState]。各功能的成员在 AppViewModel<领域>.kt 里。 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Kept as a property so that `start` (through `readAppSignature`) and the extension functions
     * in other files can reach the `Application`.
     */
    val app: Application = application
    internal val session = SessionStore(application)
    /**
     * The client gets a lambda instead of a fixed string, so it can read whatever token the
     * session holds when the lambda is invoked, including one written after login.
     */
    internal val repo = RemoteBotRepository(ApiClient { session.token })
    /**
     * Internal so that the extension files in this package can read `_state.value`. Writes should
     * go through `patch` so they stay atomic.
     */
    internal val _state = MutableStateFlow(AppUiState())
    val state: StateFlow<AppUiState> = _state.asStateFlow()

    init {
        // Runs in `viewModelScope`, so startup is cancelled if the view model is cleared before it
        // finishes.
        viewModelScope.launch { start() }
    }

    /**
     * `update` retries with compare-and-set when another writer gets in first, so `f` may run more
     * than once and must only build a new state from its argument.
     */
    internal fun patch(f: (AppUiState) -> AppUiState) = _state.update(f)

    /** 在 viewModelScope 里跑 [backendCallBody]：回调 (ok, 原始 JSON 或错误信息)。 */
    internal fun backendCall(authed: Boolean, action: String, data: JSONObject, cb: (ok: Boolean, text: String) -> Unit) {
        // `viewModelScope` runs on the main dispatcher, so `cb` is called from this coroutine
        // after the request finishes or fails.
        viewModelScope.launch { backendCallBody(authed, action, data, cb) }
    }

    // ==== 启动 ====

    /** 读本地会话与服务端开关、开屏配置；有 token 时拉 boot，成功即已登录。 */
    private suspend fun start() {
        // Fills in the locally stored session fields before any network call, so the login form
        // can show them straight away.
        patch { it.copy(
            lastUser = session.lastUser,
            remember = session.remember,
            hasSavedCredentials = session.hasSavedCredentials(),
            qqCanResume = session.qqPending != null,
            appSignature = readAppSignature(app),
            appVersion = BuildConfig.VERSION_NAME,
        ) }
        // Launched as a separate coroutine so the splash fetch doesn't wait behind the status and
        // boot calls.
        viewModelScope.launch { loadSplash() }
        // Status runs before `loadBoot` so that `siteVersion` is already set when `parseBoot`
        // reads it. If the status call fails, the message is stored as an error but startup
        // carries on.
        try {
            applyStatus(repo.status())
        } catch (e: Exception) {
            patch { it.copy(error = e.message) }
        }
        // If the token is blank, the check short-circuits to false and `loadBoot` is never called.
        // Any exception from `loadBoot` also gives false. Only a 401 clears the stored session, so
        // after a network error the token stays saved on the device.
        val loggedIn = session.token.isNotBlank() && try {
            loadBoot(); true
        } catch (e: Exception) {
            // 401：token 已失效，清掉后回登录页
            if ((e as? ApiException)?.code == 401) session.clearSession()
            false
        }
        // The phase is set only here, after the status and boot steps are done.
        patch { it.copy(phase = if (loggedIn) AuthPhase.LOGGED_IN else AuthPhase.LOGGED_OUT) }
    }

    /** status 回复里的站点开关。 */
    private fun applyStatus(st: JSONObject) = patch { it.copy(
        siteVersion = st.optString("version", it.siteVersion),
        allowRegister = st.optBoolean("allowRegister", it.allowRegister),
        requireEmailVerify = st.optBoolean("requireEmailVerify", it.requireEmailVerify),
        mailEnabled = st.optBoolean("mailEnabled", it.mailEnabled),
        qqConnectEnabled = st.optBoolean("qqConnectEnabled", it.qqConnectEnabled),
        qqAppLoginEnabled = st.optBoolean("qqAppLoginEnabled", it.qqAppLoginEnabled),
        qqConnectAllowRegister = st.optBoolean("qqConnectAllowRegister", it.qqConnectAllowRegister),
        qqConnectCallback = st.optString("qqConnectCallback", it.qqConnectCallback),
        smsEnabled = st.optBoolean("smsEnabled", it.smsEnabled),
        smsAllowRegister = st.optBoolean("smsAllowRegister", it.smsAllowRegister),
        smsMailEnabled = st.optBoolean("smsMailEnabled", it.smsMailEnabled),
        qrLoginEnabled = st.optBoolean("qrLoginEnabled", it.qrLoginEnabled),
        qrLoginTtl = st.optInt("qrLoginTtl", it.qrLoginTtl),
        serverSqlSrv = st.optBoolean("serverSqlSrv", it.serverSqlSrv),
        serverGameEnabled = st.optBoolean("serverGameEnabled", it.serverGameEnabled),
        serverInviteEnabled = st.optBoolean("serverInviteEnabled", it.serverInviteEnabled),
        serverAiEnabled = st.optBoolean("serverAiEnabled", it.serverAiEnabled),
        serverIcpNo = st.optString("serverIcpNo", it.serverIcpNo),
        serverIcpUrl = st.optString("serverIcpUrl", it.serverIcpUrl),
        aiEnabledOnServer = st.optBoolean("aiEnabledOnServer", it.aiEnabledOnServer),
    ) }

    /** 开屏配置；失败时不播开屏。 */
    private suspend fun loadSplash() {
        // `runCatching` catches both fetch and JSON errors. On failure nothing is patched, so
        // `splashLoaded` keeps its old value.
        runCatching { SplashMappers.from(JSONObject(ApiClient.fetchText(ApiEndpoints.SPLASH))) }
            .onSuccess { cfg -> patch { it.copy(splash = cfg, splashLoaded = true) } }
    }

    /** boot + msg_stats -> snapshot。失败抛出（401 由调用方处理）。 */
    internal suspend fun loadBoot() {
        // A failure here is thrown to the caller, who decides whether a 401 means logging out.
        val boot = repo.boot()
        // Message stats are optional: if that call fails, `stats` is null and the boot still
        // loads.
        val stats = runCatching { repo.msgStats() }.getOrNull()
        // Takes `siteVersion` from the current state, so it depends on `applyStatus` having run
        // first.
        val snap = ApiMappers.parseBoot(boot, _state.value.siteVersion, stats)
        // Stamping `meUpdatedAt` here lets `refreshMe` skip a fetch within the next minute.
        patch { it.copy(snapshot = snap, meUpdatedAt = System.currentTimeMillis()).withMe(boot.optJSONObject("me")) }
    }

    /** me 里不进 MeInfo 的账号字段：两步验证与绑定手机号。 */
    private fun AppUiState.withMe(me: JSONObject?): AppUiState = if (me == null) this else copy(
        twofaEnabled = me.optBoolean("twofaEnabled", twofaEnabled),
        phone = me.optString("phone", phone),
        phoneBound = me.optString("phone", phone).isNotBlank(),
    )

    // ==== 登录 / 登出 ====

    fun login(account: String, password: String, remember: Boolean) {
        // Only the account is trimmed. The password is sent exactly as typed.
        val user = account.trim()
        viewModelScope.launch {
            patch { it.copy(busy = true, error = null) }
            try {
                // A reply without a token, or with a blank one, is treated as a wrong account or
                // password, not as an exception.
                val token = repo.login(user, password).optString("token", "")
                if (token.isBlank()) {
                    patch { it.copy(busy = false, error = "账号或密码错误") }
                    return@launch
                }
                // The token is stored before `loadBoot`, so the client's token lambda sends it
                // with the boot request.
                session.token = token
                session.lastUser = user
                session.remember = remember
                // 记住登录时本机加密保存账号密码，供指纹登录使用
                val saved = !remember || session.saveCredentials(user, password)
                // If this throws, control jumps to the catch below. The phase then stays unchanged
                // and `busy` is cleared.
                loadBoot()
                patch { it.copy(
                    busy = false,
                    phase = AuthPhase.LOGGED_IN,
                    lastUser = user,
                    remember = remember,
                    hasSavedCredentials = session.hasSavedCredentials(),
                    credentialIssue = if (saved) "" else CREDENTIAL_SAVE_FAILED,
                ) }
            } catch (e: Exception) {
                patch { it.copy(busy = false, error = e.message ?: "登录失败") }
            }
        }
    }

    /** 退出登录：通知后端作废 token（best-effort），清本地会话，回到登录页。 */
    fun logout() {
        // viewModelScope 立即执行到第一个挂起点，请求在清 token 之前已带上它
        viewModelScope.launch { runCatching { repo.logout() } }
        session.clearSession()
        // The snapshot is reset to an empty `BootSnapshot`, so the previous account's data can't
        // show on the login page.
        patch { it.copy(phase = AuthPhase.LOGGED_OUT, snapshot = BootSnapshot(), busy = false, error = null, toast = "已退出登录") }
    }

    /** 会话失效（401）：清本地会话，回到登录页并在登录卡片上显示 [reason]。 */
    fun forceLogout(reason: String) {
        // Unlike `logout`, this doesn't call the server, and it puts `reason` in `error` instead
        // of showing a toast.
        session.clearSession()
        patch { it.copy(phase = AuthPhase.LOGGED_OUT, snapshot = BootSnapshot(), busy = false, error = reason) }
    }

    // ==== 刷新 ====

    /** 重新拉 boot + msg_stats。 */
    fun refresh() {
        viewModelScope.launch {
            patch { it.copy(busy = true) }
            try {
                loadBoot()
                patch { it.copy(busy = false) }
            } catch (e: Exception) {
                // On a 401, `forceLogout` runs after this patch and replaces the error text with
                // its own reason.
                patch { it.copy(busy = false, error = e.message ?: "刷新失败") }
                if ((e as? ApiException)?.code == 401) forceLogout("登录已失效，请重新登录")
            }
        }
    }

    /** 刷新当前用户信息；[force] 为 false 时一分钟内刷新过就跳过。 */
    suspend fun refreshMe(force: Boolean = false) {
        // Example: if `meUpdatedAt` is 1_000_000 and now is 1_030_000, the gap of 30_000 is under
        // 60_000, so the call returns. At 1_061_000 it fetches.
        if (!force && System.currentTimeMillis() - _state.value.meUpdatedAt < 60_000L) return
        try {
            // A reply without a `me` object returns quietly and leaves the timestamp as it was, so
            // the next call tries again.
            val me = repo.me().optJSONObject("me") ?: return
            // `toMeInfo` also gets the current `MeInfo`, and the result replaces only `me` inside
            // the snapshot.
            patch { it.copy(
                snapshot = it.snapshot.copy(me = me.toMeInfo(it.snapshot.me)),
                meUpdatedAt = System.currentTimeMillis(),
            ).withMe(me) }
        } catch (e: Exception) {
            // Errors other than 401 are ignored, and the state stays as it was.
            if ((e as? ApiException)?.code == 401) forceLogout("登录已失效，请重新登录")
        }
    }

    // ==== 提示 ====

    fun showToast(msg: String) = patch { it.copy(toast = msg) }
    /**
     * Same as `showToast`, under a second name.
     */
    fun toast(msg: String) = showToast(msg)
    /**
     * Setting the toast back to null lets the same message text count as a new state the next time
     * it is set, because `StateFlow` skips equal values.
     */
    fun consumeToast() = patch { it.copy(toast = null) }
    fun clearError() = patch { it.copy(error = null) }

    // ==== 已有 *Body 的公开入口 ====

    fun enableFingerprint(pass: String, cb: (ok: Boolean, msg: String) -> Unit) {
        viewModelScope.launch { enableFingerprintBody(pass, cb) }
    }

    fun gameBindScopeSave() {
        viewModelScope.launch { gameBindScopeSaveBody() }
    }

    /** 扫码登录取消：用当前登录 token 作废 [ticket]。 */
    fun qrLoginCancel(ticket: String) {
        // The token of the currently logged-in session is passed as `qrToken`.
        viewModelScope.launch { qrLoginCancelBody(ticket, session.token) }
    }
}
