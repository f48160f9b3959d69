package com.landelor.qqbot.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.checkUpdate
import com.landelor.qqbot.ui.components.AppCard
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PageScaffold
import com.landelor.qqbot.ui.theme.AppTextStyles
import com.landelor.qqbot.ui.theme.LocalExtraColors

/** 应用更新：检查 update.json → 下载安装包 → 交给系统安装器（缺权限时先引导授权）。 */
@Composable
fun UpdateScreen(vm: AppViewModel, onBack: () -> Unit) {
    val state = vm.state.collectAsState()
    val cs = MaterialTheme.colorScheme
    val extra = LocalExtraColors.current
    // 进入页面即检查一次
    LaunchedEffect(Unit) { vm.checkUpdate(false) }
    val st = state.value
    val hasNew = st.updateInfo != null && st.updateAvailable

    PageScaffold(title = "检查更新", onBack = onBack, subtitle = "安卓端安装包") {
        AppCard(Modifier.fillMaxWidth()) {
            when {
                st.updateDownloading -> DownloadProgress(cs, extra, state)
                st.updateNeedPermission -> UpdateScreenInstallContent(vm, extra, cs)
                hasNew -> {
                    Text("发现新版本 v${st.updateInfo?.versionName}", style = AppTextStyles.titleMedium, color = cs.onSurface)
                    Spacer(Modifier.height(AppDimens.innerGap))
                    Text(
                        if (st.updateReady) "安装包已下载，点击「立即安装」。" else "可下载安装包后安装。",
                        style = AppTextStyles.bodyMedium,
                        color = extra.muted,
                    )
                }
                st.updateInfo != null -> UpToDateContent(extra, cs)
                else -> Text(if (st.updateChecking) "正在检查更新…" else "尚未检查更新", style = AppTextStyles.bodyMedium, color = extra.muted)
            }
            if (!st.updateNeedPermission) {
                Spacer(Modifier.height(AppDimens.itemGap))
                UpdateActions(vm, hasNew, state)
            }
        }
        if (!st.updateError.isNullOrBlank()) {
            Spacer(Modifier.height(AppDimens.itemGap))
            Text(st.updateError, color = extra.danger, style = AppTextStyles.bodyMedium)
        }
        Spacer(Modifier.height(AppDimens.cardGap))
        AppCard(Modifier.fillMaxWidth()) { VersionInfo(cs, st.updateInfo, state) }
    }
}
