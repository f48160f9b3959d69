/*
 * A DisposableEffectResult whose dispose does nothing, used for the dark hero screen.
 */
package com.landelor.qqbot.ui.components

import androidx.compose.runtime.DisposableEffectResult

/** 空的 DisposableEffectResult。 */
internal class DarkHeroEmptyDispose : DisposableEffectResult {
    override fun dispose() = Unit
}
