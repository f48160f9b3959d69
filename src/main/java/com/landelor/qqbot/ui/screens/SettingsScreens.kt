/*
 * Renders the account settings screens: profile editing with avatar cropping, email verification,
 * phone binding and admin tools, plus password change, version info and login help, with small
 * private widgets used only here. Each screen collects vm.state and keeps unsaved input in local
 * remembered state. Actions go to AppViewModel extension functions such as saveProfile,
 * changePassword and emailSendCode, and their outcome comes back through state.busy and
 * state.error. The avatar path is: a GetContent pick sets pickedUri, loadPickedImage receives it
 * together with cropState, a non-null cropState shows AvatarCropOverlay, and the confirmed crop is
 * encoded into a JPEG data URI in avatar. That avatar only reaches the server when the save button
 * sends it.
 */
package com.landelor.qqbot.ui.screens

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import com.landelor.qqbot.data.MeInfo
import com.landelor.qqbot.qqConnectCheck
import com.landelor.qqbot.ui.components.RemoteAvatar
import android.util.Base64
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.*
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.AuthPhase
import com.landelor.qqbot.openRedeemSheet
import com.landelor.qqbot.BuildConfig
import com.landelor.qqbot.changePassword
import com.landelor.qqbot.emailSendCode
import com.landelor.qqbot.emailVerify
import com.landelor.qqbot.saveProfile
import com.landelor.qqbot.ui.components.AvatarCropOverlay
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.GradientCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PageSectionLabel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.components.ConfigNoticeCard
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Profile and settings hub. Local fields start from state.me and are sent in a single saveProfile
 * call. The screen calls onBack only after a save it started has finished without an error.
 * Admin-only cards are gated on state.isAdmin, and navigation rows hand a route string to
 * onNavigate.
 */
