/*
 * Runs a phone-side QR login for a desktop session. A ticket comes from the camera preview, or
 * from text the user pastes in, and every path passes through normalizeTicket and onTicket into
 * vm.qrLoginScan. The screen is a priority-ordered state machine built from remembered Compose
 * state: result, then scanning, then scanInfo, then missing permission, then camera error,
 * otherwise the live preview. Once account info arrives, the user confirms with vm.qrLoginConfirm
 * (optionally with authorization) or cancels with vm.qrLoginCancel. resetScan clears every step
 * and bumps scanRound so the preview is rebuilt. Frame decoding runs on one background thread and
 * tries a 90° rotated luminance plane before the original orientation.
 */
package com.landelor.qqbot.ui.screens

import android.Manifest
import android.hardware.Camera
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.qrLoginConfirm
import com.landelor.qqbot.qrLoginScan
import com.landelor.qqbot.data.QrLoginScanInfo
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Regex

// 旧版二维码内容前缀：QQBOT-QRLOGIN:<ticket>（也兼容裸 ticket）
private const val LEGACY_TICKET_PREFIX = "QQBOT-QRLOGIN:"
/**
 * Matches 32 to 64 hex characters of either case with nothing before or after. For example, a
 * 40-character hex string passes, while a 31-character one or one containing a space fails. Every
 * ticket source must pass this check.
 */
private val TICKET_RE = Regex("^[a-fA-F0-9]{32,64}$")

/**
 * App 扫码登录电脑端：本机相机识别电脑端二维码，向后台提交 ticket。
 * 相机不可用或识别不了时，可在下方「手动输入」中粘贴登录地址或凭证。
 */
