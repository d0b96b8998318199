/*
 * Encodes a bitmap onto a stream; screenshot files are written through it.
 */
package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap
import java.io.OutputStream

interface BitmapCompressor {
    fun compress(bitmap: Bitmap, outStream: OutputStream)
}
