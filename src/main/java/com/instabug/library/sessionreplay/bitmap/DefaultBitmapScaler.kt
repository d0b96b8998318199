package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap

/**
 * A [BitmapScaler] that shrinks images to a quarter of their width and height,
 * unless that would make a side smaller than [maxSize].
 */
internal class DefaultBitmapScaler(private val maxSize: Int = 400) : BitmapScaler {

    /**
     * Returns a filtered, scaled copy of the given [Bitmap] with the size
     * computed by [computeScaledSize].
     */
    override fun scale(bitmap: Bitmap): Bitmap {
        val (width, height) = bitmap.width to bitmap.height

        val newSize = computeScaledSize(width, height)
        return Bitmap.createScaledBitmap(bitmap, newSize.first, newSize.second, true)
    }

    // A quarter of each side; if a quarter side falls below maxSize, the shorter side is set to maxSize instead.
    private fun computeScaledSize(width: Int, height: Int): Pair<Int, Int> {
        var targetWidth = width * 0.25
        var targetHeight = height * 0.25
        if (targetWidth < maxSize || targetHeight < maxSize) {
            // Scales by the shorter side so no side drops below maxSize and the aspect ratio
            // holds. With maxSize 400, a 1080x2400 bitmap gives quarters 270x600; 270 is under
            // 400, so the ratio is 400/1080 and the result is 400x888.
            val ratio = maxSize / width.coerceAtMost(height).toDouble()
            targetWidth = width * ratio
            targetHeight = height * ratio
        }
        return targetWidth.toInt() to targetHeight.toInt()
    }
}
