/*
 * Runs a one-shot screen capture. RequestPermissionActivityLauncher stores a callback and opens
 * this activity, which asks the system for capture permission and takes the stored callback when
 * the result comes back. If permission is granted, a virtual display mirrors the screen into an
 * ImageReader, and the first frame becomes a cropped bitmap. If it is refused or anything fails,
 * the callback gets the error. The activity finishes right after the result, while the frame
 * arrives later on the main looper.
 */
package com.instabug.library.internal.video

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.instabug.library.screenshot.ScreenshotCaptor

/**
 * Asks for screen capture; granted, it mirrors the screen into an ImageReader and hands the first
 * frame to the pending callback, refused, it fails the callback.
 */
class RequestPermissionActivity : Activity() {

    private val projectionManager: MediaProjectionManager
        get() = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the first creation asks for permission; a recreated activity waits for the result
        // that was already requested.
        if (savedInstanceState == null) {
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_SCREEN_CAPTURE)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The callback is taken and cleared before use, so one request gets at most one answer.
        val callback = RequestPermissionActivityLauncher.pendingCallback
        RequestPermissionActivityLauncher.pendingCallback = null
        if (callback != null && requestCode == REQUEST_SCREEN_CAPTURE) {
            runCatching {
                if (resultCode != RESULT_OK || data == null) throw SecurityException("Screen capture was refused")
                captureFrame(projectionManager.getMediaProjection(resultCode, data), callback)
            }.onFailure(callback::onCapturingFailure)
        }
        finish()
    }

    private fun captureFrame(projection: MediaProjection, callback: ScreenshotCaptor.CapturingCallback) {
        val metrics = resources.displayMetrics
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val handler = Handler(Looper.getMainLooper())
        // Sized to the screen, with room for one image, since only one frame is read.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 1)
        // On newer platform levels, a projection callback must be registered before a virtual
        // display can be created.
        projection.registerCallback(object : MediaProjection.Callback() {}, handler)
        val display = projection.createVirtualDisplay(
            "IBG-screenshot", width, height, metrics.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, handler
        )
        // The listener unhooks itself first, so frames arriving during teardown don't run it
        // again; any failure to acquire or convert the image ends up in onCapturingFailure.
        reader.setOnImageAvailableListener({ imageReader ->
            imageReader.setOnImageAvailableListener(null, null)
            val frame = runCatching { imageReader.acquireLatestImage().use { it.toBitmap(width, height) } }
            // The display, projection and reader are released whether or not the frame converted,
            // and before the callback hears the outcome.
            display.release()
            projection.stop()
            imageReader.close()
            frame.onSuccess(callback::onCapturingSuccess).onFailure(callback::onCapturingFailure)
        }, handler)
    }

    /** A mutable bitmap of the frame, without the row padding of the image's buffer. */
    private fun Image.toBitmap(width: Int, height: Int): Bitmap {
        val plane = planes[0]
        // Buffer rows may be padded, so this bitmap is as wide as a row holds pixels. For example,
        // rowStride 4352 with pixelStride 4 gives 1088 for a 1080-wide screen, and drawing into
        // the 1080-wide bitmap drops the extra 8 columns.
        val padded = Bitmap.createBitmap(plane.rowStride / plane.pixelStride, height, Bitmap.Config.ARGB_8888)
        padded.copyPixelsFromBuffer(plane.buffer)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            .also { Canvas(it).drawBitmap(padded, 0f, 0f, null) }
    }

    private companion object {
        const val REQUEST_SCREEN_CAPTURE = 2030
    }
}