@Composable
fun QrLoginScreen(vm: AppViewModel, onBack: () -> Unit) {
    // Only siteName is read from this state here; collectAsState recomposes the screen whenever
    // the view model's state changes.
    val state by vm.state.collectAsState()
    val c = LocalExtraColors.current

    // Stays false until the permission callback reports a grant, so the camera preview branch is
    // never composed before then.
    var granted by remember { mutableStateOf(false) }
    var ticket by remember { mutableStateOf<String?>(null) }
    var scanInfo by remember { mutableStateOf<QrLoginScanInfo?>(null) }
    var scanning by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // The first value is the success flag and the second is the message to show. A non-null result
    // outranks every other branch and makes onTicket ignore new tickets until resetScan clears it.
    var result by remember { mutableStateOf<Pair<Boolean, String>?>(null) } // ok, text
    var cameraError by remember { mutableStateOf<String?>(null) }
    var showManual by remember { mutableStateOf(false) }
    var manualText by remember { mutableStateOf("") }
    var manualError by remember { mutableStateOf<String?>(null) }
    // Used as the key around QrCameraPreview. Incrementing it disposes the old preview, with its
    // camera, executor and decoded flag, and builds a fresh one that can decode again.
    var scanRound by remember { mutableStateOf(0) } // 每 +1 重建相机扫码器

    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok -> granted = ok }
    // Requests camera permission once on first composition; the grant button further down
    // relaunches the same request.
    LaunchedEffect(Unit) { launcher.launch(Manifest.permission.CAMERA) }

    // Returns every step to the live-preview state. showManual is not touched, so an open manual
    // card stays open.
    fun resetScan() {
        result = null; ticket = null; scanInfo = null
        scanning = false; busy = false; cameraError = null
        manualText = ""; manualError = null; scanRound++
    }

    // 扫码识别到令牌 / 手动提交令牌后：提交后台拿到待登录的账号（第一步：可选授权）
    fun onTicket(t: String) {
        // Guards against duplicate tickets: while a ticket is in progress or a result is shown,
        // further camera hits and submissions are dropped until resetScan runs.
        if (ticket != null || result != null) return
        ticket = t; scanning = true
        // When info comes back null, err becomes a failed result and the result card replaces the
        // spinner.
        vm.qrLoginScan(t) { info, err ->
            scanning = false
            if (info != null) scanInfo = info else result = false to err
        }
    }

    PageScaffold("扫码登录电脑端", onBack, subtitle = "对接后台「App 扫码登录」") {
        AppCard(Modifier.fillMaxWidth()) {
            Text("打开后台，登录账号后用本机相机扫描电脑端二维码。App 会急速提交登录，匹配到刚提交扫码/密码的那个账号，电脑端无需操作。", color = c.muted)
            if (state.siteName.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                Text("将在此节点操作：${state.siteName}", color = MaterialTheme.colorScheme.primary)
            }
        }
        Spacer(Modifier.height(16.dp))

        // Branches are checked top to bottom. For example, a granted camera that reported an error
        // shows the error card, and a result always wins over scanning.
        when {
            result != null -> {
                // The non-null check in the branch condition allows this unwrap; destructuring
                // yields the success flag and the message.
                val (ok, msg) = result!!
                AppCard(Modifier.fillMaxWidth()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(if (ok) Icons.Default.CheckCircle else Icons.Default.ErrorOutline, null,
                            tint = if (ok) c.green else c.red)
                        Spacer(Modifier.width(8.dp))
                        Text(msg, fontWeight = FontWeight.Bold)
                    }
                }
                Spacer(Modifier.height(16.dp))
                PrimaryActionButton("继续扫码", onClick = { resetScan() })
            }
            scanning -> AppCard(Modifier.fillMaxWidth()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.width(18.dp).height(18.dp))
                    Spacer(Modifier.width(10.dp))
                    Text("正在识别待登录账号…", color = c.muted)
                }
            }
            // 已识别到账号：展示账号信息 + 可选“一并授权”，确认后提交
            scanInfo != null -> {
                val info = scanInfo!!
                AppCard(Modifier.fillMaxWidth()) {
                    Text("已识别待登录账号", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(8.dp))
                    if (info.nickname.isNotBlank()) InfoLine("昵称", info.nickname)
                    // Shows gosuiUid, falls back to uid, and shows a dash when both are blank.
                    InfoLine("账号", info.gosuiUid.ifBlank { info.uid }.ifBlank { "—" })
                    if (info.gender.isNotBlank()) InfoLine("性别", info.gender)
                    if (info.age.isNotBlank()) InfoLine("年龄", info.age)
                    if (info.vipLabel.isNotBlank()) InfoLine("VIP", info.vipLabel)
                    // 是否一并授权：有授权标题才可授权
                    val canAuth = info.accountLabel.isNotBlank()
                    // Authorization starts on whenever it is possible, and remember keeps the
                    // user's later choice across recompositions of this card.
                    var withAuth by remember { mutableStateOf(canAuth) }
                    Spacer(Modifier.height(10.dp))
                    Row(
                        Modifier.fillMaxWidth().clickable(enabled = canAuth, onClick = { withAuth = !withAuth }),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("一并授权「${if (canAuth) info.accountLabel else "未知标题，将只登录"}」",
                                fontWeight = FontWeight.Bold)
                            Text(
                                if (canAuth) (info.accountDesc.ifBlank { "授权后本机持续最高权限签到；电脑端服务器到期但账号 VIP 未到期将自动续签" }) + "（默认开启）"
                                else "本机标题不支持授权，本次只提交登录",
                                color = c.muted, style = AppTextStyles.labelRegular
                            )
                        }
                        Checkbox(checked = withAuth, onCheckedChange = { withAuth = it }, enabled = canAuth)
                    }
                    // 受限提示
                    if (!info.hint.isNullOrBlank()) {
                        Spacer(Modifier.height(8.dp))
                        Row(Modifier.fillMaxWidth().background(c.warningBg, RoundedCornerShape(10.dp)).padding(10.dp)) {
                            Icon(Icons.Default.ErrorOutline, null, tint = c.red, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(6.dp))
                            Text(info.hint, color = c.muted)
                        }
                    }
                    Spacer(Modifier.height(16.dp))
                    // While busy, the button is disabled and shows a loader, so a second confirm
                    // cannot be sent. The callback clears busy and stores the outcome as result,
                    // which switches the screen to the result card.
                    PrimaryActionButton(
                        if (busy) "提交中..." else if (withAuth) "确认登录并授权" else "确认登录",
                        enabled = !busy, loading = busy,
                        onClick = {
                            busy = true
                            vm.qrLoginConfirm(info, withAuth) { ok, msg ->
                                busy = false; result = ok to msg
                            }
                        },
                    )
                    Spacer(Modifier.height(8.dp))
                    // Tells the backend to drop this ticket, then resets locally so the camera
                    // restarts under a new scanRound.
                    TextButton(onClick = { vm.qrLoginCancel(info.ticket); resetScan() }, modifier = Modifier.fillMaxWidth()) { Text("取消，重新识别") }
                }
            }
            // Reached only when no result, scan or account info is pending, so a manually
            // submitted ticket can still proceed without camera permission.
            !granted -> {
                AppCard(Modifier.fillMaxWidth()) {
                    Text("需要相机权限", fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text("App 需要相机识别电脑端二维码。", color = c.muted)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = { launcher.launch(Manifest.permission.CAMERA) }, modifier = Modifier.fillMaxWidth()) { Text("授予相机权限") }
                }
                Spacer(Modifier.height(12.dp))
                ManualTicketButton(onClick = { showManual = true })
            }
            // Set by the preview's onError when opening or configuring the camera throws. Retry
            // clears it and bumps scanRound to try the camera again.
            cameraError != null -> {
                AppCard(Modifier.fillMaxWidth()) {
                    Text("相机预览不可用", fontWeight = FontWeight.Bold, color = c.red)
                    Spacer(Modifier.height(6.dp))
                    Text(cameraError ?: "", color = c.muted)
                    Spacer(Modifier.height(8.dp))
                    Text("手动输入电脑端二维码链接里的登录凭证亦可。", color = c.muted)
                    Spacer(Modifier.height(12.dp))
                    OutlinedButton(onClick = { resetScan() }, modifier = Modifier.fillMaxWidth()) { Text("重试") }
                }
                Spacer(Modifier.height(12.dp))
                ManualTicketButton(onClick = { showManual = true })
            }
            else -> {
                Box(
                    Modifier.fillMaxWidth().height(320.dp).background(Color.Black, RoundedCornerShape(18.dp)),
                ) {
                    // key tears down and recreates QrCameraPreview whenever scanRound changes.
                    key(scanRound) {
                        QrCameraPreview(Modifier.fillMaxSize(),
                            onTicket = { onTicket(it) },
                            onError = { cameraError = it })
                    }
                    // 扫码框
                    Box(Modifier.align(Alignment.Center).size(210.dp)
                        .border(2.dp, Color.White.copy(alpha = 0.85f), RoundedCornerShape(14.dp)))
                    Text("将电脑端二维码放入框内",
                        Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp)
                            .background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
                            .padding(horizontal = 10.dp, vertical = 5.dp),
                        color = Color.White.copy(alpha = 0.9f), style = AppTextStyles.labelRegular)
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Refresh, null, tint = c.muted)
                    Spacer(Modifier.width(8.dp))
                    Text("二维码 5 分钟内有效，过期请在电脑端点「刷新二维码」", color = c.muted, style = AppTextStyles.labelRegular)
                }
                Spacer(Modifier.height(6.dp))
                ManualTicketButton(onClick = { showManual = true })
            }
        }

        // The manual card is composed below whichever branch above is active, independently of the
        // when.
        if (showManual) {
            Spacer(Modifier.height(12.dp))
            // 手动输入凭证：可粘贴完整登录链接（?qrlogin= 后的凭证串）或直接粘贴凭证串
            AppCard(Modifier.fillMaxWidth()) {
                val clipboard = LocalClipboardManager.current

                Text("手动输入凭证", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("用电脑端二维码解码出的完整登录地址（链接里 ?qrlogin= 后面那串字符），",
                    color = c.muted, style = AppTextStyles.labelRegular)
                Text("可直接粘贴整个链接或只粘贴凭证串。输入框手动输入有时不好使，",
                    color = c.muted, style = AppTextStyles.labelRegular)
                Text("建议先用系统相机扫码拿到链接，再点下方按钮粘贴。", color = c.muted, style = AppTextStyles.labelRegular)
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = manualText,
                    onValueChange = { manualText = it; manualError = null },
                    label = { Text("登录地址 / 凭证") },
                    placeholder = { Text("https://qqbot.example/?qrlogin=xxxx 或 直接粘凭证") },
                    minLines = 2,
                    singleLine = false,
                    modifier = Modifier.fillMaxWidth(),
                )
                if (manualError != null) {
                    Spacer(Modifier.height(6.dp))
                    Text(manualError.orEmpty(), color = c.red, style = AppTextStyles.labelRegular)
                }
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(
                        onClick = {
                            // 直接读剪贴板，不依赖键盘/输入框长按粘贴
                            val t = clipboard.getText()?.text?.trim().orEmpty()
                            if (t.isNotEmpty()) { manualText = t; manualError = null }
                        },
                        modifier = Modifier.weight(1f),
                    ) { Text("从剪贴板粘贴") }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = {
                            val t = normalizeTicket(manualText)
                            if (t == null) {
                                manualError = "未识别到登录凭证，请检查是否完整复制（或登录地址里的 ?qrlogin= 参数）"
                            } else {
                                showManual = false
                                // Must run before onTicket: it clears ticket and result, without
                                // which the guard in onTicket would discard the new ticket. It
                                // also bumps scanRound.
                                resetScan()
                                onTicket(t)
                            }
                        },
                        enabled = manualText.trim().isNotEmpty(),
                        modifier = Modifier.weight(1f),
                    ) { Text("提交登录") }
                }
            }
        }
    }
}

