/*
 * Holds the status and navigation bar colors, light-appearance flags and navigation contrast
 * setting captured earlier, and writes each back to the window and its insets controller when the
 * Compose effect is disposed.
 */
package com.landelor.qqbot.ui.components

import android.os.Build
import android.view.Window
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsControllerCompat

/** 退出内容页时恢复原状态栏与导航栏样式的 [DisposableEffectResult]。 */
internal class ContentStatusBarRestoreDispose(
    private val window: Window,
    private val oldStatusColor: Int,
    private val oldNavColor: Int,
    private val controller: WindowInsetsControllerCompat,
    private val oldLightStatus: Boolean,
    private val oldLightNav: Boolean,
    private val oldContrastEnforced: Boolean?,
) : DisposableEffectResult {
    override fun dispose() {
        window.statusBarColor = oldStatusColor
        window.navigationBarColor = oldNavColor
        controller.isAppearanceLightStatusBars = oldLightStatus
        controller.isAppearanceLightNavigationBars = oldLightNav
        // The contrast-enforced property exists only from Android Q (API 29), and a null saved
        // value also skips it, leaving the current setting in place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            oldContrastEnforced?.let { window.isNavigationBarContrastEnforced = it }
        }
    }
}
