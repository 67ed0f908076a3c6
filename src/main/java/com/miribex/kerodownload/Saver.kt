/*
 * Moves a finished temporary file into Downloads/Sample Media and returns the destination URI as
 * text. On API 29 and later it inserts a pending MediaStore row, streams the bytes in, then clears
 * the pending flag. Older releases write straight to the public folder, pick a free name and ask
 * the media scanner to index the file. The temporary source is deleted only after the copy
 * succeeds.
 */
package com.miribex.kerodownload

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException

object Saver {

    /** يحفظ ملفاً مؤقتاً في Downloads (MediaStore على أندرويد 10+). يُرجع رابط الوجهة (Uri) كنص. */
    @Throws(IOException::class)
    fun save(ctx: Context, src: File, name: String, ext: String): String {
        // Path-unsafe characters and line breaks become "_", then the name is trimmed and cut to
        // 80 characters. "a/b:c" becomes "a_b_c", and a blank name becomes "video".
        val safe = name.replace(Regex("[\\\\/:*?\"<>|\\n\\r]"), "_").trim().take(80).ifEmpty { "video" }
        val filename = "$safe.$ext"
        val mime = mime(ext)

        return if (Build.VERSION.SDK_INT >= 29) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, filename)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Sample Media")
                // IS_PENDING 1 keeps the entry hidden while it is written, until the update below
                // sets it to 0.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val uri: Uri = ctx.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?: throw RuntimeException("تعذر إنشاء الملف")
            // A failed copy deletes the pending entry rather than leave a hidden partial file.
            try {
                ctx.contentResolver.openOutputStream(uri)!!.use { out ->
                    src.inputStream().use { it.copyTo(out, 256 * 1024) }
                }
            } catch (e: Exception) { ctx.contentResolver.delete(uri, null, null); throw e }
            val done = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            ctx.contentResolver.update(uri, done, null, null)
            src.delete()
            uri.toString()
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Sample Media")
            dir.mkdirs()
            var out = File(dir, filename)
            var i = 1
            // A numbered suffix avoids overwriting: if "clip.mp4" exists, it tries "clip (1).mp4",
            // then "clip (2).mp4".
            while (out.exists()) { out = File(dir, "$safe ($i).$ext"); i++ }
            try { src.copyTo(out, overwrite = true) } catch (e: Exception) { out.delete(); throw e }
            src.delete()
            MediaScannerConnection.scanFile(ctx, arrayOf(out.absolutePath), null, null)
            Uri.fromFile(out).toString()
        }
    }

    /**
     * Matching ignores case, and any unknown extension falls back to the generic binary type.
     */
    fun mime(ext: String): String = when (ext.lowercase()) {
        "mp4" -> "video/mp4"
        "mkv" -> "video/x-matroska"
        "webm" -> "video/webm"
        "3gp" -> "video/3gpp"
        "ts" -> "video/mp2t"
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        "ogg", "opus" -> "audio/ogg"
        else -> "application/octet-stream"
    }
}