/** 账号信息的一行：左侧标签，右侧取值 */
@Composable
private fun InfoLine(label: String, value: String) {
    val c = LocalExtraColors.current
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // A fixed 76dp label column keeps values aligned across rows.
        Text(label, modifier = Modifier.width(76.dp), color = c.muted, style = AppTextStyles.bodyMedium)
        Text(value, color = MaterialTheme.colorScheme.onSurface, style = AppTextStyles.bodyMedium)
    }
}

/** 手动输入电脑端登录凭证的折叠按钮（应对无相机 / 相机识别不了） */
@Composable
private fun ManualTicketButton(onClick: () -> Unit) {
    val c = LocalExtraColors.current
    // Only reports the tap through onClick; QrLoginScreen decides to show the manual card.
    TextButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Icon(Icons.Default.Edit, null, Modifier.size(18.dp), tint = c.muted)
        Spacer(Modifier.width(6.dp))
        Text("扫码识别不了？手动输入票据", color = c.muted, style = AppTextStyles.bodyMedium)
    }
}

/** 相机预览 + 逐帧解码二维码。 */
@Composable
private fun QrCameraPreview(modifier: Modifier, onTicket: (String) -> Unit, onError: (String) -> Unit) {
    // Set once a frame yields a valid ticket. After that the preview callback drops every frame,
    // so onTicket fires at most once per preview instance. Only recreating the composable through
    // scanRound resets it.
    val decoded = remember { AtomicBoolean(false) }
    // Time in milliseconds of the last frame handed to the decoder; the preview callback uses it
    // for throttling.
    val lastFrame = remember { AtomicLong(0L) }
    // A single decoder thread, so frames are decoded one after another; it is shut down when the
    // preview leaves composition.
    val executor = remember { Executors.newSingleThreadExecutor() }
    DisposableEffect(Unit) { onDispose { executor.shutdown() } }

    // The factory runs once per view. camera lives in this closure, is opened when the surface is
    // created and released when the surface is destroyed.
    AndroidView(modifier = modifier, factory = { ctx ->
        val view = SurfaceView(ctx)
        var camera: Camera? = null
        view.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                try {
                    // Any failure while opening or configuring the camera lands in the catch below
                    // and is reported through onError.
                    val cam = Camera.open()
                    camera = cam
                    // Rotates only the on-screen preview; callback frames keep the sensor
                    // orientation, which is why decodeQr tries a rotated copy first.
                    cam.setDisplayOrientation(90)
                    cam.setPreviewDisplay(holder)
                    // The preview size is read once here, and every frame is decoded with these
                    // dimensions.
                    val previewSize = cam.parameters.previewSize
                    cam.setPreviewCallback { data, _ ->
                        if (data == null || decoded.get()) return@setPreviewCallback
                        // 节流：约 250ms 最多解码一帧
                        val now = System.currentTimeMillis()
                        // For example, a frame at 1000 ms is decoded, frames at 1100 and 1200 ms
                        // are skipped, and the next frame at 1250 ms or later is accepted.
                        if (now - lastFrame.get() < 250L) return@setPreviewCallback
                        lastFrame.set(now)
                        executor.execute {
                            val text = decodeQr(data, previewSize.width, previewSize.height) ?: return@execute
                            val t = normalizeTicket(text) ?: return@execute
                            // compareAndSet lets only the first successful decode through, even if
                            // the executor finishes two frames. onTicket is posted to the main
                            // thread because it writes Compose state.
                            if (decoded.compareAndSet(false, true)) {
                                Handler(Looper.getMainLooper()).post { onTicket(t) }
                            }
                        }
                    }
                    cam.startPreview()
                } catch (e: Exception) {
                    // Releases a camera that was opened before a later step threw.
                    camera?.release()
                    camera = null
                    onError(e.message ?: "相机打开失败")
                }
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                camera?.let {
                    // The callback is cleared before stopping and releasing so that no frame is
                    // delivered to a released camera.
                    it.setPreviewCallback(null)
                    it.stopPreview()
                    it.release()
                }
                camera = null
            }
        })
        view
    })
}