@Composable
fun ProfileEditScreen(vm: AppViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit = {}) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val me = state.me
    val user = me.user

    // These fields are keyed on the user name only. A periodic refresh that changes other parts of
    // me leaves in-progress edits alone, while switching to another user resets them from the
    // server values.
    var nick by remember(user) { mutableStateOf(me.displayName) }
    // A gender the server returns blank is shown and edited as "secret", the same default the save
    // button applies.
    var gender by remember(user) { mutableStateOf(me.gender.ifBlank { "secret" }) }
    var email by remember(user) { mutableStateOf(me.email) }
    // The MutableState object is kept as well as the delegate so that ProfileEditCardContent
    // receives the same holder, and any value it stores shows up here in the previews and in the
    // next save.
    val avatarState = remember(user) { mutableStateOf(me.avatar) }
    var avatar by avatarState

    // 头像裁剪：选中图片后进入裁剪步骤，确认后才把头像 data URI 写入 avatar
    val cropState = remember { mutableStateOf<Bitmap?>(null) }
    var cropSource by cropState

    // Holds the email verification code. It is sent exactly as typed, with no trimming.
    var verifyCode by remember { mutableStateOf("") }
    // 点「保存资料」后跟踪结果，成功才返回，失败则停留显示错误
    var submitted by remember { mutableStateOf(false) }
    // Holds a local validation message such as a blank nickname. It takes priority over
    // state.error in the error line below.
    var errorText by remember { mutableStateOf<String?>(null) }

    // 保存请求收到结果后，若成功则返回；失败则停留
    LaunchedEffect(submitted, state.busy) {
        // The effect restarts whenever submitted or busy changes. With submitted true and busy
        // false, a null error means the save went through and the screen leaves; otherwise
        // submitted is reset so that the next tap is tracked again.
        if (submitted && !state.busy) {
            if (state.error == null) onBack() else submitted = false
        }
    }

    // This scope belongs to the composition, so a crop encoding still running is cancelled if the
    // screen leaves.
    val scope = rememberCoroutineScope()
    // 「上传新头像」：与相册按钮相同，用户选图后解码并进入裁剪
    val pickedUri = remember { mutableStateOf<Uri?>(null) }
    // A cancelled picker delivers null, which is stored as is.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { pickedUri.value = it }
    // The effect is keyed on the URI, so each new pick relaunches loadPickedImage. Writing a value
    // equal to the current one does not change the state and does not restart it.
    LaunchedEffect(pickedUri.value) { loadPickedImage(vm, pickedUri, vm.app, cropState) }

    // The outer Box lets the crop overlay and the redeem sheet, declared after the scaffold, draw
    // on top of it.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
    PageScaffold(title = "账号与设置", onBack = onBack, subtitle = "资料实时同步服务器", actions = {
        Box(Modifier.fillMaxWidth().background(cs.surface)) {
            // The save button shows a spinner while state.busy is true. Validation here checks
            // only the nickname, for blank text; the server result arrives later through state.
            PrimaryActionButton(
                text = "保存资料",
                loading = state.busy,
                onClick = {
                    if (nick.isBlank()) {
                        errorText = "昵称不能为空"
                    } else {
                        errorText = null
                        submitted = true
                        // errorText and submitted are set before the call so the result effect is
                        // already armed. The nickname and email are trimmed, and a cleared gender
                        // becomes "secret". avatar is sent as held, either the server value or a
                        // new data URI.
                        vm.saveProfile(nick.trim(), gender.ifBlank { "secret" }, email.trim(), avatar)
                    }
                },
            )
        }
    }) {
        // 顶部身份卡
        GradientCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                // The local avatar is used rather than me.avatar, so a freshly cropped image
                // previews here before it is saved.
                AuthorAvatar(me, avatar, size = 56.dp, corner = 14.dp, fontSize = 24.sp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // The title follows the nickname being edited and falls back first to the
                    // server name and then to a placeholder.
                    Text(
                        nick.ifBlank { me.displayName.ifBlank { "未设置昵称" } },
                        color = Color.White,
                        style = AppTextStyles.titleLarge.copy(fontWeight = FontWeight.Black),
                    )
                    Spacer(Modifier.height(2.dp))
                    Text("编辑资料后点击右上角保存", color = Color.White.copy(.75f), style = AppTextStyles.labelRegular)
                    // The user name line is hidden when the server gives no user name.
                    if (state.me.user.isNotBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "用户名：" + state.me.user,
                            color = Color.White,
                            style = AppTextStyles.bodyMedium.copy(fontWeight = FontWeight.ExtraBold),
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(16.dp))
        PageSectionLabel("头像")
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                AuthorAvatar(me, avatar, size = 64.dp, corner = 18.dp, fontSize = 28.sp)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    // The upload button is disabled while a request is busy, and launches the
                    // picker for any image MIME type.
                    AppGradientButton(
                        enabled = !state.busy,
                        onClick = { pickImage.launch("image/*") },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("上传新头像", style = AppTextStyles.bodyMedium.copy(fontWeight = FontWeight.ExtraBold))
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "未绑定手机号仅支持 jpg / png 格式",
                        color = extra.muted,
                        style = AppTextStyles.labelRegular,
                    )
                    Text("进入下一步后可缩放并选择裁剪区域", color = extra.muted, style = AppTextStyles.labelRegular)
                }
            }
            Spacer(Modifier.height(12.dp))
            // 相册选图、使用 QQ 头像，以及 QQ 绑定状态与解绑
            with(ProfileEditCardContent(vm, me, cs, extra, cropState, vm.state.collectAsState(), avatarState)) { Content() }
        }

        Spacer(Modifier.height(16.dp))
        PageSectionLabel("基本资料")
        AppCard(modifier = Modifier.fillMaxWidth()) {
            AppTextField(nick, { nick = it }, "昵称", Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            // The field shows the gender exactly as typed and can be cleared. A blank value is
            // saved as "secret".
            AppTextField(gender, { gender = it }, "性别 male / female / secret", Modifier.fillMaxWidth())
            Spacer(Modifier.height(10.dp))
            AppTextField(email, { email = it }, "邮箱（可选）", Modifier.fillMaxWidth())
        }

        Spacer(Modifier.height(16.dp))
        PageSectionLabel("邮箱验证")
        AppCard(modifier = Modifier.fillMaxWidth()) {
            // Verification status and the "current email" line come from the server copy in me,
            // not from the email field, so a typed new address changes nothing here until it has
            // been saved.
            val isVerified = me.emailVerified
            Text("当前邮箱：" + (me.email.ifBlank { "未绑定" }), color = extra.muted, style = AppTextStyles.bodyMedium)
            Spacer(Modifier.height(8.dp))
            if (isVerified) {
                PremiumStatusPill(label = "已验证", color = cs.primary)
            } else {
                PremiumStatusPill(label = "未验证", color = extra.danger)
            }
            if (!isVerified) {
                Spacer(Modifier.height(10.dp))
                AppTextField(verifyCode, { verifyCode = it }, "输入验证码完成验证", Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The code is requested for me.email, the saved address. An address that has
                    // only been typed into the field above is not used.
                    AppSecondaryButton("发送验证码", { vm.emailSendCode(me.email) }, enabled = !state.busy, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    AppPrimaryButton("完成验证", { vm.emailVerify(verifyCode) }, enabled = !state.busy, modifier = Modifier.weight(1f))
                }
            } else {
                Spacer(Modifier.height(10.dp))
                Text("邮箱已绑定并验证", color = cs.primary, style = AppTextStyles.bodyMedium)
            }
        }

        Spacer(Modifier.height(16.dp))
        // When SMS is disabled, a notice card replaces the whole phone section, including its
        // label.
        if (state.smsEnabled) {
            PageSectionLabel("手机号")
            // 独立的手机号绑定卡片
            PhoneBindCard(vm = vm)
        } else {
            AppCard(modifier = Modifier.fillMaxWidth()) {
                Text("短信功能未开放", color = extra.muted, style = AppTextStyles.bodyMedium)
            }
        }

        if (state.isAdmin) {
            Spacer(Modifier.height(16.dp))
            // Only admins get this card, and the card itself triggers the QQ Connect check when it
            // first appears.
            QqConnectConfigCard(vm = vm)
        }

        if (state.isAdmin) {
            Spacer(Modifier.height(20.dp))
            PageSectionLabel("管理员工具")
            AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                // Each label is both the row title and the route string passed to onNavigate.
                val items = listOf(
                    Pair(Icons.Filled.Groups, "已加群的群"),
                    Pair(Icons.Filled.CardGiftcard, "卡密管理与后台"),
                    Pair(Icons.Filled.Person, "用户管理"),
                    Pair(Icons.Filled.VpnKey, "权限管理"),
                )
                items.forEachIndexed { i, (icon, label) ->
                    SettingsNavRow(leadingIcon = icon, title = label) { onNavigate(label) }
                    // Dividers go only between rows; none follows the last one.
                    if (i != items.lastIndex) HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
                }
            }
        }

        // A local message wins over the server error. For example, a blank nickname shows "昵称不能为空"
        // even while an older state.error is still set.
        val errText = errorText ?: state.error
        // The line is shown for any local message, or for a server error that is not blank. A
        // state.error that is an empty string alone shows nothing.
        if (errorText != null || !state.error.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(errText ?: "", color = extra.danger, style = AppTextStyles.bodyMedium)
        }

        Spacer(Modifier.height(16.dp))
        // Refresh re-fetches server data. Its busy flag is the same state.busy that disables the
        // other buttons.
        ConfigNoticeCard(
            onRefresh = { vm.refresh() },
            busy = state.busy,
            title = "实时资料",
            message = "应用会在前台定期同步昵称、头像与邮箱状态",
        )

        Spacer(Modifier.height(20.dp))
        PageSectionLabel("账号与安全")
        AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            // The onNavigate string is a route key and need not match the row title. For example,
            // the version row further down sends "当前版本".
            SettingsNavRow(Icons.Outlined.AccountCircle, "账号信息", "昵称、性别、邮箱", onClick = { onNavigate("个人资料") })
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            SettingsNavRow(Icons.Outlined.Lock, "修改密码", "修改后需重新登录", onClick = { onNavigate("修改密码") })
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            SettingsNavRow(Icons.Outlined.PhoneAndroid, "设备管理", "查看当前在线设备与登出", onClick = { onNavigate("设备管理") })
            if (state.isAdmin) {
                HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
                // This row appears only for admins, like the admin tools list above, which routes
                // to the same key.
                SettingsNavRow(Icons.Outlined.AdminPanelSettings, "权限管理", "限制用户 QQ 解绑", onClick = { onNavigate("权限管理") })
            }
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            // This row does not navigate. It opens the redeem sheet through the view model, and
            // RedeemCardSheet at the end of the Box renders it.
            SettingsNavRow(Icons.Outlined.CardGiftcard, "领取卡密", "兑换充值卡密领取到站点钱包", onClick = { vm.openRedeemSheet() })
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            SettingsNavRow(Icons.Outlined.Security, "隐私与安全", "资料私密设置", onClick = { onNavigate("隐私与安全") })
        }

        Spacer(Modifier.height(20.dp))
        PageSectionLabel("帮助与反馈")
        AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            SettingsNavRow(Icons.Outlined.HelpOutline, "登录帮助", "账号相关问题", onClick = { onNavigate("登录帮助") })
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            SettingsNavRow(Icons.Outlined.RateReview, "反馈意见", "样式、体验、功能建议", onClick = { onNavigate("反馈意见") })
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            SettingsNavRow(Icons.Outlined.Info, "版本信息", "当前版本与更新", onClick = { onNavigate("当前版本") })
        }

        Spacer(Modifier.height(20.dp))
        PageSectionLabel("协议与合规")
        AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
            SettingsNavRow(Icons.Outlined.Handshake, "用户协议", "服务协议与使用规范", onClick = { onNavigate("用户协议") })
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            SettingsNavRow(Icons.Outlined.PrivacyTip, "隐私政策", "个人信息收集与使用说明", onClick = { onNavigate("隐私政策") })
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            SettingsNavRow(Icons.Outlined.Person, "个人信息收集清单", "我们收集的信息说明", onClick = { onNavigate("信息收集清单") })
            HorizontalDivider(color = extra.outline.copy(.6f), thickness = 1.dp)
            SettingsNavRow(Icons.Outlined.Policy, "第三方信息共享清单", "与第三方共享的情形", onClick = { onNavigate("第三方共享清单") })
        }
    }
    // The overlay is drawn after the scaffold so it covers the screen while a bitmap is waiting to
    // be cropped.
    cropSource?.let { bmp ->
        AvatarCropOverlay(
            source = bmp,
            onCancel = { cropSource = null },
            onConfirm = { cropped ->
                scope.launch {
                    // Scaling and JPEG compression run on the IO dispatcher, so a large bitmap
                    // does not block the UI thread.
                    val dataUri = withContext(Dispatchers.IO) { croppedToDataUri(cropped) }
                    if (dataUri != null) {
                        avatar = dataUri
                        // The new avatar is only local at this point; the toast tells the user
                        // that saving is still needed.
                        vm.showToast("头像已选择，点击「保存资料」生效")
                    } else {
                        vm.showToast("图片过大，请换一张更小的图片")
                    }
                    // The source is cleared after encoding finishes, in both branches, so the
                    // overlay stays up until the result is ready. Cancel clears it at once.
                    cropSource = null
                }
            },
        )
    }
    // 「领取卡密」弹层（vm.openRedeemSheet 打开）
    RedeemCardSheet(vm)
    }
}

