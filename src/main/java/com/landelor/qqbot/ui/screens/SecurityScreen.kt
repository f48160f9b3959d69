/*
 * Shows an admin-only security self-check page. A reload lambda asks the view model for a check,
 * parses the JSON reply into a security view, and records either the view or an error text. The
 * page then draws one row per baseline item, each with a status badge, a tip and, where the item
 * is still at risk and the server reports it fixable, a fix button. A fix button only sets a
 * target key and clears the 2FA code. A confirmation card then receives the shared state holders,
 * so it reads and writes the same values the screen shows. The reload runs once on first
 * composition and again from the refresh and retry buttons.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.securityCheck
import com.landelor.qqbot.data.BackendV6356
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

import org.json.JSONObject

/**
 * 「安全自检」
 *
 * 一页看清各项安全基线：
 *   1) 管理员密码是否为出厂默认
 *   2) 上报密钥 hook_token 是否为出厂默认
 *   3) 官方 AppSecret 是否以明文落在 config.php
 *   4) 账号密码哈希强度
 *   5) 是否启用 HTTPS 加密传输
 *
 * 一键修复需在确认卡中填写 2FA 验证码后执行。
 */
@Composable
fun SecurityScreen(vm: AppViewModel, onBack: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current

    // Each holder is kept as its own val beside the delegated var. The raw MutableState objects
    // can then be handed to SecurityFixContent while this screen reads them as plain vars.
    val viewState = remember { mutableStateOf<BackendV6356.SecurityView?>(null) }
    var view by viewState
    val loadErrorState = remember { mutableStateOf<String?>(null) }
    var loadError by loadErrorState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val noticeState = remember { mutableStateOf<String?>(null) }
    var notice by noticeState
    val fixTargetState = remember { mutableStateOf<String?>(null) }
    var fixTarget by fixTargetState
    val twofaState = remember { mutableStateOf("") }
    var twofa by twofaState

    // The keys must match the strings that the onFix lambdas and the transition button put into
    // fixTarget. The confirmation card looks up the target's display name here.
    val fixNames = mapOf(
        "admin_pass" to "管理员密码",
        "hook_token" to "上报密钥 hook_token",
        "app_secret" to "官方 AppSecret",
        "close_transition" to "旧密钥过渡",
    )

    // Sets busy before the request and clears it in the callback on every branch. Nothing here
    // checks busy first, so each tap starts a new securityCheck.
    val reload = {
        busy = true
        vm.securityCheck { ok, raw ->
            busy = false
            // A body that is not valid JSON becomes null instead of throwing. It then falls
            // through to the raw-text error branch.
            val j = runCatching { JSONObject(raw) }.getOrNull()
            if (ok && j != null) {
                if (!j.optBoolean("ok")) {
                    // The server answered but reported failure. The message falls back to 自检失败
                    // when the reply has no msg field.
                    loadError = j.optString("msg", "自检失败")
                } else {
                    // loadError is cleared only here. A later failed reload keeps the old view
                    // and shows the error card above it.
                    view = BackendV6356.parseSecurity(j)
                    loadError = null
                }
            } else {
                // Covers a failed call, or an ok call whose body did not parse. The raw response
                // text is shown as the error.
                loadError = raw
            }
        }
    }

    // The Unit key makes the check run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    PageScaffold(
        title = "安全自检",
        onBack = onBack,
        subtitle = "检查默认口令 / 密钥 / 哈希 / HTTPS · 仅管理员",
        trailing = {
            IconButton(onClick = reload) { Text("⟳") }
        },
    ) {
        // The notice banner sits above everything else whenever it is set. This file never clears
        // it, so any clearing is left to the fix card.
        notice?.let { msg ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                color = cs.primaryContainer,
            ) { Row(Modifier.padding(10.dp)) {
                Text(msg, color = cs.onPrimaryContainer, style = AppTextStyles.label)
            } }
            Spacer(Modifier.height(12.dp))
        }

        // The error card replaces the page only before any check has succeeded. After that,
        // it is shown above the earlier results.
        if (loadError != null) {
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "加载安全自检失败：${loadError}",
                        color = cs.error,
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedButton(onClick = reload) { Text("重试", style = AppTextStyles.bodyMedium) }
                }
            }
            // Stops the rest of the page, including the fix card, from composing while no check
            // has succeeded.
            if (view == null) return@PageScaffold
        }

        // This is reached only with no error and no view, which means the first check is still in
        // flight, so a spinner replaces the page.
        if (view == null) {
            AppCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("正在检测 …", color = extra.muted)
                }
            }
            return@PageScaffold
        }

        // view is a delegated var, so Kotlin cannot smart-cast it. The local copy gives the
        // non-null value that the rows below read from.
        val v = view ?: return@PageScaffold

        // ---- Overview card ----
        GradientCard(Modifier.fillMaxWidth()) {
            // The summary includes hashStats. Legacy hashes keep the baseline from being met.
            val allOk = !v.items.defaultAdminPass && !v.items.defaultHookToken &&
                !v.items.officialSecretPlain && v.https && v.hashStats.legacy == 0
            Text(
                if (allOk) "安全基线已达标" else "存在待处理的安全项",
                color = Color.White,
                style = AppTextStyles.bodyMedium,
            )
        }
        Spacer(Modifier.height(14.dp))

        // ---- checks ----
        val adminOk = !v.items.defaultAdminPass
        // The order of the branches matters. A default password wins over an environment override.
        // For example, defaultAdminPass false with envOverrides.adminPass true shows the
        // QQBOT_ADMIN_PASS tip.
        val adminTip = when {
            v.items.defaultAdminPass -> "仍是初始密码，建议一键生成强密码替换"
            v.envOverrides.adminPass -> "已由环境变量 QQBOT_ADMIN_PASS 覆盖"
            else -> "已修改"
        }
        // The fix button appears only when the item is still default and the server also reports
        // it fixable. onFix clears any 2FA code typed for an earlier target.
        SecurityRow(
            ok = adminOk,
            label = "出厂默认管理员密码",
            tip = adminTip,
            fixable = v.items.defaultAdminPass && v.fixable.adminPass,
            onFix = { fixTarget = "admin_pass"; twofa = "" }
        )

        val hookOk = !v.items.defaultHookToken
        val hookTip = when {
            v.items.defaultHookToken -> "仍是初始值，一键轮换（旧密钥保留 24 小时过渡）"
            v.envOverrides.hookToken -> "已由环境变量 QQBOT_HOOK_TOKEN 覆盖"
            else -> "已修改"
        }
        // Follows the same rule as the admin row. The target key hook_token must match an entry in
        // fixNames.
        SecurityRow(
            ok = hookOk,
            label = "出厂默认上报密钥",
            tip = hookTip,
            fixable = v.items.defaultHookToken && v.fixable.hookToken,
            onFix = { fixTarget = "hook_token"; twofa = "" }
        )

        val secretOk = !v.items.officialSecretPlain
        val secretTip = when {
            v.items.officialSecretPlain -> "config.php 里仍是明文，建议迁到受保护密钥文件"
            v.envOverrides.appSecret -> "已由环境变量 QQBOT_APPSECRET 外置"
            else -> "已从源码迁出"
        }
        // The AppSecret fix needs four flags to be true: the secret is still in plain text, the
        // server allows the fix, and both the config and the secret file are writable.
        SecurityRow(
            ok = secretOk,
            label = "官方 AppSecret 明文",
            tip = secretTip,
            fixable = v.items.officialSecretPlain && v.fixable.appSecret &&
                v.fixable.configWritable && v.fixable.secretWritable,
            onFix = { fixTarget = "app_secret"; twofa = "" }
        )

        // The row is ok only when no legacy hashes remain. It never offers a fix button, and its
        // tip shows both counts.
        val hashOk = v.hashStats.legacy == 0
        SecurityRow(
            ok = hashOk,
            label = "账号密码哈希强度",
            tip = "bcrypt ${v.hashStats.bcrypt} 个 / 待升级旧格式 ${v.hashStats.legacy} 个（旧账号下次登录自动升级）",
            fixable = false,
            onFix = {}
        )

        // HTTPS is only reported and is never fixable from this screen.
        SecurityRow(
            ok = v.https,
            label = "HTTPS 加密传输",
            tip = if (v.https) "已启用 HTTPS" else "当前非 HTTPS，需在服务器 / 宝塔开启，无法自动修复",
            fixable = false,
            onFix = {}
        )

        // ---- transition notice ----
        if (v.transition.active) {
            // Shown only while the old hook token is in its transition period. Ending the period
            // goes through the same 2FA confirmation card, using the close_transition key.
            Spacer(Modifier.height(12.dp))
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = AppShapes.cardSmall,
                color = Color(0xFFFFF7E6),
            ) { Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "旧上报密钥仍在过渡期内。",
                    style = AppTextStyles.label,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = { fixTarget = "close_transition"; twofa = "" }) { Text("结束过渡") }
            } }
        }

        // ---- 修复确认卡 ----
        fixTarget?.let { target ->
            Spacer(Modifier.height(12.dp))
            AppCard {
                // Passes every shared holder, so the card can work on the 2FA code, busy flag,
                // notice, target, error and view directly.
                SecurityFixContent(fixNames, target, cs, extra, twofaState, vm, busyState, noticeState, fixTargetState, loadErrorState, viewState)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            "提示：安全自检仅管理员可见，一键修复需 2FA 二次验证。",
            color = extra.muted,
            style = AppTextStyles.label,
        )
    }
}

