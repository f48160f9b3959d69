/*
 * Renders the bridge-script card, whose two buttons both call loadBridgeSource with the same
 * scope, busy flag, view model and zone/configured states and differ only in what their callback
 * does with the returned source. The download path writes the source into the app-specific
 * Downloads folder, turns the file into a FileProvider content URI and opens a share chooser. The
 * copy path puts the source on the clipboard. The hint and warning text read bridgeZones and
 * bridgeConfigured, and both buttons take their busy or enabled state from bridgeBusy.
 */
package com.landelor.qqbot.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Environment

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider

import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.PrimaryActionButton
import com.landelor.qqbot.ui.theme.AppShapes
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.ExtraColors

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** 下载游戏端 HTTP 桥接脚本（game_bridge.php），按后台分区配置生成。 */
internal class GameZoneBridgeContent(
    private val cs: ColorScheme,
    private val extra: ExtraColors,
    private val bridgeScope: CoroutineScope,
    private val vm: AppViewModel,
    private val context: Context,
    private val clipboard: ClipboardManager,
    private val bridgeZones: MutableState<Int>,
    private val bridgeConfigured: MutableState<Boolean>,
    private val bridgeBusy: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("桥接脚本", color = cs.onSurface, style = AppTextStyles.titleMedium)
        Spacer(Modifier.height(6.dp))
        // The suffix is added only for a positive count, so 3 gives "… · 已写入 3 个分区", while 0
        // leaves the base sentence alone.
        val zonesHint = buildString {
            append("按后台分区配置生成 game_bridge.php，部署到游戏服 Web 目录后覆盖即可")
            val n = bridgeZones.value
            if (n > 0) append(" · 已写入 $n 个分区")
        }
        Text(zonesHint, style = AppTextStyles.labelRegular, color = extra.muted)
        // The warning depends only on the configured flag, not on the zone count.
        if (!bridgeConfigured.value) {
            Spacer(Modifier.height(6.dp))
            Text(
                "尚未配置 HTTP 桥接分区，请先新增分区",
                style = AppTextStyles.labelRegular,
                color = extra.warning,
            )
        }

        Spacer(Modifier.height(12.dp))

        PrimaryActionButton(
            text = "下载桥接脚本",
            onClick = {
                loadBridgeSource(
                    bridgeScope, bridgeBusy, vm, bridgeZones, bridgeConfigured,
                ) { source, filename, zones, configured ->
                    val dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
                    // getExternalFilesDir can return null when external storage is unavailable, so
                    // this returns before any write; return@loadBridgeSource leaves only this
                    // callback.
                    if (dir == null) {
                        vm.showToast("无法访问下载目录")
                        return@loadBridgeSource
                    }
                    try {
                        // Both slash kinds are stripped so the file always lands directly in dir,
                        // e.g. "x/y\\z.php" becomes "z.php"; a blank result falls back to
                        // game_bridge.php.
                        val name = filename.substringAfterLast('/').substringAfterLast('\\')
                            .ifBlank { "game_bridge.php" }
                        val file = File(dir, name)
                        // An existing file with the same name is overwritten.
                        file.writeText(source, Charsets.UTF_8)
                        // getUriForFile throws IllegalArgumentException if the file is outside the
                        // provider's configured paths, and that exception is caught below.
                        val uri = FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            file,
                        )
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/x-php"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Without this grant the receiving app could not read the content URI.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        context.startActivity(
                            Intent.createChooser(send, "保存桥接脚本"),
                        )
                        // The unconfigured case is checked first, so it warns even though a script
                        // was still written and shared.
                        vm.showToast(
                            when {
                                !configured -> "尚未配置 HTTP 桥接分区，请先新增分区"
                                zones > 0 -> "桥接脚本已生成（$zones 个分区），请选择保存位置"
                                else -> "桥接脚本已生成，请选择保存位置"
                            },
                        )
                    } catch (e: Exception) {
                        // Errors from writing, from the URI lookup or from starting the chooser
                        // all end here, and a null message shows as 未知错误.
                        vm.showToast("保存桥接脚本失败：${e.message ?: "未知错误"}")
                    }
                }
            },
            busy = bridgeBusy.value,
        )

        Spacer(Modifier.height(8.dp))

        // The copy action ignores the filename and the zone count and is disabled while bridgeBusy
        // is true.
        OutlinedButton(
            onClick = {
                loadBridgeSource(
                    bridgeScope, bridgeBusy, vm, bridgeZones, bridgeConfigured,
                ) { source, _, _, configured ->
                    clipboard.setText(AnnotatedString(source))
                    // The source is copied even when unconfigured, and only the toast differs.
                    vm.showToast(
                        when {
                            !configured -> "尚未配置 HTTP 桥接分区，请先新增分区"
                            else -> "桥接脚本内容已复制"
                        },
                    )
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            shape = AppShapes.button,
            enabled = !bridgeBusy.value,
        ) {
            Text("复制内容")
        }

    }
}
