package com.miribex.kerodownload

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.util.UUID
import org.schabi.newpipe.extractor.Page
import org.schabi.newpipe.extractor.ServiceList
import org.schabi.newpipe.extractor.exceptions.ExtractionException
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

/**
 * قوائم يوتيوب: جلب عناصر القائمة (عبر NewPipe) ثم إضافتها للطابور حسب
 * الوضع: max (أعلى جودة) / audio (صوت فقط) / غير ذلك (أول دقة ≤720 وإلا آخر خيار).
 */
object Playlists {
    class Listing(val name: String, val items: List<StreamInfoItem>, val truncated: Boolean)

    const val MAX = 100

    fun listId(url: String): String? {
        val u = try { Uri.parse(url) } catch (_: Exception) { return null }
        val host = u.host.orEmpty().lowercase()
        if (!host.endsWith("youtube.com") && host != "youtu.be") return null
        val id = u.getQueryParameter("list") ?: return null
        // Ids shorter than 10 characters, or starting with "RD", are treated as not a playlist.
        return if (id.length < 10 || id.startsWith("RD")) null else id
    }

    @Throws(IOException::class, ExtractionException::class)
    fun fetch(id: String): Listing {
        val url = "https://www.youtube.com/playlist?list=$id"
        val head = PlaylistInfo.getInfo(url)
        val out = ArrayList<StreamInfoItem>(head.relatedItems)
        var page: Page? = head.nextPage
        // Paging stops once MAX items are collected. The last page can overshoot, so take(MAX)
        // trims the result.
        while (page != null && out.size < MAX) {
            val more = PlaylistInfo.getMoreItems(ServiceList.YouTube, url, page)
            out.addAll(more.items)
            page = more.nextPage
        }
        // Truncated if pages remained or the count overshot. For example, 130 fetched gives 100
        // kept, truncated = true.
        return Listing(head.name ?: "playlist", out.take(MAX), page != null || out.size > MAX)
    }

    /** يختار خيار الجودة حسب وضع القائمة: max أول خيار فيديو، audio صوت فقط، وغير ذلك أول دقة ≤720. */
    private fun pick(opts: List<Chooser.Opt>, mode: String): Chooser.Opt? {
        if (mode == "audio") return opts.firstOrNull { it.kind == "audio" }
        val vids = opts.filter { it.kind == "video" }
        if (vids.isEmpty()) return null
        if (mode == "max") return vids.first()
        // Falls back to the last video option when none has a resolution in 1..720.
        return vids.firstOrNull { Chooser.resOf(it.label) in 1..720 } ?: vids.last()
    }

    /** يضيف كل فيديو لطابور الخدمة بجودة القائمة ويبلّغ عن التقدّم وعدد المتخطّى. */
    fun queueAll(ctx: Context, items: List<StreamInfoItem>,
                 mode: String, progress: (done: Int, total: Int, skipped: Int) -> Unit) {
        var skipped = 0
        // موضع الإدراج في الطابور: عدد ما أُضيف من هذه القائمة
        var insertAt = 0
        items.forEachIndexed { i, it ->
            try {
                val si = Chooser.streamInfo(it.url)
                // Items with no option for the mode are counted as skipped.
                val opt = pick(Chooser.fromInfo(si), mode) ?: run { skipped++; null }
                if (opt != null) {
                    val title = si.name ?: it.name ?: "video"
                    val thumb = si.thumbnails.firstOrNull()?.url
                    val job = Job(UUID.randomUUID().toString(), title, opt.label,
                        opt.kind, opt.ext, opt.urls, it.url, thumb)
                    // Jobs from this call go in at index 0, 1, 2, … so they stay in playlist order
                    // ahead of existing jobs. minOf keeps the index valid if the queue shrank.
                    try {
                        Store.jobs.add(minOf(insertAt, Store.jobs.size), job)
                        Store.save()
                        // A failed service start is ignored. The job stays queued and is not
                        // counted as skipped.
                        try { DownloadService.start(ctx, job) } catch (_: Exception) { }
                    } catch (_: Exception) { skipped++ }
                    insertAt++
                }
            } catch (_: Exception) { skipped++ }
            // Progress is reported after every item, whether it was queued or skipped.
            progress(i + 1, items.size, skipped)
        }
    }
}
