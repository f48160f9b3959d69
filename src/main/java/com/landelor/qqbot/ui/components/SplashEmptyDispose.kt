/*
 * A DisposableEffectResult whose dispose does nothing, used for the splash screen.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** 空的 DisposableEffectResult。 */
internal class SplashEmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
