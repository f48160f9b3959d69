/*
 * Builds the update buttons from the state value passed in. A recheck button always appears. Below
 * it comes either a download button or an install button, and the two never appear together
 * because download needs updateReady to be false. Each click lambda is remembered with the view
 * model as its key, so recomposition keeps passing the same callback instance.
 */
package com.landelor.qqbot.ui.screens

import com.landelor.qqbot.checkUpdate
import com.landelor.qqbot.downloadUpdate
import com.landelor.qqbot.installUpdate
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.landelor.qqbot.AppUiState
import com.landelor.qqbot.AppViewModel
import com.landelor.qqbot.ui.components.AppDimens
import com.landelor.qqbot.ui.components.PrimaryActionButton

@Composable
internal fun ColumnScope.UpdateActions(
    vm: AppViewModel,
    hasNew: Boolean,
    state: State<AppUiState>,
) {
    // Recheck is disabled during a download and shows its loading state while updateChecking is
    // true.
    val checkAgain = remember(vm) { { vm.checkUpdate(false) } }
    PrimaryActionButton(
        text = "重新检查更新",
        onClick = checkAgain,
        enabled = !state.value.updateDownloading,
        isLoading = state.value.updateChecking,
    )

    // 有新版本但还没下载（updateReady == false）→ 显示下载按钮
    if (hasNew && !state.value.updateReady && !state.value.updateDownloading) {
        // Example: hasNew=true, updateReady=false and updateDownloading=false shows this button.
        // Starting a download hides it until the state changes.
        Spacer(Modifier.height(AppDimens.itemGap))
        val downloadCb = remember(vm) { { vm.downloadUpdate() } }
        PrimaryActionButton(
            text = "下载安装包",
            onClick = downloadCb,
            isLoading = state.value.updateDownloading,
        )
    }

    // 已下载 → 显示安装按钮
    if (state.value.updateReady) {
        // This branch checks only updateReady and not hasNew, so a downloaded package can still be
        // installed even if a later check reports no newer version.
        Spacer(Modifier.height(AppDimens.itemGap))
        val installCb = remember(vm) { { vm.installUpdate() } }
        PrimaryActionButton(text = "立即安装", onClick = installCb)
    }
}
