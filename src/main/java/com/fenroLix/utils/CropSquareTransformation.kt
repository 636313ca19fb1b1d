/*
 * Crops a Picasso bitmap to a square whose side is the shorter edge, and recycles the source when
 * a new bitmap is returned.
 */
package com.fenroLix.utils

import android.graphics.Bitmap

import com.squareup.picasso.Transformation

//transforma a una imagen cuadrada
class CropSquareTransformation  : Transformation {
    override fun transform(source: Bitmap) : Bitmap {
        val size        = Math.min(source.width, source.height)
        // The crop offset is a quarter of the excess on each axis: for 400x300 the side is 300, x
        // starts at 25 and y at 0.
        val result      = Bitmap.createBitmap(source, (source.width - size)/4, (source.height - size)/4,
                                                        size, size)
        if (result != source) {
            source.recycle()
        }
        return result
    }
    /**
     * Picasso uses this key in its cache key, so a fixed value treats every use of this
     * transformation as the same.
     */
    override fun key(): String = "square()"

}
