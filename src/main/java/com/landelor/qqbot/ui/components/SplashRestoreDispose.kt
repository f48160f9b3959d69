/*
 * Restores the saved status bar color and light-icons flag when the splash Compose effect is
 * disposed; the navigation bar is left as it is.
 */
package com.landelor.qqbot.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** 退出开屏时恢复原状态栏样式的 [DisposableEffectResult]。 */
internal class SplashRestoreDispose(
    private val window: Window,
    private val oldStatusColor: Int,
    private val controller: WindowInsetsControllerCompat,
    private val oldLightStatus: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        window.statusBarColor = oldStatusColor
        controller.isAppearanceLightStatusBars = oldLightStatus
    }
}
