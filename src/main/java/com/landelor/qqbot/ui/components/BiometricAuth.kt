/*
 * Checks which device verification methods are available and shows the system verification prompt.
 * A fixed priority list of authenticator combinations is probed through BiometricManager, giving
 * either the first usable combination or the most actionable failure text. status and isAvailable
 * expose that probe result without showing any UI. prompt probes again, finds the hosting
 * FragmentActivity, and tries to build and start a BiometricPrompt. It tries the probed
 * combination first, then the others, and returns the first prompt that starts without throwing.
 * Results and errors reach the caller only through the onSuccess and onError callbacks.
 */
package com.landelor.qqbot.ui.components

import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Capability and prompt helpers for device biometrics and screen-lock fallback credentials.
 *
 * Android capabilities, vendors, and app state can differ. We probe combinations in order and
 * report a readable status so failures can be diagnosed from the UI.
 */
object BiometricAuth {

    private const val WEAK = BiometricManager.Authenticators.BIOMETRIC_WEAK        // 指纹/人脸等生物识别
    private const val DEVICE = BiometricManager.Authenticators.DEVICE_CREDENTIAL   // 锁屏 PIN/图案/密码
    private const val STRONG = BiometricManager.Authenticators.BIOMETRIC_STRONG    // 强生物识别

    /** 一组可尝试的验证方式（优先级从高到低）。 */
    private data class Candidate(
        val authenticators: Int,
        /** 是否需要设置负按钮（仅生物识别必须；纯设备凭证不能设 negative 文案） */
        val needsNegativeButton: Boolean
    )

    /**
     * The order matters: combinations that include DEVICE come first and must not set negative
     * button text, while biometric-only combinations come last and need it. probe returns the
     * first success in this order.
     */
    private val CANDIDATES = listOf(
        Candidate(STRONG or WEAK or DEVICE, false),   // 生物识别优先，回退设备凭证
        Candidate(STRONG or DEVICE, false),
        Candidate(WEAK or DEVICE, false),
        Candidate(STRONG, true),                      // 纯强生物识别
        Candidate(WEAK, true)                         // 纯弱生物识别（指纹/人脸兜底）
    )

    /** 探测结果：找到可用方式则给出 candidate，否则给出说明。 */
    private class Probe(
        val candidate: Candidate?,
        val label: String,
        val hint: String
    )

    /** 把状态码翻译成可读说明（带系统版本，方便排查厂商差异）。 */
    private fun explain(code: Int, sys: String): Pair<String, String> = when (code) {
        BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ->
            "未录入" to "$sys · 请到「系统设置 → 安全 / 生物识别」录入指纹或设置锁屏密码"
        BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
            "无生物识别硬件" to "$sys · 设备没有指纹/人脸硬件；若已设置锁屏密码仍可尝试"
        BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
            "硬件暂时不可用" to "$sys · 传感器忙，请稍后重试或重启设备"
        BiometricManager.BIOMETRIC_ERROR_SECURITY_UPDATE_REQUIRED ->
            "需系统安全更新" to "$sys · 系统提示生物识别组件需要更新"
        BiometricManager.BIOMETRIC_ERROR_UNSUPPORTED ->
            "系统版本不支持" to "$sys · 当前系统不支持该认证组合"
        BiometricManager.BIOMETRIC_STATUS_UNKNOWN ->
            "状态未知" to "$sys · 系统未返回可用状态，请重启后重试"
        else -> "不可用（代码 $code）" to sys
    }

    /** 探测当前设备是否有可用的验证方式，返回第一个可用的候选 + 说明。 */
    private fun probe(context: Context): Probe {
        val sys = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
        val mgr = try {
            BiometricManager.from(context)
        } catch (e: Throwable) {
            return Probe(null, "检测失败", "$sys · ${e.javaClass.simpleName}: ${e.message ?: ""}")
        }
        // firstReason keeps the earliest non-success explanation, and noneEnrolled keeps the first
        // NONE_ENROLLED one; both are used only when no candidate succeeds.
        var firstReason: Pair<String, String>? = null
        var noneEnrolled: Pair<String, String>? = null
        for (c in CANDIDATES) {
            val r = try {
                mgr.canAuthenticate(c.authenticators)
            } catch (e: Throwable) {
                // A combination that throws records no reason, so if every call throws, the result
                // falls back to the plain 不可用 label with the system string.
                continue   // 该组合不被支持，跳过
            }
            if (r == BiometricManager.BIOMETRIC_SUCCESS) {
                return Probe(c, "可用", "$sys · 已录入指纹/人脸或已设置锁屏密码")
            }
            val reason = explain(r, sys)
            // NONE_ENROLLED wins even when it comes later: if the first candidate reports
            // HW_UNAVAILABLE and the fourth reports NONE_ENROLLED, the label is 未录入.
            if (r == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED && noneEnrolled == null) {
                noneEnrolled = reason
            }
            if (firstReason == null) firstReason = reason
        }
        // 都不可用：偏好「未录入」这类最可操作的引导
        val reason = noneEnrolled ?: firstReason ?: ("不可用" to sys)
        return Probe(null, reason.first, reason.second)
    }