/** 裁剪后的头像转 data URI。 */
private fun croppedToDataUri(bmp: Bitmap): String? = encode(bmp, 85, 256)

/** 按最长边缩放后压缩为 JPEG data URI。 */
private fun encode(source: Bitmap, quality: Int, maxEdge: Int): String {
    // The scale maps the longest side to maxEdge. For example, 1024×768 with maxEdge 256 gives
    // 0.25 and becomes 256×192.
    val scale = maxEdge.toFloat() / maxOf(source.width, source.height)
    val bmp = if (scale < 1f) {
        // Each side is kept at 1 or more so very thin images survive scaling. For example, 4000×10
        // at scale 0.064 gives a height of 0.64, which truncates to 0 and is raised to 1.
        val nw = (source.width * scale).toInt().coerceAtLeast(1)
        val nh = (source.height * scale).toInt().coerceAtLeast(1)
        Bitmap.createScaledBitmap(source, nw, nh, true)
    } else source
    val out = ByteArrayOutputStream()
    // The caller supplies the quality, 85 for cropped avatars, on the 0–100 JPEG scale.
    bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
    val bytes = out.toByteArray()
    // NO_WRAP keeps the Base64 on one line, so the data URI contains no line breaks.
    return "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}

/**
 * Password change form. Checks run in order: old password blank, new password blank, then
 * confirmation mismatch. Only the first failure is shown, and only when all pass are the three
 * values sent to changePassword. This screen does not navigate away on its own.
 */
@Composable
fun PasswordScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state by vm.state.collectAsState()
    val extra = LocalExtraColors.current
    var oldPass by remember { mutableStateOf("") }
    var newPass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    PageScaffold(title = "修改密码", onBack = onBack, subtitle = "修改后需重新登录") {
        AppCard(modifier = Modifier.fillMaxWidth()) {
            // The account name is shown only once login is complete.
            if (state.phase == AuthPhase.LOGGED_IN) {
                Text("账号：" + state.me.displayName, color = extra.muted, style = AppTextStyles.bodyMedium)
                Spacer(Modifier.height(12.dp))
            }
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Any edit to any of the three fields clears the local message, so a stale error
                // disappears as soon as the user types.
                AppTextField(oldPass, { oldPass = it; error = null }, "原密码", modifier = Modifier.fillMaxWidth())
                AppTextField(newPass, { newPass = it; error = null }, "新密码", modifier = Modifier.fillMaxWidth())
                AppTextField(confirm, { confirm = it; error = null }, "确认新密码", modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(16.dp))
            PrimaryActionButton(
                text = "确认修改",
                enabled = !state.busy,
                loading = state.busy,
                onClick = {
                    when {
                        oldPass.isBlank() -> error = "请输入原密码"
                        newPass.isBlank() -> error = "请输入新密码"
                        // The comparison is exact, with no trimming, so a trailing space in only
                        // one field counts as a mismatch.
                        confirm != newPass -> error = "两次输入的新密码不一致"
                        else -> vm.changePassword(oldPass, newPass, confirm)
                    }
                },
            )
        }
        // As on the profile screen, a local message wins, and a server error is shown only when it
        // is not blank.
        val errText = error ?: state.error
        if (error != null || !state.error.isNullOrBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(errText ?: "", color = extra.danger, style = AppTextStyles.bodyMedium)
        }
    }
}

