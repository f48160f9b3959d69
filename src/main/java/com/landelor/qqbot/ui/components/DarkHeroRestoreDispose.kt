/*
 * Writes the saved status bar color and light-icons flag back to the window and its controller
 * when the Compose effect is disposed; the navigation bar is not touched.
 */
package com.landelor.qqbot.ui.components

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** 退出深色英雄页时恢复原状态栏样式的 [DisposableEffectResult]。 */
internal class DarkHeroRestoreDispose(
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
