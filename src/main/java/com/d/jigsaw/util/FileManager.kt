/*
 * Copies bundled assets to the shared Pictures folder or to a private cache folder, and supplies
 * the paths, content URIs and media scans around those copies. Gallery saves use MediaStore on
 * Android Q and later and a direct file before that, and both routes feed the same chunked copy
 * loop. Cache copies land in a temp file under cacheDir that getCacheFileUri can expose through
 * FileProvider.
 */
package com.d.jigsaw.util

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore

import androidx.core.content.FileProvider

import com.d.jigsaw.app.EXTERNAL_FOLDER_NAME

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Throws(IOException::class)
fun getExternalPictureFile(context: Context, fileNameWithExtension: String): File? {
    if (!isExternalStorageWritable()) {
        return null
    }
    val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), EXTERNAL_FOLDER_NAME)
    if (!file.exists() && !file.mkdirs()) {
        return null
    }
    return File(file, fileNameWithExtension)
}

@Throws(IOException::class)
fun getCachePictureFile(context: Context): File? {
    val cacheDir = File(context.cacheDir, "share_images")
    if (!cacheDir.exists() && !cacheDir.mkdirs()) {
        return null
    }
    // Each call creates a new, uniquely named file, and the null suffix gives it the ".tmp"
    // ending.
    return File.createTempFile("share", null, cacheDir)
}

/**
 * The authority must match a FileProvider declared with this package name plus ".cacheProvider",
 * or getUriForFile throws.
 */
fun getCacheFileUri(context: Context, cacheFile: File): Uri =
        FileProvider.getUriForFile(
                context,
                context.packageName + ".cacheProvider",
                cacheFile
        )

fun isExternalStorageWritable(): Boolean {
    return Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
}

fun deleteFile(filePath: String) {
    try {
        File(filePath).delete()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * Returns "folder/fileName" on success. Returns an empty string when no output stream could be
 * opened or the copy throws an IOException.
 */
suspend fun copyFromAssetToGalleryAsync(context: Context, asset: AssetPreview): String =
        withContext(Dispatchers.IO) {
            val assets = context.assets
            var output: OutputStream?
            var outputFile: File? = null
            // On Q and later the image is inserted as a MediaStore row under Pictures/folder, and
            // the stream is opened on that row's URI. A null URI from insert leads to the
            // empty-string result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val outputUri = context.contentResolver.run {
                    val contentVals = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, asset.fileName)
                        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                        put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/$EXTERNAL_FOLDER_NAME")
                    }
                    insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentVals)
                }
                if (outputUri == null)
                    output = null
                else
                    output = context.contentResolver.openOutputStream(
                            outputUri
                    )
            } else {
                val outDir = Environment.
                getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString() +
                        File.separator + EXTERNAL_FOLDER_NAME
                val directory = File(outDir)
                if (!directory.exists()) {
                    directory.mkdir()
                }
                outputFile = File(outDir, asset.fileName)
                // createNewFile leaves an existing file in place, and FileOutputStream then
                // overwrites its contents.
                outputFile.createNewFile()
                output = FileOutputStream(outputFile)
            }
            if (output == null)
                return@withContext ""
            val inputStream: InputStream = assets.open(asset.filePath)
            try {
                copyFile(inputStream, output)
                // Only the pre-Q file written directly needs a scan for the gallery to list it,
                // because the MediaStore route registers the row itself.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && outputFile != null)
                    scanFile(context, outputFile.absolutePath)
                "$EXTERNAL_FOLDER_NAME/${asset.fileName}"
            } catch (e: IOException) {
                ""
            } finally {
                try {
                    inputStream.close()
                } catch (e: IOException) {

                }
                try {
                    output.close()
                } catch (e: IOException) {

                }
            }
        }



@Throws(IOException::class)
fun copyFromAssetToCache(context: Context, asset: AssetPreview): File? {
    val assets = context.assets
    var inputStream: InputStream? = null
    var output: OutputStream? = null
    // The cache file is returned only after a full copy. Any IOException closes both streams and
    // falls through to null.
    val cacheFile = getCachePictureFile(context) ?: return null

    try {
        inputStream = assets.open(asset.filePath)
        output = FileOutputStream(cacheFile)
        copyFile(inputStream, output)
        return cacheFile
    } catch (e: IOException) {

    } finally {
        try {
            inputStream?.close()
        } catch (e: IOException) {

        }
        try {
            output?.close()
        } catch (e: IOException) {

        }
    }
    return null
}

@Throws(IOException::class)
private fun copyFile(inputStream: InputStream, out: OutputStream) {
    // Copies in 1024-byte chunks until read reports -1. It closes neither stream, so callers must.
    val buffer = ByteArray(1024)
    var read: Int = inputStream.read(buffer)
    while ((read) != -1) {
        out.write(buffer, 0, read)
        read = inputStream.read(buffer)
    }
}

//refresh file by scanning it after saving
fun scanFile(context: Context, path: String) {
    // The scan's completion callback is ignored.
    MediaScannerConnection.scanFile(context, arrayOf(path), null) { _, _ -> }
}