/**
 * Version screen. It shows the app version, the last profile sync time and update details from
 * state.updateInfo, and sends update checks to the caller through onCheckUpdate.
 */
@Composable
fun AboutScreen(vm: AppViewModel, onBack: () -> Unit, onCheckUpdate: () -> Unit) {
    val state by vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
    // A meUpdatedAt of 0 or less, meaning no sync recorded yet, falls back to the current time, so
    // a sync time is always shown.
    val ts = state.meUpdatedAt.takeIf { it > 0 } ?: System.currentTimeMillis()
    val syncTime = sdf.format(Date(ts))
    val update = state.updateInfo
    // An update is reported only when both the update info exists and the updateAvailable flag is
    // set.
    val hasUpdate = update != null && state.updateAvailable
    PageScaffold(title = "版本信息", onBack = onBack, subtitle = "QQ群管") {
        GradientCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                BrandLogo(size = 48.dp, shape = RoundedCornerShape(12.dp))
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Text("QQ群管", color = Color.White, style = AppTextStyles.titleLarge.copy(fontWeight = FontWeight.Black))
                    Spacer(Modifier.height(4.dp))
                    Text("安卓端当前版本", color = Color.White.copy(.75f), style = AppTextStyles.labelRegular)
                    Spacer(Modifier.height(4.dp))
                    // The version reported in state wins. The build's VERSION_NAME is used only
                    // when that string is blank.
                    Text("v" + state.appVersion.ifBlank { BuildConfig.VERSION_NAME }, color = Color.White, style = AppTextStyles.bodySmall.copy(fontWeight = FontWeight.ExtraBold))
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
            SettingRow(label = "同步时间", value = syncTime)
            SettingDivider()
            // A missing update, a null server version and a blank one all show "--".
            SettingRow(label = "服务器版本", value = update?.serverVersion?.ifBlank { "--" } ?: "--")
            if (update != null) {
                SettingDivider()
                SettingRow(label = "最低 Android", value = update.minAndroidVersion ?: "未提供")
                // A device below the minimum version is shown in the weChat extra color instead of
                // primary.
                SettingRow(label = "当前适配", value = if (update.androidMeetsMin) "满足" else "不满足", valueColor = if (update.androidMeetsMin) cs.primary else extra.weChat)
            }
        }
        Spacer(Modifier.height(16.dp))
        AppCard(modifier = Modifier.fillMaxWidth()) {
            AppGradientButton(
                enabled = !state.busy,
                onClick = onCheckUpdate,
                modifier = Modifier.fillMaxWidth().height(44.dp),
            ) {
                Icon(Icons.Filled.Refresh, null, Modifier.size(16.dp), tint = Color.White)
                Spacer(Modifier.width(6.dp))
                Text("检测更新", style = AppTextStyles.titleMedium.copy(fontWeight = FontWeight.Black))
            }
            Spacer(Modifier.height(10.dp))
            // This message depends on hasUpdate only, so it also reads "up to date" before any
            // check has run.
            Text(
                if (hasUpdate) "检测到新版本，点击「更新」跳转 Google Play 安装。" else "已是最新版本。",
                color = if (hasUpdate) extra.warning else cs.primary,
                style = AppTextStyles.labelRegular,
            )
        }
        Spacer(Modifier.height(16.dp))
        ConfigNoticeCard(
            onRefresh = { vm.refresh() },
            busy = state.busy,
            title = "数据同步",
            message = "所有配置均保存在服务器，多端实时一致",
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "本应用内置的群功能、卡密续费与资料管理均直接对接后台接口，无需跳转网页。",
            color = extra.muted,
            style = AppTextStyles.labelRegular,
        )
    }
}

