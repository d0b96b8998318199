/*
 * Encodes a bitmap into an output stream in the configured format, at a quality taken from the
 * session replay config. compress scales the stored fraction to a 0 to 100 integer and passes it
 * to compressBitmap. compressBitmap turns a thrown error, a recycled bitmap or a false result into
 * SessionReplayException.
 */
package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap
import com.instabug.library.sessionreplay.configurations.SessionReplayConfigs
import com.instabug.library.sessionreplay.monitoring.SessionReplayException
import java.io.OutputStream

internal class BitmapCompressorImpl(
    private val configurations: SessionReplayConfigs,
    private val format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG,
) : BitmapCompressor {

    @Throws(SessionReplayException::class)
    private fun compressBitmap(
        bitmap: Bitmap,
        format: Bitmap.CompressFormat,
        quality: Int,
        stream: OutputStream,
    ) {
        val isSuccess = runCatching {
            !bitmap.isRecycled && bitmap.compress(format, quality, stream)
        }.getOrElse {
            // wrap the failure so its stack trace is kept as the cause
            throw SessionReplayException(it)
        }
        // A recycled bitmap or a false return from Bitmap.compress ends up here, with no cause
        // attached.
        if (!isSuccess) {
            throw SessionReplayException(null)
        }
    }

    @Throws(SessionReplayException::class)
    override fun compress(
        bitmap: Bitmap,
        outStream: OutputStream,
    ) {
        // A fraction of 0.25 gives quality 25; toInt truncates any remainder.
        val compressionQuality = (configurations.screenshotsCompressionQuality * 100).toInt()
        compressBitmap(
            bitmap,
            format,
            compressionQuality,
            outStream,
        )
    }
}
