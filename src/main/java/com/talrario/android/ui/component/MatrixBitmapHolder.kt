/*
 * Holds the last frame in a volatile field, so a frame set on one thread is seen by readers on
 * others.
 */
package com.talrario.android.ui.component

import android.graphics.Bitmap

/**
 * Keeps the last frame MatrixRainCanvas drew, so the background can be reused while it is hidden.
 */
class MatrixBitmapHolder {
    @Volatile
    var bitmap: Bitmap? = null
        private set

    fun setBitmap(bitmap: Bitmap) {
        this.bitmap = bitmap
    }
}