    /** 探测并返回 UI 用的状态（不弹窗）。 */
    fun status(context: Context): BiometricStatus {
        val p = probe(context)
        return BiometricStatus(usable = p.candidate != null, label = p.label, hint = p.hint)
    }

    /**
     * Runs a full probe on each call; nothing is cached.
     */
    fun isAvailable(context: Context): Boolean = status(context).usable

    /** 向上找到承载验证提示的 FragmentActivity。 */
    private fun findActivity(context: Context): FragmentActivity? {
        var c: Context? = context
        while (c != null) {
            if (c is FragmentActivity) return c
            // A context that is neither a FragmentActivity nor a ContextWrapper ends the walk with
            // null.
            c = (c as? ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * 弹出系统指纹/人脸/锁屏密码提示。同步返回构建好的 [BiometricPrompt]，
     * 找不到 [FragmentActivity] 或全部组合都无法启动时返回 null 并通过 [onError] 回报原因。
     *
     * 认证方式按探测结果自适应：按顺序尝试直到能构建，避免单一组合在某些设备上抛错。
     */
    fun prompt(
        context: Context,
        onSuccess: () -> Unit,
        onError: (String) -> Unit
    ): BiometricPrompt? {
        // The probe result is used only to order candidates and supply the fallback hint; a null
        // candidate does not stop the attempt, and all five combinations are then tried in list
        // order.
        val p = probe(context)
        val activity = findActivity(context) ?: run {
            onError("无法找到当前界面，请重启 App 后重试")
            return null
        }
        // 优先用探测到的可用组合，其余组合依次作为后备
        val tried = buildList {
            p.candidate?.let { add(it) }
            // Candidate is a data class, so this filter removes the probed entry by value, keeping
            // it from being tried twice; the list always holds the five combinations.
            addAll(CANDIDATES.filter { it != p.candidate })
        }
        // Authentication callbacks are delivered on the activity's main thread.
        val executor = ContextCompat.getMainExecutor(activity)
        var lastError = ""
        for (c in tried) {
            try {
                val bp = BiometricPrompt(
                    activity,
                    executor,
                    object : BiometricPrompt.AuthenticationCallback() {
                        override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult
                        ) = onSuccess()

                        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                            // Forwards each error code and message from the prompt; the caller
                            // decides whether it means cancellation or failure.
                            onError("错误码 $errorCode：$errString")
                        }

                        override fun onAuthenticationFailed() {
                            // 单次识别失败：交给系统展示即可
                        }
                    }
                )
                val info = BiometricPrompt.PromptInfo.Builder()
                    .setTitle("验证身份以登录")
                    .setSubtitle("使用指纹、人脸或锁屏密码，免输账号密码登录")
                    .setAllowedAuthenticators(c.authenticators)
                    .apply {
                        // 仅生物识别类组合才能设 negative；纯设备凭证不能设否则抛错
                        if (c.needsNegativeButton) setNegativeButtonText("改用密码登录")
                    }
                    .build()
                // If building or authenticate throws, control moves to the next combination. The
                // first one that starts is returned, and later errors arrive only through the
                // callbacks, without any retry.
                bp.authenticate(info)
                return bp
            } catch (e: Throwable) {
                // Only the text of the most recent exception is kept for the final message.
                lastError = "${e.javaClass.simpleName} ${e.message ?: ""}".trim()
            }
        }
        // Reached only when every combination threw; the probe hint is appended so the message
        // still says why verification is unavailable.
        onError(
            if (lastError.isBlank()) p.hint
            else "无法启动验证：$lastError；${p.hint}"
        )
        return null
    }
}
