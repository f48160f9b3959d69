/*
 * Runs a QR scanner on a camera preview surface. When the surface appears, it opens the camera,
 * sets it up and sends preview frames to decodeQr on the executor. The caller shares the decoded
 * flag and lastFrame time: frames are skipped once a ticket is found or while the throttle is
 * active. The first ticket found goes to onTicket on the main thread. surfaceDestroyed releases
 * the camera held in the ref and clears it.
 */
package com.landelor.qqbot.ui.screens

import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

import kotlin.jvm.internal.Ref

internal class QrCameraPreviewCallback(
    private val camera: Ref.ObjectRef<Camera?>,
    private val onError: (String) -> Unit,
    private val decoded: AtomicBoolean,
    private val lastFrame: AtomicLong,
    private val executor: ExecutorService,
    private val onTicket: (String) -> Unit
) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            val opened = Camera.open()
            camera.element = opened
            // These parameters are a local copy and only take effect when assigned back; for
            // example, 1280x720 has an area of 921600, exactly 960*960, so it beats 640x480.
            val params = opened.parameters
            // Pick the preview size closest to 960x960 pixels
            params.supportedPreviewSizes?.minByOrNull { kotlin.math.abs(it.width * it.height - 960 * 960) }?.let { params.setPreviewSize(it.width, it.height) }
            if (params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) == true) {
                params.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            opened.parameters = params
            // The 90 degree turn only changes what is shown, so decodeQr still receives frames in
            // sensor orientation.
            opened.setDisplayOrientation(90)
            opened.setPreviewDisplay(holder)
            // The size is read back after applying, so decoding uses the size the camera actually
            // accepted; if it is null, every frame is ignored.
            val size = opened.parameters.previewSize
            opened.setPreviewCallback { data, _ ->
                if (decoded.get() || data == null || size == null) return@setPreviewCallback
                // Throttle decoding to one frame every 260 ms
                val now = System.currentTimeMillis()
                if (now - lastFrame.get() < 260) return@setPreviewCallback
                lastFrame.set(now)
                executor.execute {
                    decodeQr(data, size.width, size.height)?.let(::normalizeTicket)?.let { ticket ->
                        if (decoded.compareAndSet(false, true)) {
                            Handler(Looper.getMainLooper()).post { onTicket(ticket) }
                        }
                    }
                }
            }
                opened.startPreview()
        } catch (error: Throwable) {
            // Any setup failure lands here, including a camera held by another app, and the
            // message includes the exception class name.
            onError("相机打开失败：${error.javaClass.simpleName}。请确认未被其它应用占用后重试")
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        try {
            // Each time the surface changes, one autofocus is requested and any failure is
            // ignored.
            camera.element?.autoFocus { _, _ -> }
        } catch (_: Throwable) {
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        try {
            // The callback is removed before stopping, so no frame reaches a released camera, and
            // the ref is cleared even if release throws.
            camera.element?.setPreviewCallback(null)
            camera.element?.stopPreview()
            camera.element?.release()
        } catch (_: Throwable) {
        }
        camera.element = null
    }
}
