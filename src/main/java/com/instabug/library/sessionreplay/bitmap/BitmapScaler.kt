/*
 * Resizes a screenshot before writing; the queue recycles inputs it replaces.
 */
package com.instabug.library.sessionreplay.bitmap

import android.graphics.Bitmap

interface BitmapScaler {
    fun scale(bitmap: Bitmap): Bitmap
}
