package com.valvivo.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import androidx.core.content.FileProvider
import com.valvivo.common.AppContextHolder
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Image file and compression helpers.
 * Files live in the app-scoped Pictures directory and are exposed via FileProvider.
 */
object MediaHelper {

    private val appDir: File
        get() = AppContextHolder.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            ?: AppContextHolder.context.filesDir

    /** Build a new timestamped JPEG file in the app directory and return it. */
    fun createImageFile(): File {
        val name = "IMG_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date()) + ".jpg"
        return File(appDir, name)
    }

    /** FileProvider [Uri] for [file]. */
    fun getUriForFile(file: File): Uri =
        FileProvider.getUriForFile(
            AppContextHolder.context,
            AppContextHolder.context.packageName + ".fileprovider",
            file,
        )

    /** Read just the bounds of an image without decoding (width x height). */
    fun getImageDimensions(path: String): Pair<Int, Int> {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        return opts.outWidth to opts.outHeight
    }

    /** Down-sample an image so its longest edge is at most [maxSize] pixels. */
    fun compressBitmap(path: String, maxSize: Int = 1280): Bitmap? {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, opts)
        var sample = 1
        while (opts.outWidth / sample > maxSize || opts.outHeight / sample > maxSize) sample *= 2
        opts.inJustDecodeBounds = false
        opts.inSampleSize = sample
        return BitmapFactory.decodeFile(path, opts)
    }

    /** True if [path] is larger than [maxMb] megabytes. */
    fun isOverSize(path: String, maxMb: Int): Boolean =
        File(path).length() > maxMb * 1024L * 1024L

    /** Lower-cased file extension (including the dot). */
    fun getExtension(name: String): String {
        val idx = name.lastIndexOf('.')
        return if (idx >= 0) name.substring(idx).lowercase() else ""
    }

    val ALLOWED_DOCS = setOf(".pdf", ".doc", ".docx", ".ppt", ".pptx")
    val ALLOWED_IMAGES = setOf(".jpg", ".jpeg", ".png", ".gif", ".webp")
    val ALLOWED_VIDEOS = setOf(".mp4", ".mov", ".mkv")
}
