/*
 * Finds WhatsApp and WhatsApp Business status media on local storage: dirs pairs every root with
 * every known subfolder, and list collects non-empty files with an allowed extension, drops
 * repeats with the same name and size, and sorts them newest first.
 */
package com.miribex.kerodownload

import android.os.Environment
import java.io.File

/** يقرأ حالات الواتساب/واتس بزنس المُنزَّلة محلياً (صور + فيديو). */
object StatusFiles {

    /**
     * Compared against the lowercased extension, so a file ending in .JPG also matches.
     */
    private val EXT = setOf("mp4", "jpg", "jpeg", "png", "webp", "gif", "3gp")

    /** مجلدات الحالات المعروفة دون تكرار للمسار المطلق. */
    fun dirs(): List<File> {
        // An ordered set, so equal root paths collapse while keeping this order.
        val roots = linkedSetOf(
            Environment.getExternalStorageDirectory(),
            File("/storage/emulated/0"),
            File("/sdcard")
        )
        val sub = listOf(
            "Android/media/com.whatsapp/WhatsApp/Media/.Statuses",
            "WhatsApp/Media/.Statuses",
            "Android/media/com.whatsapp.w4b/WhatsApp Business/Media/.Statuses",
            "WhatsApp Business/Media/.Statuses",
            "Android/media/com.whatsapp/WhatsApp/Media/Statuses",
            "Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Video/.Statuses"
        )
        // Three roots times six subfolders gives up to 18 folders; entries with the same absolute
        // path are kept once.
        return roots.flatMap { r -> sub.map { File(r, it) } }.distinctBy { it.absolutePath }
    }

    /** أحدث الحالات أولاً. */
    fun list(): List<File> = dirs()
        .flatMap { it.listFiles()?.toList() ?: emptyList() }
        .filter { it.isFile && it.length() > 0 && it.extension.lowercase() in EXT }
        .distinctBy { it.name + it.length() }
        .sortedByDescending { it.lastModified() }
}
