/*
 * Ends a Compose effect by calling shutdownNow, which drops queued decode tasks and interrupts
 * running ones.
 */
package com.landelor.qqbot.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.ExecutorService

internal class QrCameraPreviewDisposable(
    private val executor: ExecutorService
) : DisposableEffectResult {
    override fun dispose() {
        executor.shutdownNow()
    }
}