/**
 * Draws one check row: a 22dp badge that shows a green check when ok and an error-coloured
 * exclamation otherwise, then the label and tip in a weighted column, then a fix button only when
 * fixable. A soft divider always follows the row.
 */
@Composable
private fun SecurityRow(
    ok: Boolean,
    label: String,
    tip: String,
    fixable: Boolean,
    onFix: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The badge background uses the same colour as its symbol at 16% alpha, so the symbol
        // stands out against a pale tint.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(AppShapes.chip)
                .background(if (ok) Color(0xFF1B8A5A).copy(alpha = 0.16f) else cs.error.copy(alpha = 0.16f)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (ok) "✓" else "!",
                color = if (ok) Color(0xFF1B8A5A) else cs.error,
                style = AppTextStyles.bodyMedium,
            )
        }
        Spacer(Modifier.width(10.dp))
        // The weight lets long tips wrap inside the middle column instead of pushing the fix
        // button off the row.
        Column(Modifier.weight(1f)) {
            Text(label, color = cs.onSurface, style = AppTextStyles.bodyMedium)
            Text(tip, color = LocalExtraColors.current.muted, style = AppTextStyles.label)
        }
        if (fixable) {
            TextButton(onClick = onFix) { Text("一键修复") }
        }
    }
    // The divider is drawn after every row, including the last one above the transition banner.
    HorizontalDivider(color = LocalExtraColors.current.outlineSoft)
}