/**
 * 先把亮度块旋转 90° 后解码，失败再按原方向解码（兼容相机画面朝向）。
 *   nv21=相机帧（只用到前 width*height 字节的亮度）；width=原始宽；height=原始高。
 */
internal fun decodeQr(nv21: ByteArray, width: Int, height: Int): String? {
    // Rejects non-positive sizes and buffers shorter than the luminance plane; for example, a
    // 640x480 frame needs at least 307200 bytes.
    if (width <= 0 || height <= 0 || nv21.size < width * height) return null
    // Limits the reader to QR codes and asks it to spend extra effort on each frame.
    val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE), DecodeHintType.TRY_HARDER to true)
    // 旋转 90
    val rot = ByteArray(width * height)
    var idx = 0
    // Rotates clockwise: source pixel (x, y) goes to row x, column height-1-y of an image that is
    // height pixels wide. With width 3 and height 2, source (0,0) lands at index 0*2+1=1 and
    // source (2,1) lands at index 2*2+0=4.
    for (y in 0 until height) for (x in 0 until width) { rot[x * height + (height - y - 1)] = nv21[idx]; idx++ }
    // The rotated image is height wide and width tall, hence the swapped arguments. The unrotated
    // plane is tried only when the rotated attempt returns null.
    return decode(rot, height, width, hints) ?: decode(nv21, width, height, hints)
}

