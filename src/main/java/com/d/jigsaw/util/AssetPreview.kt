/*
 * Wraps an asset path built from a folder and a file name, and decodes that asset to a Bitmap on
 * the IO dispatcher, either at full size or downsampled. The sized decode opens the asset twice:
 * first to read only its bounds, then again to decode with a sample size chosen from those bounds.
 */
package com.d.jigsaw.util

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val FOLDER_PREVIEWS = "smallsize"
const val FOLDER_IMAGES = "fullsize"

class AssetPreview(private val assetManager: AssetManager,
                   folder: String,
                   val fileName: String) {
    var filePath: String = "$folder/$fileName"
        private set

    suspend fun getImageBitmap(size: Int) : Bitmap? =
            withContext(Dispatchers.IO) {
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds set, this pass returns no bitmap and only fills outWidth
                // and outHeight for calculateInSampleSize.
                assetManager.open(filePath).use { BitmapFactory.decodeStream(it, null, options) }

                options.inSampleSize = calculateInSampleSize(options, size, size)
                options.inJustDecodeBounds = false
                assetManager.open(filePath).use { BitmapFactory.decodeStream(it, null, options) }
            }

    suspend fun getImageBitmap() = withContext(Dispatchers.IO) {
        assetManager.open(filePath).use { BitmapFactory.decodeStream(it) }
    }

    /**
     * Doubles the sample size while both scaled sides still reach the minimum. For example,
     * 1000x800 with 300 goes 1, 2, 4 and stops at 4, because 1000/4 = 250 is below 300.
     */
    private fun calculateInSampleSize(options: BitmapFactory.Options, minWidth: Int, minHeight: Int): Int {
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > minHeight || width > minWidth) {
            while (height / inSampleSize >= minHeight && width / inSampleSize >= minWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    override fun toString(): String {
        return "[$fileName](filePath=$filePath);"
    }
}
