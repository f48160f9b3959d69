/*
 * A DisposableEffectResult whose dispose does nothing, so disposal leaves the window as it is.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** 空的 DisposableEffectResult。 */
internal class ContentStatusBarEmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