private fun decode(data: ByteArray, w: Int, h: Int, hints: Map<DecodeHintType, Any>): String? {
    return try {
        // Treats the first w*h bytes as luminance, uses the whole frame as the crop area and
        // applies no horizontal flip.
        val src = PlanarYUVLuminanceSource(data, w, h, 0, 0, w, h, false)
        val bb = BinaryBitmap(HybridBinarizer(src))
        // Any exception from the reader, including a not-found result, turns into null.
        MultiFormatReader().apply { setHints(hints) }.decodeWithState(bb).text
    } catch (_: Throwable) { null }
}

/** 归一化电脑端登录凭证：裸登录凭证/‘QQBOT-QRLOGIN:<凭证>’或电脑端登录地址内 ?qrlogin= 参数。 */
internal fun normalizeTicket(raw: String): String? {
    // Surrounding whitespace is ignored for every input form.
    val s = raw.trim()
    if (s.isEmpty()) return null
    // 旧版 QQBOT-QRLOGIN: 格式（保持兼容）
    if (s.startsWith(LEGACY_TICKET_PREFIX, true)) {
        val t = s.substring(LEGACY_TICKET_PREFIX.length).trim()
        return if (TICKET_RE.matches(t)) t else null
    }
    // A bare ticket is returned unchanged.
    if (TICKET_RE.matches(s)) return s
    // 电脑端登录链接：?qrlogin=<登录凭证>
    if (s.contains("?") || s.contains("=")) {
        try {
            val uri = android.net.Uri.parse(s)
            val host = uri.host
            // Continues only when the link has no host, such as a bare query starting with ?, or
            // its host equals the one parsed from the built-in literal. Links with any other host
            // fall through to null.
            if (host.isNullOrBlank() || host == android.net.Uri.parse("https://qqbot.example").host) {
                // The qrlogin parameter wins over t, and null is returned at once when neither is
                // present.
                val t = uri.getQueryParameter("qrlogin") ?: uri.getQueryParameter("t") ?: return null
                if (TICKET_RE.matches(t)) return t
            }
        } catch (_: Throwable) { /* ignore */ }
    }
    return null
}