/**
 * Label/value row: the weighted spacer pushes the value to the right edge. A null valueColor falls
 * back to onSurface.
 */
@Composable
private fun SettingRow(label: String, value: String, valueColor: Color? = null) {
    val cs = MaterialTheme.colorScheme
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = cs.onSurfaceVariant, style = AppTextStyles.bodyMedium)
        Spacer(Modifier.weight(1f))
        Text(value, color = valueColor ?: cs.onSurface, style = AppTextStyles.bodyMedium.copy(fontWeight = FontWeight.ExtraBold))
    }
}

/**
 * Static login FAQ. The registration item is added only when allowRegister is true.
 */
@Composable
fun HelpScreen(onBack: () -> Unit, allowRegister: Boolean = false) {
    val extra = LocalExtraColors.current
    PageScaffold(title = "登录帮助", onBack = onBack, subtitle = "账号相关问题") {
        GradientCard(modifier = Modifier.fillMaxWidth()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("登录遇到问题？", color = Color.White, style = AppTextStyles.titleLarge.copy(fontWeight = FontWeight.Black))
                    Spacer(Modifier.height(4.dp))
                    Text("以下常见情况可参考处理；仍无法登录时请联系站点管理员。", color = Color.White.copy(.8f), style = AppTextStyles.bodyMedium)
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        PageSectionLabel("常见问题")
        AppCard(modifier = Modifier.fillMaxWidth()) {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                HelpItem(Icons.Filled.Lock, "忘记密码怎么办？", "请联系站点管理员重置密码；绑定邮箱后可用邮箱找回功能。")
                HelpItem(Icons.Filled.PhoneAndroid, "换设备后无法登录？", "首次在新设备登录需短信或邮箱验证，按提示完成即可。")
                HelpItem(Icons.Filled.AccountCircle, "提示账号或密码错误？", "请确认大小写与输入法，同一维度连续失败多次会触发风控暂时锁定。")
                HelpItem(Icons.Filled.Email, "验证码收不到？", "检查拼写与垃圾邮件箱；邮件可能延迟，可稍后在倒计时结束后重试。")
                HelpItem(Icons.Filled.Refresh, "登录后数据不同步？", "下拉页面刷新或前往「设置 → 版本信息」查看版本与新版状态。")
                if (allowRegister) {
                    HelpItem(Icons.Filled.PersonAdd, "注册相关问题", "注册前请仔细阅读《用户协议》与《隐私政策》，注册即视为同意相关协议。")
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Text(
            text = "如仍无法解决，请把账号与遇到的问题反馈给站点管理员。",
            color = extra.muted,
            style = AppTextStyles.labelRegular,
        )
    }
}

/**
 * FAQ entry: an icon on a tinted tile next to a title and body text. The tile uses primary at 10%
 * opacity behind a primary-tinted icon.
 */
@Composable
internal fun HelpItem(icon: ImageVector, title: String, content: String) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    Row(verticalAlignment = Alignment.Top) {
        Box(Modifier.size(36.dp).clip(AppShapes.iconTile).background(cs.primary.copy(.10f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, modifier = Modifier.size(20.dp), tint = cs.primary)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = cs.onSurface, style = AppTextStyles.titleMedium)
            Spacer(Modifier.height(4.dp))
            Text(content, color = extra.muted, style = AppTextStyles.bodyMedium)
        }
    }
}

// ==== 本页用到的小部件 ====

/** 品牌渐变按钮：内容由调用处给出（图标 + 文字）。 */
@Composable
private fun AppGradientButton(enabled: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable RowScope.() -> Unit) {
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // When disabled, the gradient uses the muted color at both ends, giving a flat grey fill as a
    // visual cue alongside the disabled click.
    val brush = if (enabled) Brush.linearGradient(listOf(extra.brandCyan, cs.primary)) else Brush.linearGradient(listOf(extra.muted, extra.muted))
    // Clip comes before background and clickable, so both the gradient and the ripple follow the
    // button shape. Padding comes last, so the whole padded area is clickable.
    Row(
        modifier = modifier.heightIn(min = 40.dp).clip(AppShapes.button).background(brush)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The white content color makes Icon and Text inside the slot default to white without
        // each caller setting a tint.
        CompositionLocalProvider(LocalContentColor provides Color.White) { content() }
    }
}

@Composable
private fun AppPrimaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    // The shared button shape and a 44dp minimum height line up with the outlined variant when
    // they sit side by side.
    Button(onClick, modifier.heightIn(min = 44.dp), enabled = enabled, shape = AppShapes.button) { Text(text) }
}

@Composable
private fun AppSecondaryButton(text: String, onClick: () -> Unit, enabled: Boolean = true, modifier: Modifier = Modifier) {
    OutlinedButton(onClick, modifier.heightIn(min = 44.dp), enabled = enabled, shape = AppShapes.button) { Text(text) }
}

/** 用户头像：有头像时显示图片，否则显示昵称首字。 */
@Composable
private fun AuthorAvatar(me: MeInfo, avatar: String, size: Dp, corner: Dp, fontSize: TextUnit) {
    // Avatar tile: any avatar string that is not blank goes to RemoteAvatar, which receives both
    // URLs and data URIs from this screen. Otherwise the tile shows an initial.
    val cs = MaterialTheme.colorScheme
    Box(Modifier.size(size).clip(RoundedCornerShape(corner)).background(Color.White.copy(.22f)), contentAlignment = Alignment.Center) {
        if (avatar.isNotBlank()) {
            RemoteAvatar(avatar, me.displayName, size = size)
        } else {
            // The initial is the first character of the trimmed name, uppercased, with "Q" when
            // the name is empty. For example, "  alice" gives "A".
            Text(me.displayName.trim().take(1).ifBlank { "Q" }.uppercase(), color = cs.primary, fontSize = fontSize, fontWeight = FontWeight.Black)
        }
    }
}

@Composable
private fun BrandLogo(size: Dp, shape: Shape) {
    val extra = LocalExtraColors.current
    Box(
        Modifier.size(size).clip(shape).background(Brush.linearGradient(listOf(extra.brandCyan, MaterialTheme.colorScheme.primary))),
        contentAlignment = Alignment.Center,
    ) { Text("Q", color = Color.White, fontWeight = FontWeight.Black, fontSize = (size.value * 0.5f).sp) }
}

/** 小状态胶囊：color 作字色，淡色作底。 */
@Composable
private fun PremiumStatusPill(label: String, color: Color) {
    // A corner of 50 percent turns the padded text into a capsule, with the label color at 12%
    // opacity as its fill.
    Text(
        label,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(color.copy(.12f)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = color,
        style = AppTextStyles.labelRegular,
    )
}

@Composable
private fun SettingDivider() {
    // Same styling as the inline dividers in ProfileEditScreen.
    HorizontalDivider(color = LocalExtraColors.current.outline.copy(.6f), thickness = 1.dp)
}

/** 管理员：QQ 互联配置自检（AppID、AppKey、回调地址与服务器环境）。 */
@Composable
private fun QqConnectConfigCard(vm: AppViewModel) {
    // Admin self-check of the QQ Connect configuration. The check runs once when the card enters
    // composition, and the card shows a loading line until state.qqConfig arrives.
    val state by vm.state.collectAsState()
    val extra = LocalExtraColors.current
    LaunchedEffect(Unit) { vm.qqConnectCheck() }
    PageSectionLabel("QQ 互联")
    AppCard(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp)) {
        val cfg = state.qqConfig
        if (cfg == null) {
            Text("正在读取 QQ 互联配置…", color = extra.muted, style = AppTextStyles.bodyMedium)
        } else {
            // Local helper that maps a flag to a yes/no label for the rows below.
            fun yes(b: Boolean) = if (b) "是" else "否"
            SettingRow("QQ 登录", if (cfg.enabled) "已开启" else "未开启", if (cfg.enabled) extra.success else extra.muted)
            SettingDivider()
            SettingRow("AppID", cfg.appId.ifBlank { "未配置" })
            // Only whether the AppKey is set is shown, never its value. An unset key is
            // highlighted in the danger color.
            SettingRow("AppKey", if (cfg.appKeySet) "已设置" else "未设置", if (cfg.appKeySet) null else extra.danger)
            SettingRow("回调地址", cfg.callback.ifBlank { "--" })
            SettingDivider()
            SettingRow("允许 QQ 注册", yes(cfg.allowRegister))
            SettingRow("邮件推送", yes(cfg.mailEnabled))
            // Rows whose failure would block QQ login, namely a missing curl or a missing callback
            // page, are shown in red. A null color keeps the default.
            SettingRow("服务器 curl", yes(cfg.curl), if (cfg.curl) null else extra.danger)
            SettingRow("回调页面", if (cfg.pageExists) "存在" else "缺失", if (cfg.pageExists) null else extra.danger)
        }
    }
}
